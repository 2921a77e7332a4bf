/*
 * Keeps the singleton index of playlists, built on PlaylistFiled, and tracks which one is active.
 * On first use it loads saved content and inserts the FSXeno.dirMetaEngine entry first if it is
 * missing. It then offers every .m3u8 file from the data directory to addIfNew. activePath posts
 * an EventZmianyAktywnejListy on each assignment, and remove and rename reassign it when the
 * active entry changes.
 */
package pl.dranonia.xenoamp.adapter

import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileFilter
import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.event.EventZmianyAktywnejListy
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.InternalContainerEntry
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry

object PlaylistIndex : PlaylistFiled(InternalContainerEntry(PlaylistFactory.xenoIndexName)) {
    init {
        // Any failure while loading is only logged, leaving the index with whatever was added
        // before it.
        try {
            fillWithContent()
            //zapewnianie obecności katalogu aktywnego
            val aktywny = Entry(FSXeno.dirMetaEngine)
            if (this.find(aktywny) == -1) {
                this.add(0, aktywny)
            }

            // listFiles can return null, for example when the directory is missing, hence the safe
            // calls below.
            val pliki = XenoAmp.dataDir().listFiles(PlaylistFilter())
            val nowezawartosci = pliki?.map { p -> Entry(p.path) }
            nowezawartosci?.forEach({ addIfNew(it) })
        } catch (e: Exception) {
            Logger.d("Problem creating index", e)
        }
    }

    var activePath: XenoFile = XenoFile(FSXeno.dirMetaEngine)
        set(value) {
            // The event carries the new path's index, found before the field changes; find gives
            // -1 for a path not in the index, as checked in init.
            EventBus.getDefault().post(EventZmianyAktywnejListy(find(value)))
            field = value
        }
        get() {
            return field
        }
    val activePlaylist: PlaylistFiled
        get() {
            // Builds a new Playlist object on every read rather than caching one.
            return Playlist(Entry(activePath))
        }

    fun isActive(a: XenoFile): Boolean {
        return activePath.equals(a)
    }

    fun activePlaylistContains(a: XenoEntry): Boolean {
        return (activePlaylist.find(a as XenoFile) != -1)
    }

    fun remove(scieżka: XenoFile) {
        // If the removal empties the index, the meta-engine entry is re-added so the index is
        // never left empty. Removing the active path moves activePath to that entry, which also
        // posts the change event.
        uiIfRequiredAndNotify( {
            super.remove(Entry(scieżka))
            if (this.size == 0) {
                this.add(Entry(FSXeno.dirMetaEngine))
            }
            if (scieżka.equals(activePath)) {
                activePath = this.get(find(XenoFile(FSXeno.dirMetaEngine)))
            }
        } )
    }

    fun rename(stara: XenoEntry, nowa: XenoEntry) {
        set(this.find(stara as XenoFile), nowa)
        if (activePath.equals(stara)) {
                activePath = nowa as XenoFile
        }
        notifyAdapters()
    }

    private class PlaylistFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            val n = pathname.name.toLowerCase()
            // Accepts .m3u8 names in any letter case, except those starting with two underscores.
            return n.endsWith(".m3u8") && !n.startsWith("__")
        }
    }
}
