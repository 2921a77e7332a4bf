/*
 * Maps virtual paths under a Spotify root onto SpotifyClient calls, and answers searches with
 * Spotify artists, albums, tracks, playlists and categories. getDir picks a branch from the
 * folder's path and fills a PlaylistFiled with playable tracks or enterable containers, whose
 * paths carry an id after "?". entry chooses the entry type for one path, and services claims
 * paths under the root. For saved tracks and user playlists, getDir also returns a paging closure
 * and an offset token taken from the response's next link, which the caller passes back to get
 * later pages. Searches return an empty Vector when the response lacks the expected fields.
 */
package pl.dranonia.io

import java.util.Vector

import pl.dranonia.clients.lastfm.LastfmParser
import pl.dranonia.clients.spotify.SpotifyClient
import pl.dranonia.xenoamp.structures.EnterableContainerSpotify
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlayableSpotify
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry

/**
 * Spotify FS service.
 *
 * @see services
 * @see getDir
 * @see entry
 */
class FSSpotify() : FSComponent(), SearchableFilesystem{
    /**
     * Makes one LastfmParser lookup, then one Spotify artist search per similar name, and joins
     * all the results in order. A null anywhere along the chain gives an empty Vector.
     */
    override fun searchSimilarArtist(artist: String): Vector<XenoEntry> {
        val similar = LastfmParser.getArtist(artist, "")?.artist?.similar?.artist
        val toReturn = Vector<XenoEntry>()
        similar?.let {
            for (artist in similar)
                toReturn += searchArtist(artist.name)
        }
        return toReturn
    }

    override fun searchGenre(genre: String): Vector<XenoEntry> {
        // Matches case-insensitively by substring, so genre "rock" selects a category named
        // "Classic Rock". Each match becomes a category?id path, which getDir's category branch
        // expands into playlists.
        return SpotifyClient.listCategories().categories?.items?.filter { it.name.toLowerCase().contains(genre.toLowerCase()) }?.map { Entry("$FSDIR_SPOTIFY_CATENTRY?${it.id}") }
                ?.let { Vector(it) }
                ?: Vector()
    }

    override fun searchArtist(artist: String): Vector<XenoEntry> {
        return SpotifyClient.findArtist(artist).artists?.items?.mapTo(Vector<XenoEntry>()) { EnterableContainerSpotify(it) }
                ?: Vector()
    }

    override fun searchTitle(title: String): Vector<XenoEntry> {
        return SpotifyClient.findTrack(title).tracks?.items?.mapTo(Vector<XenoEntry>()) { PlayableSpotify(it) }
                ?: Vector()
    }

    override fun searchAlbum(album: String): Vector<XenoEntry> {
        // Unlike the other finders, findAlbum's result is null-checked, so a null response also
        // yields an empty Vector.
        return SpotifyClient.findAlbum(album)?.albums?.items?.mapTo(Vector<XenoEntry>()) { EnterableContainerSpotify(it) } ?: Vector()
    }

    override fun searchPlaylist(playlist: String): Vector<XenoEntry> {
        return SpotifyClient.findPlaylist(playlist).playlists?.items?.mapTo(Vector<XenoEntry>()) { EnterableContainerSpotify(it) }
                ?: Vector()
    }

    /**
     * Only paths under the track prefix become playable. Every other path, inside the root or not,
     * becomes an enterable container.
     */
    override fun entry(ście: XenoFile): XenoEntry {
        return if(ście.isIn(FSDIR_SPOTIFY_TENTRY))PlayableSpotify(ście)
        else if(ście.isIn(FSDIR_SPOTIFY_ROOT))EnterableContainerSpotify(ście)
        else EnterableContainerSpotify(ście)
    }

    override fun services(ścieżka: XenoFile): Boolean = ścieżka.isIn(FSDIR_SPOTIFY_ROOT)
    /**
     * The branches are tried in the order written, and the first whose isIn check passes fills the
     * list. A path matching none gives an empty list. With next left "" and getMore left null, the
     * result offers no further pages.
     */
    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        var it = PlaylistFiled(d)
        var next = ""
        var getMore: ((String)->FSDirResult)? = null


        // The me folder is a fixed menu of six containers, and each one leads to a branch below.
        if(d.isIn(FSDIR_SPOTIFY_ME)){
             it.add(EnterableContainerSpotify(XenoFile(FSDIR_SPOTIFY_METRACKS)))
            it.add(EnterableContainerSpotify(XenoFile(FSDIR_SPOTIFY_MEALBUMS)))
            it.add(EnterableContainerSpotify(XenoFile(FSDIR_SPOTIFY_MEARTISTS)))
            it.add(EnterableContainerSpotify(XenoFile(FSDIR_SPOTIFY_MEPLAYLISTS)))
            it.add(EnterableContainerSpotify(XenoFile(FSDIR_SPOTIFY_FEATUREDN)))
            it.add(EnterableContainerSpotify(XenoFile(FSDIR_SPOTIFY_NEWN)))
        }else if(d.isIn(FSDIR_SPOTIFY_ARTENTRY)){
            // An artist entry opens three sub-folders that all carry the artist's query, e.g.
            // aAlbums?<id>, so those branches can read it back through justQuery.
            it.add(EnterableContainerSpotify(XenoFile(FSDIR_SPOTIFY_ARTIST_ALBUMSN + "?" + d.justQuery)))
            it.add(EnterableContainerSpotify(XenoFile(FSDIR_SPOTIFY_ARTIST_TRAKSN + "?" + d.justQuery)))
            it.add(EnterableContainerSpotify(XenoFile(FSDIR_SPOTIFY_ARTIST_RELATED + "?" + d.justQuery)))
        }else if(d.isIn(FSDIR_SPOTIFY_AENTRY)){
            SpotifyClient.getAlbum(d.justQuery).tracks?.items?.forEach { s -> it.add(PlayableSpotify(s)) }
        }else if(d.isIn(FSDIR_SPOTIFY_ARTIST_ALBUMSN)){
            // Albums are listed as album?id paths, so entering one reaches the album branch above
            // and lists its tracks.
            SpotifyClient.getArtistsAlbums(d.justQuery).items?.forEach { s -> it.add(EnterableContainerSpotify(XenoFile("$FSDIR_SPOTIFY_AENTRY?${s.id}"))) }
        }else if(d.isIn(FSDIR_SPOTIFY_ARTIST_TRAKSN)){
            SpotifyClient.getArtistsTopTracks(d.justQuery).tracks?.forEach { s -> it.add(PlayableSpotify(s)) }
        }else if(d.isIn(FSDIR_SPOTIFY_METRACKS)){
            val tracks = SpotifyClient.getSavedTracks()
            // Saved items whose track is null are skipped rather than added.
            tracks.items?.forEach { s -> s.track?.let{ s -> it.add(PlayableSpotify(s)) } }
            try {
                // The token is the bare offset value: a next link ending "?offset=20&limit=20"
                // yields "20". Any exception, or a link with no offset, leaves the token empty.
                next = Regex(".*offset=([^#&]+).*").matchEntire(tracks.next)?.groups?.get(1)?.value ?: ""
            } catch (e: Exception) {}
            // The closure hands back each further page in a list of its own, which the caller
            // appends to the rows it has. It hands back getMore, which by then points to this
            // closure, so callers can keep paging. nxt must parse as an Int.
            getMore = { nxt: String ->
                val tracks2 = SpotifyClient.getSavedTracks(nxt.toInt())
                val strona = PlaylistFiled(d)
                tracks2.items?.forEach { s -> s.track?.let{ s -> strona.add(PlayableSpotify(s)) } }

                // the next page token must be the bare offset, as parsed above
                var next2 = ""
                try {
                    next2 = Regex(".*offset=([^#&]+).*").matchEntire(tracks2.next)?.groups?.get(1)?.value ?: ""
                } catch (e: Exception) {}
                FSDirResult(strona, true, getMore, next2)
            }
        }else if(d.isIn(FSDIR_SPOTIFY_MEALBUMS)){
            SpotifyClient.getSavedAlbums().items?.forEach { s -> s.album?.let{ s -> it.add(EnterableContainerSpotify(s)) } }
        }else if(d.isIn(FSDIR_SPOTIFY_MEARTISTS)){
            SpotifyClient.getFollowedArtists().artists?.items?.forEach { s -> it.add(EnterableContainerSpotify(s)) }
        }else if(d.isIn(FSDIR_SPOTIFY_MEPLAYLISTS)){
            val tracks = SpotifyClient.getUserPlaylists()
            // Each playlist becomes playlist?owner/id, with "??" when the owner is missing. The
            // playlist branch later passes that whole "owner/id" query to getPlaylistTracks.
            tracks.items?.forEach { s -> it.add(Entry("$FSDIR_SPOTIFY_PENTRY?${s.owner?.id ?: "??"}/${s.id}")) }
            try {
                next = Regex(".*offset=([^#&]+).*").matchEntire(tracks.next)?.groups?.get(1)?.value ?: ""
            } catch (e: Exception) {}
            // Same paging scheme as saved tracks: the token is the bare offset, and every page
            // comes back in a list of its own.
            getMore = { nxt: String ->
                val tracks2 = SpotifyClient.getUserPlaylists(nxt.toInt())
                val strona = PlaylistFiled(d)
                tracks2.items?.forEach { s -> strona.add(Entry("$FSDIR_SPOTIFY_PENTRY?${s.owner?.id ?: "??"}/${s.id}")) }

                // the next page token must be the bare offset, as parsed above
                var next2 = ""
                try {
                    next2 = Regex(".*offset=([^#&]+).*").matchEntire(tracks2.next)?.groups?.get(1)?.value ?: ""
                } catch (e: Exception) {}
                FSDirResult(strona, true, getMore, next2)
            }
        }else if(d.isIn(FSDIR_SPOTIFY_ARTIST_RELATED)){
            // Related artists are added as containers, so entering one goes through entry and then
            // getDir again.
            SpotifyClient.getRelatedArtists(d.justQuery).artists?.forEach { s -> it.add(EnterableContainerSpotify(s)) }
        }else if(d.isIn(FSDIR_SPOTIFY_PENTRY)){
            // Playlist items without a track are skipped, as with saved tracks.
            SpotifyClient.getPlaylistTracks(d.justQuery).items?.forEach { s -> s.track?.let { s -> it.add(PlayableSpotify(s)) } }
        }else if(d.isIn(FSDIR_SPOTIFY_FEATUREDN)){
            // Featured playlists use the same playlist?owner/id paths as the user's own playlists.
            SpotifyClient.getFeaturedPlaylist().playlists?.items?.forEach { s -> it.add(Entry("$FSDIR_SPOTIFY_PENTRY?${s.owner?.id ?: "??"}/${s.id}")) }
        }else if(d.isIn(FSDIR_SPOTIFY_NEWN)){
            SpotifyClient.getNewReleases().albums?.items?.forEach { s -> it.add(EnterableContainerSpotify(s)) }
        }else if(d.isIn(FSDIR_SPOTIFY_CATENTRY)){
            // The category id comes from the category?id paths built in searchGenre.
            SpotifyClient.getCategoryPlaylists(d.justQuery).playlists?.items?.forEach { s -> it.add(EnterableContainerSpotify(s)) }
        }

        // Only the saved-tracks and user-playlist branches set getMore. Every other listing
        // returns a single page.
        return FSDirResult(it, true, getMore, next)
    }

    companion object {
        /**
         * These are mutable vars, and each one is built from ROOT once, when the companion is
         * initialized. Reassigning ROOT later does not change the others. Only ROOT and ME end in
         * "/".
         */
        var FSDIR_SPOTIFY_ROOT = FSXeno.FSPATH_XENO_SERVICES+"spotify/"
        var FSDIR_SPOTIFY_TENTRY = FSDIR_SPOTIFY_ROOT+"track"
        var FSDIR_SPOTIFY_AENTRY = FSDIR_SPOTIFY_ROOT+"album"
        var FSDIR_SPOTIFY_ARTENTRY = FSDIR_SPOTIFY_ROOT+"artist"
        var FSDIR_SPOTIFY_FEATUREDN = FSDIR_SPOTIFY_ROOT+"featured"
        var FSDIR_SPOTIFY_NEWN = FSDIR_SPOTIFY_ROOT+"new"
        var FSDIR_SPOTIFY_PENTRY = FSDIR_SPOTIFY_ROOT+"playlist"
        var FSDIR_SPOTIFY_ARTIST_RELATED = FSDIR_SPOTIFY_ROOT+"relatedartist"
        var FSDIR_SPOTIFY_ME = FSDIR_SPOTIFY_ROOT+"me/"
        var FSDIR_SPOTIFY_METRACKS = FSDIR_SPOTIFY_ROOT+"mytracks"
        var FSDIR_SPOTIFY_MEALBUMS = FSDIR_SPOTIFY_ROOT+"myalbums"
        var FSDIR_SPOTIFY_MEARTISTS = FSDIR_SPOTIFY_ROOT+"myartists"
        var FSDIR_SPOTIFY_MEPLAYLISTS = FSDIR_SPOTIFY_ROOT+"myplaylists"
        var FSDIR_SPOTIFY_ARTIST_TRAKSN = FSDIR_SPOTIFY_ROOT+"aTracks"
        var FSDIR_SPOTIFY_ARTIST_ALBUMSN = FSDIR_SPOTIFY_ROOT+"aAlbums"
        var FSDIR_SPOTIFY_CATENTRY = FSDIR_SPOTIFY_ROOT+"category"
    }
}
