/*
 * Maps the virtual path tree under FSDIR_8TRACKS_ROOT onto 8tracks requests made through a fresh
 * EightTClient per call, turning tags and mixes into XenoEntry containers. getDir picks a branch
 * by path. The root lists top, and also feed and history when credentials are stored for the root.
 * An entry path fetches the first track of the mix named in its query, and a tag path lists mixes
 * for its query. Feed and history are paged: each FSDirResult carries a callback plus the next
 * page number as its token. On failure, an unauthorised error posts an EventKomunikatuBledu and
 * other errors are logged; the caller then gets an empty list.
 */
package pl.dranonia.io

import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import java.util.Vector
import pl.dranonia.clients.eighttracks.EightTClient
import pl.dranonia.clients.eighttracks.EightTracksException
import pl.dranonia.clients.eighttracks.EightTracksUnauthorizedException
import pl.dranonia.data.NotifyingVector
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.event.EventKomunikatuBledu
import pl.dranonia.xenoamp.structures.EnterableContainerEightTracks
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlayableEightTracks
import pl.dranonia.xenoamp.structures.SpecialContainerEightTracks
import pl.dranonia.xenoamp.structures.XenoEntry

/**
 * Of the search methods, only genre and playlist searches reach the service; artist, title, album
 * and similar-artist searches return empty vectors.
 */
class FS8Tracks : FSComponent(), SearchableFilesystem {
    override fun searchArtist(artist: String): Vector<XenoEntry> {
        return Vector<XenoEntry>()
    }

    override fun searchTitle(title: String): Vector<XenoEntry> {
        return Vector<XenoEntry>()
    }

    override fun searchAlbum(album: String): Vector<XenoEntry> {
        return Vector<XenoEntry>()
    }

    override fun searchGenre(genre: String): Vector<XenoEntry> {
        val wynik = Vector<XenoEntry>()
        try {
            // A null tag list counts as no results. Each tag becomes a container at
            // FSDIR_8TRACKS_TAG + "?" + name, so tag "rock" gives root + "tag?rock", which
            // getDir's tag branch passes on to searchTracksInGenre through justQuery.
            for (tag in EightTClient().searchTags(genre).tags ?: emptyList()) {
                wynik.add(EnterableContainerEightTracks(XenoFile(FSDIR_8TRACKS_TAG + "?" + tag.name)))
            }
        } catch (e: EightTracksUnauthorizedException) {
            EventBus.getDefault().post(EventKomunikatuBledu(R.string.error8TracksNotAuth))
        } catch (e: EightTracksException) {
            Logger.e(e, "Eight tracks exception:")
        }

        return wynik
    }

    override fun searchPlaylist(playlist: String): Vector<XenoEntry> {
        val wynik = Vector<XenoEntry>()

        try {
            // The search text goes in the third argument and the fourth is empty, the reverse of
            // searchTracksInGenre, which puts its genre in the fourth.
            for (mix in EightTClient().getMixCollection(50, 0, playlist, "", "popular")) {
                wynik.add(SpecialContainerEightTracks(mix))
            }

        } catch (e: EightTracksUnauthorizedException) {
            EventBus.getDefault().post(EventKomunikatuBledu(R.string.error8TracksNotAuth))
        } catch (e: EightTracksException) {
            Logger.e(e, "Eight tracks exception:")
        }

        return wynik
    }

    override fun searchSimilarArtist(artist: String): Vector<XenoEntry> {
        return Vector<XenoEntry>()
    }

    override fun services(ścieżka: XenoFile): Boolean {
        return ścieżka.isIn(FSDIR_8TRACKS_ROOT)
    }

    /**
     * Only paths inside FSDIR_8TRACKS_PENTRY become SpecialContainerEightTracks; feed, history and
     * any other path become EnterableContainerEightTracks.
     */
    override fun entry(ście: XenoFile): XenoEntry {
        return if (ście.isIn(FSDIR_8TRACKS_PENTRY)) {
            SpecialContainerEightTracks(ście)
        } else if (ście.equals(FSDIR_8TRACKS_FEED)) {
            EnterableContainerEightTracks(ście)
        } else if (ście.equals(FSDIR_8TRACKS_HISTORY)) {
            EnterableContainerEightTracks(ście)
        } else {
            EnterableContainerEightTracks(ście)
        }
    }

    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        // The stored credentials are looked up once here. Whether they exist decides if the root
        // shows feed and history, and if the entry branch logs in.
        val kreds = AdapterKredenszjali.findLongestMatch(XenoFile(FSDIR_8TRACKS_ROOT))
        // The query is stripped first, so the root followed by a query still lists as the root.
        if (d.withoutQuery.equals(FSDIR_8TRACKS_ROOT)) {
            val wynik = NotifyingVector<XenoEntry>()
            wynik.add(Entry(FSDIR_8TRACKS_TOP))

            if (kreds != null) {
                wynik.add(Entry(FSDIR_8TRACKS_FEED))
                wynik.add(Entry(FSDIR_8TRACKS_HISTORY))
            }
            return FSDirResult(wynik)

        } else if (d.isIn(FSDIR_8TRACKS_TOP)) {
            val wynik = NotifyingVector<XenoEntry>()
            try {
                // Only EightTracksException is caught here, so unauthorised failures are logged
                // rather than posted as an error event.
                for (mix in EightTClient().mixCollection) {
                    wynik.add(SpecialContainerEightTracks(mix))
                }
            } catch (e: EightTracksException) {
                Logger.e(e, "Problem getting 8Tracks top mixes")
            }

            return FSDirResult(wynik)

        } else if (d.isIn(FSDIR_8TRACKS_PENTRY)) {
            val wynik = NotifyingVector<XenoEntry>()

            try {
                // Without credentials, the track request is made without logging in.
                val client = EightTClient()
                if (kreds != null) {
                    client.login(kreds.user, kreds.pass)
                }
                // A query that is not a number makes toInt throw NumberFormatException, which the
                // catch below logs like any other error.
                val mixId = d.justQuery.toInt()

                val track = client.getFirstMixTrack(mixId).track
                if (track != null) {
                    val pl = PlayableEightTracks(track)
                    pl.mixId = mixId
                    pl.action = XenoEntry.TrackActions.CONT
                    wynik.add(pl)
                }

            } catch (e: Exception) {
                // Unlike the other branches, this catches every Exception, so a bad mix id or a
                // service failure both end in an empty list.
                if (e is EightTracksUnauthorizedException) {
                    EventBus.getDefault().post(EventKomunikatuBledu(R.string.error8TracksNotAuth))
                } else {
                    Logger.e(e, "Eight tracks exception:")
                }
            }

            return FSDirResult(wynik)

        } else if (d.isIn(FSDIR_8TRACKS_FEED)) {
            // Listing always starts at page "1"; later pages come only through the callback in the
            // returned result.
            return getFeed("1")

        } else if (d.isIn(FSDIR_8TRACKS_HISTORY)) {
            return getHistory("1")

        } else if (d.isIn(FSDIR_8TRACKS_TAG)) {
            return searchTracksInGenre(d.justQuery)
        }

        // Paths under the root that match no branch give an empty listing.
        return FSDirResult(NotifyingVector())

    }

    /**
     * The token is a page number as text: "1" on first entry, then a nextPage value. Without
     * credentials this returns an empty list and makes no request.
     */
    private fun getFeed(token: String): FSDirResult {
        val client = EightTClient()
        val kreds = AdapterKredenszjali.findLongestMatch(XenoFile(FSDIR_8TRACKS_ROOT))
        if (kreds != null) {
            try {
                client.login(kreds.user, kreds.pass)
                val feed = client.getUserFeed(Integer.parseInt(token))

                val wynik = NotifyingVector<XenoEntry>()
                for (mix in feed.mixes?: emptyList()) {
                    wynik.add(SpecialContainerEightTracks(mix))
                }

                // A nextPage of 0 means no more pages, so no callback is attached. If nextPage is
                // 3, the token is "3", and invoking the callback runs getFeed("3"), which logs in
                // again with a new client.
                if (feed.nextPage == 0) {
                    return FSDirResult(wynik, true)
                } else {
                    return FSDirResult(wynik, true, { t -> getFeed(t) }, feed.nextPage.toString())
                }
            } catch (e: EightTracksException) {
                if (e is EightTracksUnauthorizedException) {
                    EventBus.getDefault().post(EventKomunikatuBledu(R.string.error8TracksNotAuth))
                } else {
                    Logger.e(e, "Eight tracks exception:")
                }

                return FSDirResult(NotifyingVector())
            }

        } else {
            return FSDirResult(NotifyingVector())
        }
    }

    /**
     * Mixes come back in the order the client returns them for the "popular" argument. Failures
     * produce an empty result rather than an exception.
     */
    fun searchTracksInGenre(genre: String): FSDirResult {
        try {
            val wynik = NotifyingVector<XenoEntry>()
            for (mix in EightTClient().getMixCollection(50, 0, "", genre, "popular")) {
                wynik.add(SpecialContainerEightTracks(mix))
            }
            return FSDirResult(wynik)
        } catch (e: EightTracksUnauthorizedException) {
            EventBus.getDefault().post(EventKomunikatuBledu(R.string.error8TracksNotAuth))
        } catch (e: EightTracksException) {
            Logger.e(e, "Eight tracks exception:")
        }

        return FSDirResult(NotifyingVector())
    }

    /**
     * Works like getFeed, using client.getHistory; a token that is not a number throws from toInt
     * outside the try.
     */
    private fun getHistory(token: String): FSDirResult {
        val client = EightTClient()
        val kreds = AdapterKredenszjali.findLongestMatch(XenoFile(FSDIR_8TRACKS_ROOT))
        if (kreds != null) {
            try {
                client.login(kreds.user, kreds.pass)
                val wynikapi = client.getHistory(token.toInt())
                val wynik = NotifyingVector<XenoEntry>()
                for (mix in wynikapi.mixes?: emptyList()) {
                    wynik.add(SpecialContainerEightTracks(mix))
                }
                if (wynikapi.nextPage == 0) {
                    return FSDirResult(wynik, true)
                } else {
                    return FSDirResult(wynik, true, { t -> getHistory(t) }, wynikapi.nextPage.toString())
                }
            } catch (e: EightTracksException) {
                if (e is EightTracksUnauthorizedException) {
                    EventBus.getDefault().post(EventKomunikatuBledu(R.string.error8TracksNotAuth))
                } else {
                    Logger.e(e, "Eight tracks exception:")
                }
                return FSDirResult(NotifyingVector())
            }

        } else {
            return FSDirResult(NotifyingVector())
        }
    }

    /**
     * Each path is built by string concatenation when the companion is initialised, so reassigning
     * a var later does not update the paths built from it. TAG and PENTRY have no trailing slash,
     * so a query can follow them directly.
     */
    companion object {
        var FSDIR_8TRACKS_ROOT = FSXeno.FSPATH_XENO_SERVICES + "8tracks/"
        var FSDIR_8TRACKS_TOP = FSDIR_8TRACKS_ROOT + "top/"
        var FSDIR_8TRACKS_FEED = FSDIR_8TRACKS_ROOT + "feed/"
        var FSDIR_8TRACKS_HISTORY = FSDIR_8TRACKS_ROOT + "history/"
        var FSDIR_8TRACKS_PENTRY = FSDIR_8TRACKS_ROOT + "entry"
        var FSDIR_8TRACKS_TAG = FSDIR_8TRACKS_ROOT + "tag"
    }
}
