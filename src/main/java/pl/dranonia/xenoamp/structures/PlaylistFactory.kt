package pl.dranonia.xenoamp.structures

import java.lang.ref.SoftReference

import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.PlaylistIndex

object PlaylistFactory {
    var xenoSyncName = "__SYNC_QUEUE__"
    var xenoFavName = "__FAV__"
    var xenoNetName = "__NET__"
    var xenoIndexName = "__INDEX__"
    var xenoTagName = "__TAG__"
    var xenoScratchName="__SCRATCH__"


    fun getSyncList(): PlaylistFiled
        = chooseAndCache(InternalContainerEntry(xenoSyncName))

    val tagList: PlaylistFiled get() = chooseAndCache(InternalContainerEntry(xenoTagName))

    fun getNodesList(): PlaylistFiled
        = chooseAndCache(InternalContainerEntry(xenoNetName))

    fun getFavList(): PlaylistFiled
        = chooseAndCache(InternalContainerEntry(xenoFavName))

    /**
     * Cached by path. Soft references let the collector drop idle playlists, and a null value
     * marks an entry cleared by flush.
     */
    internal val playlistCache = HashMap<String, SoftReference<PlaylistFiled>?>()

    /**
     * Order matters: the engine root is returned before any cache lookup, and a cache hit skips
     * the type checks below.
     */
    internal fun chooseAndCache(s: XenoEntry): PlaylistFiled {
        // Jesli to root wewnetrznego silnika to go zwroc
        if (s.equals(FSXeno.dirMetaEngine))
            return XenoAmp.enginowa

        // Czy juz bylo zbuforowane?
        var p = playlistCache[s.path]?.get()

        if (p == null) {
            // Jesli to dirMetaQuery to daj objekt Query
            if (s.isIn(FSXeno.dirMetaQuery))
                p = PlaylistQueried(s as XenoFile)
            else if (s.equals(InternalContainerPath(xenoNetName))) {
                p = PlaylistFiled(s as XenoFile)
                try {
                    p.fillWithContent()

                } catch (e: Exception) {
                }
            } else if (s.equals(InternalContainerPath(xenoFavName))) {
                p = PlaylistFiled(s as XenoFile)
                try {
                    p.fillWithContent()
                    // dodaj podfoldery plejliste
                    p.addIfNew(Entry(XenoFile(FSXeno.FSDIR_XENOROOT)))
                    p.addIfNew(InternalContainerEntry(xenoNetName))
                } catch (e: Exception) {
                }
            } else if (s.equals(InternalContainerPath(xenoIndexName))) {
                p = PlaylistIndex
            } else
                if (s is XenoContainer<*>)
                    p = PlaylistFiled((s as XenoFile))
                else
                    p = PlaylistAnonymous()
        }

        // Broken playlists are not cached, so the next request builds them again; nor is an
        // 8tracks mix, whose listing is a new play session each time the mix is played.
        if (!p.isBroken && s !is SpecialContainerEightTracks)
            playlistCache[s.path] = SoftReference(p)

        return p
    }

    /**
     * The parent entry is cleared too, since the parent folder's cached listing may contain this
     * file.
     */
    fun flush(nazwa: XenoFile) {
        playlistCache[nazwa.path] = null
        playlistCache[nazwa.parentFile.path] = null
    }
}
