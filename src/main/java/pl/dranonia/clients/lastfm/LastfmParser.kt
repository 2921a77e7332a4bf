/*
 * Builds Last.fm web service URLs for album info, artist info and geographic event searches,
 * downloads each one through XenoFile and turns the JSON body into response objects. Every method
 * starts from the shared host and key prefix and ends with format=json. Failures are logged and
 * returned as null instead of being thrown. Event searches first read the response as a list of
 * events and fall back to reading a single event.
 */
package pl.dranonia.clients.lastfm

import android.net.Uri

import com.orhanobut.logger.Logger

import java.io.IOException

import pl.dranonia.io.XenoFile
import pl.dranonia.utility.Deserialize

object LastfmParser {

    private var key = "api_key=YOUR_LASTFM_API_KEY"
    private var host = "http://ws.audioscrobbler.com/2.0/?method="
    /**
     * A non-blank MBID replaces the album and artist names completely and is appended without URL
     * encoding, while names go through Uri.encode. Any download or parse failure is swallowed,
     * logged with all three inputs, and turns into null.
     */
    fun getAlbum(album: String, artist: String, mbid: String): LastFmAlbumResponse? {
        var url = host + "album.getinfo&$key"
        if (mbid.isBlank()) {
            url += ("&album=" + Uri.encode(album))
            url += "&artist=" + Uri.encode(artist)
        } else {
            url += "&mbid=$mbid"
        }
        url += "&autocorrect=1&format=json"
        var object2: LastFmAlbumResponse? = null
        try {
            val file = XenoFile(url)
            val body = file.text
            val object1 = Deserialize.json(body, LastFmAlbumResponse::class.java)
            return object1
        } catch (ex: IOException) {
        } catch (ex: Exception) {
        }
        Logger.d("[LASTFM] Problem with album:" + album + "," + artist + "," + mbid)
        return object2
    }

    /**
     * Works the same way as getAlbum, with the artist name alone, or a non-blank MBID, selecting
     * the artist.
     */
    fun getArtist(artist: String, mbid: String): LastFmArtistResponse? {
        var url = host + "artist.getinfo&$key"
        if (mbid.isBlank()) {
            url += "&artist=" + Uri.encode(artist)
        } else {
            url += "&mbid=$mbid"
        }
        url += "&autocorrect=1&format=json"
        var object2: LastFmArtistResponse? = null
        try {
            val file = XenoFile(url)
            val body = file.text
            val object1 = Deserialize.json(body, LastFmArtistResponse::class.java)
            return object1
        } catch (ex: Exception) {
        }
        Logger.d("[LASTFM] Problem with artist:$artist,$mbid")
        return object2
    }


    /**
     * For distance 50 and page 2 the query ends in &distance=50&page=2&limit=50&format=json. If
     * the list parse throws, the same URL is downloaded a second time and read as a single event.
     * That event is wrapped in a one-element list and keeps its attributes. Null comes back only
     * when both attempts fail.
     */
    fun getEvents(location: String, distance: Int, page: Int): LastfmEventResponse? {
        var object1: LastfmEventResponse? = null

        var url = host + "geo.getEvents&$key"
        url += "&location=" + Uri.encode(location)
        url += "&distance=" + distance
        url += "&page=" + page
        url += "&limit=50"
        url += "&format=json"
        try {
            object1 = Deserialize.json(XenoFile(url).text, LastfmEventResponse::class.java)
        } catch (e: Exception) {
            // Retry as a response holding a single event instead of a list
            try {
                val tmp = Deserialize.json(XenoFile(url).text, LastfmSingleEventResponse::class.java)
                object1 = LastfmEventResponse()
                object1.events = LastfmEvents()
                object1.events?.attr = tmp.events?.attr
                val event = tmp.events?.event
                if (event != null) {
                    object1.events?.event = mutableListOf(event)
                }

            } catch (e: Exception) {
                object1 = null
                Logger.d("[LASTFM] Problem with events:$location,$distance")
            }
        }
        return object1
    }
}
