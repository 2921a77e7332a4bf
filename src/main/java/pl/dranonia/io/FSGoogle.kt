package pl.dranonia.io

import pl.dranonia.clients.gmusic.PlayClient
import pl.dranonia.data.NotifyingVector
import pl.dranonia.xenoamp.structures.EnterableContainerGooglePlaylist
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlayableGoogle
import pl.dranonia.xenoamp.structures.XenoEntry

class FSGoogle : FSComponent() {
    override fun services(ścieżka: XenoFile): Boolean {
        // Paths under dirServiceGoogleRoot and single tracks (dirServiceGoogleTEntry) are claimed here.
        return ścieżka.isIn(dirServiceGoogleRoot) || ścieżka.isIn(dirServiceGoogleTEntry)
    }

    companion object {
        /**
         * These paths are concatenated once, when the companion is initialised, so reassigning
         * dirServiceGoogle later does not update the derived paths.
         */
        var dirServiceGoogle = FSXeno.FSPATH_XENO_SERVICES + "google/"
        var dirServiceGoogleTEntry = dirServiceGoogle + "tentry"
        var dirServiceGoogleRoot = dirServiceGoogle + "dir/"
        var dirServiceGooglePEntry = dirServiceGoogleRoot + "pentry"
        var dirServiceGooglePlists = dirServiceGoogleRoot + "plists/"
        var dirServiceGoogleTracks = dirServiceGoogleRoot + "all/"
    }

    override fun entry(ście: XenoFile): XenoEntry {
        // The pentry check runs first, and any path that matches neither prefix also becomes a
        // playlist container.
        return if (ście.isIn(dirServiceGooglePEntry)) {
            EnterableContainerGooglePlaylist(ście)
        } else if (ście.isIn(dirServiceGoogleTEntry)) {
            PlayableGoogle(ście)
        } else
            EnterableContainerGooglePlaylist(ście)
    }

    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        val rv: NotifyingVector<XenoEntry> = NotifyingVector()
        // The query is stripped before comparing, so a playlist id in the query never affects
        // which listing is chosen.
        if (d.withoutQuery.equals(dirServiceGoogleRoot)) {
            rv.add(Entry(dirServiceGoogleTracks))
            rv.add(Entry(dirServiceGooglePlists))
            return FSDirResult(rv, true)
        }
        if (d.withoutQuery.equals(dirServiceGoogleTracks)) {
            PlayClient.toArray(rv, { PlayClient.getAllSongs(it) }, { PlayableGoogle(PlayableGoogle.toXenoPath(it), it) })
            return FSDirResult(rv)
        }
        if (d.withoutQuery.equals(dirServiceGooglePlists)) {
            // playlist entries carry the playlist id as the query part of the path
            PlayClient.toArray(rv, { PlayClient.getAllPlaylists(it) },
                    { if (!it.deleted) EnterableContainerGooglePlaylist(XenoFile(dirServiceGooglePEntry + "?" + it.id), it.name) else null })
            return FSDirResult(rv)
        }

        // This is a prefix match, so it accepts pentry with any query. The query itself is the
        // playlist id.
        if (d.withoutQuery.startsWith(FSGoogle.Companion.dirServiceGooglePEntry)) {
            val requestedPlaylist = d.justQuery
            // Every playlist entry is fetched and filtered here by playlistId, so the cost grows
            // with all playlists' contents, not just the requested one. An entry names its track
            // only by id: the row is the track's own row from all tracks, built the same way.
            val utwory = NotifyingVector<XenoEntry>()
            PlayClient.toArray(utwory, { PlayClient.getAllSongs(it) }, { PlayableGoogle(PlayableGoogle.toXenoPath(it), it) })
            PlayClient.toArray(rv, { PlayClient.getPlaylistsContent(it) }, {
                if (it.playlistId.equals(requestedPlaylist)) {
                    val ścieżka = PlayableGoogle.toXenoPath(it)
                    utwory.firstOrNull { u -> u.path == ścieżka.path } ?: PlayableGoogle(ścieżka)
                } else {
                    null
                }
            })
            return FSDirResult(rv, true)
        }
        // Any other path yields an empty listing.
        return FSDirResult(rv)

    }
}
