/*
 * Serves the local filesystem rooted at "/". entry sorts a path into a playlist, cue sheet, audio
 * track, directory or dummy placeholder, and getDir lists a directory's children through Entry.
 * The search methods hand off to the track database, to the playlist index, or to Last.fm similar
 * artists looked up in the database.
 */
package pl.dranonia.io

import java.io.File
import java.util.Vector

import pl.dranonia.clients.lastfm.LastfmParser
import pl.dranonia.data.NotifyingVector
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.database.ZrodelkoDanych
import pl.dranonia.xenoamp.structures.EnterableContainerLocalDirectory
import pl.dranonia.xenoamp.structures.EnterableContainerPlaylist
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.PlayableCue
import pl.dranonia.xenoamp.structures.PlayableLocal
import pl.dranonia.xenoamp.structures.XenoEntry
import pl.dranonia.xenoamp.structures.XenoEntryDummy

class FSLocal : FSComponent(), SearchableFilesystem {
    
    companion object {
        var FSDIR_LOCAL_ROOT: String = "/"
    }

    override fun services(ścieżka: XenoFile): Boolean {
        return ścieżka.isIn("/")
    }

    override fun entry(ście: XenoFile): XenoEntry {
        // Playlist files are checked first, so a playlist is never taken as audio or as a
        // directory.
        if (ście.isPlaylistFile())
            return EnterableContainerPlaylist(ście)
        // Case is ignored, so a file named "Album.CUE" is still handled as a cue sheet.
        val lowerCaseFname = ście.withoutQuery.toLowerCase()
        if (lowerCaseFname.endsWith(".cue")) {
            return PlayableCue(ście)
        } else if (ście.isAudio()) {
            return PlayableLocal(ście)
        } else if (ście.isDirectory)
            return EnterableContainerLocalDirectory(ście)
        else return XenoEntryDummy(ście.name, ście.path)
    }
    
    override fun searchArtist(artist: String): List<XenoEntry> {
        return ZrodelkoDanych.searchTracksByArtist(artist)
    }

    override fun searchTitle(title: String): List<XenoEntry>  {
        return ZrodelkoDanych.searchTracksByName(title)
    }

    override fun searchAlbum(album: String): List<XenoEntry> {
        return ZrodelkoDanych.searchTracksByAlbum(album)
    }

    override fun searchGenre(genre: String): List<XenoEntry> {
        return ZrodelkoDanych.searchTracksByGenre(genre)
    }

    override fun searchPlaylist(playlist: String): Vector<XenoEntry> {
        var rv: Vector<XenoEntry> = Vector<XenoEntry>()
        // Matching is a case-sensitive substring test on the playlist name, and each match is
        // wrapped by Entry.
        PlaylistIndex.filter { it.name.contains(playlist) }.mapTo(rv) { Entry(it) }
        return rv
    }
    
    override fun searchSimilarArtist(artist: String): Vector<XenoEntry> {
        val res = LastfmParser.getArtist(artist, "")
        // Any missing level in the Last.fm response gives null here, and then an empty result is
        // returned.
        val similarArtist = res?.artist?.similar?.artist?.map { it.name }
        val results = Vector<XenoEntry>()
        similarArtist?.forEach {
            results.addAll(ZrodelkoDanych.queryTracksOneTag(TagType.ARTIST, it, ""))
        }
        return results
    }

        override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        val wynik = NotifyingVector<XenoEntry>()
        // listFiles returns null when the path is not a readable directory, which gives an empty
        // listing.
        File(d.path).listFiles()?.map { Entry(it.path) }?.forEach {
            // Without a filter only playable entries and directories are kept; with a filter, the
            // filter alone decides.
            if (f == null && (it is Playable<*> || it.isDirectory))
                wynik.add(it)
            else if (f != null && f.accept(it))
                wynik.add(it)
        }
        return FSDirResult(wynik)
    }
}
