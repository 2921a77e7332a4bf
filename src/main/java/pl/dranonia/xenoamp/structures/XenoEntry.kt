/*
 * Base for list entries wrapping a XenoFile path, with lazy set-up tracked by the created flag.
 * tryFromDb reuses a matching RTrack stored in Realm. Otherwise fullInit obtains the model and
 * then either converts it to a Realm track for playable entries or fills the display lines for
 * non-playable ones. decreate clears that state so the next fullInit rebuilds it. Subclasses
 * supply the text lines, cover query, storage type and menu trimming, and obróbMenu carries out
 * the menu actions they share.
 */
package pl.dranonia.xenoamp.structures

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.Menu
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import io.realm.Realm
import nl.komponents.kovenant.task
import pl.dranonia.android.getClipboardManager
import pl.dranonia.android.save
import pl.dranonia.io.XenoFile
import pl.dranonia.utility.setUri
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.event.EventTrackAction
import pl.dranonia.xenoamp.fragment.DialogFragmentDeleteFile
import pl.dranonia.xenoamp.sync.DownloadScheduler

abstract class XenoEntry : XenoFile {

    var action: TrackActions = TrackActions.NONE

    /**
     * Set by tryFromDb only when a stored track is found, and by fullInit after any attempt, even
     * one where no model could be obtained. A failed fetch is therefore not retried until
     * decreate. It stays false only if an exception escapes before the end of fullInit.
     */
    protected var created: Boolean = false

    /**
     * Usuwa cache wpisu.
     */
    fun decreate() {
        created = false
        if (this is EntryType.PlayableInterface<*>) {
            this.realmTrack = null
        }
    }

    /**
     * Wyszukuje i ew. wgrywa cache wykreowanego wpisu
     */
    fun tryFromDb() {
        if (this is EntryType.PlayableInterface<*>) {
            val u = this
            // copyFromRealm detaches the result, so it stays usable after use closes the Realm
            // instance; with no match realmTrack becomes null.
            u.realmTrack = Realm.getDefaultInstance().use { r ->
                val t = r.where(RTrack::class.java).equalTo("path", this.path).findFirst()
                if (t != null) {
                    r.copyFromRealm(t)
                } else
                    null
            }
            if (u.realmTrack != null)
                created = true
        }
    }

    /**
     * Wgrywa realmtracka
     */
    fun fullInit() {
        try {

            if (this is EntryType.PlayableInterface<*> && !created) {
                if (this.model == null) {
                    this.obtainModel()
                }
                if (this.model != null) {
                    this.convertForeignToRealm()
                    // Only entries reporting StorageType.MAIN are saved; XenoContainer and its
                    // subclasses here return NONE.
                    if (dajTypBazy() == StorageType.MAIN)
                        this.realmTrack?.save()
                }
            } else if (this is EntryType.NonplayableInterface<*> && !created) {
                if (this.model == null) {
                    this.obtainModel()
                }
                if (this.model != null) {
                    // A failure while filling the lines is logged here, so execution still reaches
                    // the line that marks the entry as created.
                    try {
                        this.setLinesFromModel()
                    } catch (e: Exception) {
                        Logger.e(e, "Problem fullInit " + path)
                    }

                }
            }
            created = true
        } catch (e: Exception) {
            Logger.e(e, "Problem fullInit " + path)
        }

    }

    enum class TrackActions {

        XADD,
        XDEL,
        LOOPTRACK,
        LOOPLIST,
        STOP,
        QUEUE,
        NONE,
        CONT//kontynuacja
    }

    constructor(s: XenoFile) : super(s) {

    }

    override fun toString(): String {
        return firstLine() + " [(" + this.javaClass.name + ") " + path
    }

    enum class StorageType {
        NONE,
        MAIN
    }

    abstract fun firstLine(): String
    abstract fun secondLine(): String
    abstract fun thirdLine(): String
    abstract fun description(): String
    abstract fun createXGQ(): KwerendaGraficzna
    abstract fun dajTypBazy(): StorageType
    abstract fun menuCorrector(menu: Menu)

    /**
     * Returns true when the item id is handled, even if the action was skipped for the context
     * type, and false otherwise, so subclasses can add their own cases first.
     */
    open fun obróbMenu(parentList: PlaylistFiled, cx: Context, itemid: Int): Boolean {
        when (itemid) {
            R.id.menuAddPlaylist -> {
                PlaylistIndex.addIfNew(this)
                return true
            }
            R.id.menuDelete -> {
                // The entry leaves the list once the dialog is shown. An IllegalStateException from
                // showing the dialog is logged, and the entry stays in the list.
                val i = parentList.find(this)
                try {
                    if (cx is FragmentActivity) {
                        DialogFragmentDeleteFile.newInstace(this.path)
                                .show(cx.supportFragmentManager, DialogFragmentDeleteFile.TAG)
                    }
                    if (i != -1) {
                        parentList.remove(i)
                    }
                } catch (e: IllegalStateException) {
                    Logger.e(e, "Problem delete " + path)
                }
                return true
            }
            R.id.playlistCache -> {
                DownloadScheduler.addDownload(this.path)
                return true
            }
            R.id.showInFolder -> {
                val args = Bundle()
                args.putString("dir", this.parentFile.path)
                // The fragment switch happens only for NewMainActivity; the parent directory is
                // passed under "dir".
                if (cx is NewMainActivity) {
                    cx.newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment", args, true)
                }
                return true
            }
            R.id.trackCopy -> {
                val cl = cx.getClipboardManager()
                val clip = Uri.parse(path)
                cl.setUri(clip)
                return true
            }
            R.id.trackFav -> {
                // Only containers are added to the favourite list; for other entries the item is
                // consumed with no effect.
                if (this is XenoContainer<*>) {
                    PlaylistFactory.getFavList().addIfNew(this)
                }
                return true
            }
            R.id.trackNoMedia -> {
                // flipScanned runs inside a Kovenant task off the calling thread, and the adapters
                // are notified from that task once it returns.
                task {
                    this.flipScanned()
                    parentList.notifyAdapters()
                }
                return true
            }
            R.id.trackRecurs -> {
                // Posts an EventTrackAction with a null first argument and this entry to the
                // default EventBus.
                EventBus.getDefault().post(EventTrackAction(null, this))
                return true
            }
            R.id.trackStop -> {
                this.action = TrackActions.STOP
                parentList.notifyAdapters()
                return true
            }
            R.id.trackTagEdit -> {
                // The shared tag list is cleared and holds only this entry, and a save is
                // requested before TagEditFragment opens with that list's path and multi set to
                // false.
                val p = PlaylistFactory.tagList
                p.clear()
                p.add(this)
                p.requestSave()

                val args = Bundle()
                args.putBoolean("multi", false)
                args.putString("path", p.location.path)
                (cx as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.TagEditFragment", args, true)
                return true
            }
            else -> return false
        }
    }
}
