/*
 * Exposes SoundCloud as a browsable, searchable branch of the virtual file system. Track paths
 * become playable items, and every other path becomes an enterable container. getDir lists a
 * directory by matching its path against the node constants, then fetches the matching user,
 * follow, track, favourite or playlist data through a fresh SoundCloud client. The user or set id
 * travels in the path's query part. The search methods query SoundCloud directly, except
 * similar-artist search, which first asks Last.fm for related names.
 */
package pl.dranonia.io

import java.util.Vector

import pl.dranonia.clients.lastfm.LastfmParser
import pl.dranonia.clients.soundcloud.SoundCloud
import pl.dranonia.data.NotifyingVector
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.structures.EnterableContainerSoundCloud
import pl.dranonia.xenoamp.structures.PlayableSoundCloud
import pl.dranonia.xenoamp.structures.XenoEntry

class FSsoundCloud : FSComponent(), SearchableFilesystem {
    /**
     * Every path is built on the root; getDir appends "?" plus a user id to node paths, so the
     * tracks node for user 42 becomes FSDIR_SOUNDCLOUD_TRACKS_NODE + "?42".
     */
    companion object {
        var FSDIR_SOUNDCLOUD_ROOT = FSXeno.FSPATH_XENO_SERVICES + "soundcloud/"
        // track entry
        var FSDIR_SOUNDCLOUD_TENTRY = FSDIR_SOUNDCLOUD_ROOT + "track"
        // user entry
        var FSDIR_SOUNDCLOUD_UENTRY = FSDIR_SOUNDCLOUD_ROOT + "user"
        // set entry
        var FSDIR_SOUNDCLOUD_SENTRY = FSDIR_SOUNDCLOUD_ROOT + "set"

        // follows: nodes
        var FSDIR_SOUNDCLOUD_FOLLOWS_NODE = FSDIR_SOUNDCLOUD_ROOT + "followsn"
        var FSDIR_SOUNDCLOUD_FOLLOWERS_NODE = FSDIR_SOUNDCLOUD_ROOT + "followersn"

        // tracks: nodes
        var FSDIR_SOUNDCLOUD_TRACKS_NODE = FSDIR_SOUNDCLOUD_ROOT + "ntracks"
        var FSDIR_SOUNDCLOUD_FAVS_NODE = FSDIR_SOUNDCLOUD_ROOT + "nfavs"
        var FSDIR_SOUNDCLOUD_SETS_NODE = FSDIR_SOUNDCLOUD_ROOT + "nsets"
    }

    override fun searchArtist(artist: String): Vector<XenoEntry>{
        val sc = SoundCloud()
        val r = sc.findUsersByName(artist).collection
        // A null user collection yields an empty vector rather than null.
        return if(r != null) r.map { EnterableContainerSoundCloud(it) as XenoEntry }.toCollection(Vector<XenoEntry>())
        else Vector<XenoEntry>()
    }
    override fun searchTitle(title: String): Vector<XenoEntry>{
        val sc = SoundCloud()
        val r = sc.findTrackByTitle(title)
        return if(r.tracks != null) r.tracks.map { PlayableSoundCloud(it) as XenoEntry }.toCollection(Vector<XenoEntry>())
        else Vector<XenoEntry>()
    }
    /**
     * Always returns an empty vector; no query is made.
     */
    override fun searchAlbum(album: String): Vector<XenoEntry>{
        return Vector()
    }
    override fun searchGenre(genre: String): Vector<XenoEntry>{
        val v = Vector<XenoEntry>()
        // Genre matches are added first, then tag matches, into the same vector; a null result
        // from either lookup adds nothing.
        SoundCloud().findTrackByGenres(genre)?.tracks?.map { v.add(PlayableSoundCloud(it)) }
        SoundCloud().findTrackByTag(genre)?.tracks?.map { v.add(PlayableSoundCloud(it)) }
        return v
    }
    override fun searchPlaylist(playlist: String): Vector<XenoEntry>{
        val sc = SoundCloud()
        val r = sc.findPlaylist(playlist).playlists
        return if(r != null) r.map { EnterableContainerSoundCloud(it) as XenoEntry }.toCollection(Vector<XenoEntry>())
        else Vector<XenoEntry>()
    }
    override fun searchSimilarArtist(artist: String): Vector<XenoEntry>{
        // Looks up the artist on Last.fm with an empty second argument, then runs one SoundCloud
        // user search per similar-artist name and concatenates the results; a missing artist or
        // similar list gives an empty vector.
        val a = LastfmParser.getArtist(artist, "")
        val artists = a?.artist?.similar?.artist
        val v = Vector<XenoEntry>()
        artists?.map {
            v.addAll(searchArtist(it.name))
        }
        return v
    }

    /**
     * Claims every path under the SoundCloud root for this component.
     */
    override fun services(ścieżka: XenoFile): Boolean {
        return ścieżka.isIn(FSDIR_SOUNDCLOUD_ROOT)
    }

    override fun entry(ście: XenoFile): XenoEntry {
        // Track paths are tested before the root because they are built on the root path; the
        // broader test would otherwise catch them and return a container instead of a playable
        // item.
        if(ście.isIn(FSDIR_SOUNDCLOUD_TENTRY)){
            return PlayableSoundCloud(ście)
        } else  if(ście.isIn(FSDIR_SOUNDCLOUD_ROOT)) {
            return EnterableContainerSoundCloud(ście, "SoundCloud", "")
        } else {
            // Paths outside the root still get a container, labelled as an unknown node.
            return EnterableContainerSoundCloud(ście, "SoundCloud", "Unknown node")
        }
    }

    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        val l = NotifyingVector<XenoEntry>()
        when {
            // The exact root lists one container, for the account returned by getMyInfo.
            d.equals(FSDIR_SOUNDCLOUD_ROOT) -> {
                val myInfo = SoundCloud().getMyInfo()
                l.add(EnterableContainerSoundCloud(myInfo))
            }
            // go to user
            d.isIn(FSDIR_SOUNDCLOUD_UENTRY) -> {
                // Builds the five sub-nodes for this user, each carrying the same id after "?" so
                // the branches below can read it back with justQuery; the username is the second
                // label.
                val userId = d.justQuery
                val userInfo = SoundCloud().getUserInfo(userId)
                l.add(EnterableContainerSoundCloud(XenoFile(FSDIR_SOUNDCLOUD_TRACKS_NODE + "?" + userId), XenoAmp.s(R.string.scTracks), userInfo.username.toString()))
                l.add(EnterableContainerSoundCloud(XenoFile(FSDIR_SOUNDCLOUD_FAVS_NODE + "?" + userId), XenoAmp.s(R.string.scFavorites), userInfo.username.toString()))
                l.add(EnterableContainerSoundCloud(XenoFile(FSDIR_SOUNDCLOUD_SETS_NODE + "?" + userId), XenoAmp.s(R.string.scPlaylists), userInfo.username.toString()))
                l.add(EnterableContainerSoundCloud(XenoFile(FSDIR_SOUNDCLOUD_FOLLOWS_NODE + "?" + userId), XenoAmp.s(R.string.scFollowed), userInfo.username.toString()))
                l.add(EnterableContainerSoundCloud(XenoFile(FSDIR_SOUNDCLOUD_FOLLOWERS_NODE + "?" + userId), XenoAmp.s(R.string.scFollowers), userInfo.username.toString()))
            }
            // Each node branch makes one network call and adds nothing when the returned list is
            // null.
            d.isIn(FSDIR_SOUNDCLOUD_FOLLOWS_NODE) -> {
                val userId = d.justQuery
                val list = SoundCloud().getFollowedUsers(userId)
                list.collection?.map { c -> l.add(EnterableContainerSoundCloud(c)) }
            }
            d.isIn(FSDIR_SOUNDCLOUD_FOLLOWERS_NODE) -> {
                val userId = d.justQuery
                val list = SoundCloud().getFollowingUsers(userId)
                list.collection?.map { c -> l.add(EnterableContainerSoundCloud(c)) }
            }
            d.isIn(FSDIR_SOUNDCLOUD_TRACKS_NODE) -> {
                val userId = d.justQuery
                val list = SoundCloud().getUserTracks(userId)
                list.tracks?.map { t -> l.add(PlayableSoundCloud(t)) }
            }
            d.isIn(FSDIR_SOUNDCLOUD_FAVS_NODE) -> {
                val userId = d.justQuery
                val list = SoundCloud().getUserFavorites(userId)
                list.tracks?.map{ t -> l.add(PlayableSoundCloud(t))}
            }
            d.isIn(FSDIR_SOUNDCLOUD_SETS_NODE) -> {
                val userId = d.justQuery
                val list = SoundCloud().getUsersPlaylists(userId)
                list.playlists?.map { t -> l.add(EnterableContainerSoundCloud(t))}
            }
            // Set paths carry a playlist id rather than a user id, and list that playlist's
            // tracks.
            d.isIn(FSDIR_SOUNDCLOUD_SENTRY) -> {
                val setId = d.justQuery
                val status = SoundCloud().getPlaylist(setId)
                status.tracks?.map { t -> l.add(PlayableSoundCloud(t))}
            }
        }
        // A path matching no branch returns an empty list.
        return FSDirResult(l, true)
    }
}
