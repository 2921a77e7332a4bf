/*
 * Exposes Fanburst as a virtual folder tree beneath the Xeno services path and as a searchable
 * source. Only artist and title searches query Fanburst; album, genre and playlist searches return
 * empty vectors. Similar-artist search asks Last.fm for similar names and runs searchArtist on
 * each one. getDir lists one trending entry at the root, and lists tracks for the trending and
 * user folders. Any other folder returns an empty vector.
 */
package pl.dranonia.io

import java.util.Vector
import pl.dranonia.clients.fanburst.FanburstClient
import pl.dranonia.clients.lastfm.LastfmParser
import pl.dranonia.data.NotifyingVector
import pl.dranonia.xenoamp.structures.EnterableContainerFanburst
import pl.dranonia.xenoamp.structures.PlayableFanburst
import pl.dranonia.xenoamp.structures.XenoEntry

class FSFanburst : FSComponent(), SearchableFilesystem {
    override fun searchArtist(artist: String) =
        Vector<XenoEntry>().apply {
            try {
                // Any failure, such as a user who can't be found, is swallowed and leaves the
                // vector empty.
                add(EnterableContainerFanburst(FanburstClient.findUser(artist)))
            } catch (ex: Exception) {
            }
        }

    override fun searchTitle(title: String) =
        Vector<XenoEntry>().apply {
            try {
                // Tracks from a null collection add nothing, and errors are swallowed as above.
                FanburstClient.findTrack(title).collection?.forEach { add(PlayableFanburst(it)) }
            } catch (ex: Exception) {
            }
        }

    override fun searchAlbum(album: String) = Vector<XenoEntry>()

    override fun searchGenre(genre: String) = Vector<XenoEntry>()

    override fun searchPlaylist(playlist: String) = Vector<XenoEntry>()

    /**
     * If any link in the Last.fm chain is null, an empty vector is returned; otherwise the results
     * are concatenated in Last.fm's order.
     */
    override fun searchSimilarArtist(artist: String) =
        LastfmParser.getArtist(artist, "")?.artist?.similar?.artist?.let { artlist ->
            Vector<XenoEntry>().apply {
                artlist.forEach { it -> addAll(searchArtist(it.name)) }
            }
        }
        ?: Vector<XenoEntry>()

    companion object {
        var FSDIR_FANBURST_ROOT =  FSXeno.FSPATH_XENO_SERVICES + "fanburst/"
        // For example, the track prefix is the services path followed by "fanburst/track".
        var FSDIR_FANBURST_TENTRY = FSDIR_FANBURST_ROOT + "track"
        var FSDIR_FANBURST_TRENDING = FSDIR_FANBURST_ROOT + "trending"
        var FSDIR_FANBURST_USER = FSDIR_FANBURST_ROOT + "user"
    }

    override fun services(ścieżka: XenoFile): Boolean {
        return ścieżka.isIn(FSDIR_FANBURST_ROOT)
    }

    override fun entry(ście: XenoFile): XenoEntry {
        // Paths under the track prefix become playable tracks, and every other path becomes a
        // container.
        if (ście.isIn(FSDIR_FANBURST_TENTRY)) return PlayableFanburst(ście)
        else if (ście.isIn(FSDIR_FANBURST_ROOT)) return EnterableContainerFanburst(ście)

        return EnterableContainerFanburst(ście)
    }

    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        val vector = NotifyingVector<XenoEntry>()
        // When d equals the root string, the listing holds only the trending folder.
        if (d.equals(FSDIR_FANBURST_ROOT)) {
            vector.add(entry(XenoFile(FSDIR_FANBURST_TRENDING)))
        }
        else if (d.isIn(FSDIR_FANBURST_TRENDING)) {
            FanburstClient.trending.collection
                ?.forEach { vector.add(PlayableFanburst(it)) }
        }
        else if (d.isIn(FSDIR_FANBURST_USER)) {
            // The user whose tracks are listed is taken from the path's justQuery part.
            FanburstClient.getUserTracks(d.justQuery).collection
                ?.forEach { vector.add(PlayableFanburst(it)) }
        }

        return FSDirResult(vector, true)
    }

}
