/*
 * Represents a Fanburst track. Its path is the track-entry prefix plus "?" plus the track id, and
 * obtainModel fetches the track through justQuery. The stream URL, artwork and downloadable flag
 * are bound to the model through LateinitPlayableModel delegates. mediaPath, createXGQ and
 * menuCorrector read those delegated values.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import pl.dranonia.clients.fanburst.FanburstClient
import pl.dranonia.clients.fanburst.FanburstTrack
import pl.dranonia.io.FSFanburst
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class PlayableFanburst : Playable<FanburstTrack> {

    override var model: FanburstTrack? = null

    constructor(p: XenoFile) : super(p)

    /**
     * For id 123 the path becomes the prefix followed by "?123".
     */
    constructor(p: FanburstTrack) : this(XenoFile(FSFanburst.FSDIR_FANBURST_TENTRY + "?" + p.id)) {
        model = p
    }

    override fun convertForeignToRealm() {
        createEmptyRealm(this)

        model?.let {
            // A track with no user gets an empty artist and album artist.
            artist = it.user?.name ?: ""
            albumArtist = it.user?.name ?: ""
            title = it.title
            duration = it.duration * 1000
        }
    }

    override fun obtainModel() {
        model = FanburstClient.getTrack(justQuery)
    }

    /**
     * The delegates below take the entry through this interface type.
     */
    private val pi = this as EntryType.PlayableInterface<FanburstTrack>

    /**
     * Appends a client_id query to the model's stream_url. This lambda reads the model property,
     * while the others use their argument.
     */
    private val mediaP by LateinitPlayableModel(pi, {
        "${model?.stream_url}?client_id=YOUR_FANBURST_CLIENT_ID"
    })

    private val artwork by LateinitPlayableModel(pi, {
        // Missing images give a XenoFile built from an empty string.
        XenoFile(it?.images?.square_500 ?: "")
    })

    private val downloadable by LateinitPlayableModel(pi, {
        it?.downloadable ?: false
    })

    override fun dajTypBazy(): XenoEntry.StorageType {
        return XenoEntry.StorageType.NONE
    }

    override fun createXGQ(): KwerendaGraficzna {
        return KwerendaGraficzna.forStream(this, artwork)
    }

    override val mediaPath: String get() = mediaP

    override fun menuCorrector(menu: Menu) {
        super.menuCorrector(menu)
        // The cache item is kept only for tracks Fanburst marks as downloadable.
        if (!downloadable) {
            menu.removeItem(R.id.playlistCache)
        }
        menu.removeItem(R.id.showInFolder)
        menu.removeItem(R.id.trackTagEdit)
        menu.removeItem(R.id.menu_find_album)
        menu.removeItem(R.id.menu_find_genre)
    }

    override fun description(): String {
        return ""
    }
}
