/*
 * Wraps a Dropbox file as a stream entry. The entry's path is the Dropbox root prefix followed by
 * the Dropbox API path, and both metadata lookup and link fetching strip that prefix.
 * convertForeignToRealm copies only the file name into the title fields. mediaPath asks Dropbox
 * for a temporary link on every read and returns an empty string on any failure.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import com.dropbox.core.DbxException
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.v2.files.Metadata
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import pl.dranonia.clients.DropBoxClient
import pl.dranonia.io.FSDropBox
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.covers.Typ
import pl.dranonia.xenoamp.event.EventAuthDropBox

class PlayableDropBox : Playable<Metadata> {


    override var model: Metadata? = null

    constructor(s: XenoFile) : super(s)

    constructor(s: XenoFile, m: Metadata) : this(s) {
        model = m
    }

    override fun convertForeignToRealm() {
        createEmptyRealm(this)

        model?.let {
            title = it.name
            sTitle = it.name
        }
    }

    override fun secondLine(): String {
        return XenoAmp.s(R.string.stream)
    }

    override fun createXGQ(): KwerendaGraficzna {
        return KwerendaGraficzna("icon!def_album", "", XenoFile(), parentFile, false, "", Typ.OTHER, "", "", "", title, "")
    }

    override fun obtainModel() {
        // Drops the root prefix, so the prefix plus "/Music/a.mp3" becomes "/Music/a.mp3". The
        // path must start with the prefix, and a path shorter than it makes substring throw.
        val dbPath = path.substring(FSDropBox.FSDIR_DROPBOX_ROOT.length)

        // A null files() result becomes a generic Exception, so the caller never gets a null
        // model. Errors from getMetadata propagate unchanged.
        val m = DropBoxClient.dbc.files()?.getMetadata(dbPath) ?: throw Exception("Couldn't initalize DropBox playable")
        model = m
    }

    override fun menuCorrector(menu: Menu) {
        super.menuCorrector(menu)
        menu.removeItem(R.id.trackTagEdit)
        menu.removeItem(R.id.findSimilar)
        menu.removeItem(R.id.menu_find_artist)
        menu.removeItem(R.id.menu_find_album)
        menu.removeItem(R.id.menu_find_genre)
    }

    override val mediaPath: String get() {
        var str = ""
        try {
            // Dropbox temporary links expire, so a new one is requested each time instead of being
            // stored.
            str = DropBoxClient.dbc.files().getTemporaryLink(this.path.substring(FSDropBox.FSDIR_DROPBOX_ROOT.length)).link
        } catch (e: InvalidAccessTokenException) {
            // The re-authorization event is posted only when no token is stored at all. A stored
            // but rejected token just yields the empty string.
            if (DropBoxClient.accToken.isEmpty()) {
                EventBus.getDefault().post(EventAuthDropBox(false))
            }
        } catch (e: DbxException) {
            Logger.d("Problem with dropbox:", e)

        } catch (e: Exception) {
            Logger.d("Problem with dropbox client:", e)
        }

        return str
    }

    override fun dajTypBazy(): XenoEntry.StorageType = XenoEntry.StorageType.NONE

    override fun description(): String {
        return ""
    }
}
