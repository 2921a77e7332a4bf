/*
 * Searches the MusicBrainz /ws/2 web service for albums by album or track title, by barcode or by
 * artist name, and reads the XML responses into XMBMetadata. Every album search is two-stage: the
 * search gives release ids, and each id is then fetched in full by getRelease and wrapped in
 * AlbumMetadata. Inputs first pass through XenoUtility.safeFileName. Network and parse failures
 * are logged and produce empty, partial or null results rather than exceptions, except where
 * findByBarcode lets them through.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.JsonSyntaxException
import com.orhanobut.logger.Logger

import java.io.IOException
import java.util.Vector

import pl.dranonia.net.Rest
import pl.dranonia.utility.Deserialize
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.model.AlbumMetadata
import pl.dranonia.xenoamp.model.MetadataSourceInterface

object MBParser : MetadataSourceInterface {

    /**
     * A non-blank album runs a release search and otherwise a non-blank title runs a recording
     * search. When both are blank after sanitizing, the empty vector is returned without any
     * request.
     */
    override fun findAlbums(ti: String, al: String, ar: String): Vector<AlbumMetadata> {
        val title = XenoUtility.safeFileName(ti)
        val album = XenoUtility.safeFileName(al)
        val artist = XenoUtility.safeFileName(ar)
        val albumr = Vector<AlbumMetadata>()
        if (!album.isBlank()) {
            // The trailing tilde asks the Lucene-style search for fuzzy matching. For example,
            // album Abbey Road with artist Beatles gives "release:Abbey Road~ AND
            // artist:Beatles~".
            var query = "release:$album~"
            if (!artist.isBlank()) {
                query += " AND artist:$artist~"
            }
            try {
                val r = Rest.fromXml("GET", "http",
                        "www.musicbrainz.org", "/ws/2/release", hashMapOf("query" to query), timeout = 500,
                        clazz = XMBMetadata::class.java) as XMBMetadata
                val list_releases = r.releaseList

                // Each hit costs one more getRelease request, and releases that fail to load are
                // skipped. The looked-up release keeps the hit's search score.
                list_releases?.release?.forEach { trafienie ->
                    getRelease(trafienie.id)?.let {
                        it.score = trafienie.score
                        albumr.add(AlbumMetadata(it))
                    }
                }

            } catch (ex: Exception) {
                // Albums added before the failure stay in the returned vector.
                Logger.d("[MB] Cant findAlbums musicbrainz:" + title + "," + album + "artist")
            }

        } else if (!title.isBlank()) {
            var query = "$title~"
            if (!artist.isBlank()) {
                query += " AND artist:$artist~"
            }
            try {
                val r = Rest.getResponse("GET", "http",
                        "www.musicbrainz.org", "/ws/2/recording",
                        hashMapOf("query" to query), timeout = 500)
                val b2 = Deserialize.xml(r.body, XMBMetadata::class.java)
                // Each release under each matching recording is fetched, but no score is copied
                // here. A release that appears under two recordings is fetched and added twice.
                b2.recordingList?.recording?.forEach {
                    if (it.releaseList?.release != null) {
                        it.releaseList?.release!!.forEach {
                            getRelease(it.id)?.let {
                                albumr.add(AlbumMetadata(it))
                            }
                        }
                    }
                }

            } catch (ex: Exception) {
                Logger.d("[MB] Cant findAlbums musicbrainz:" + title + "," + album + "artist")
            }

        }
        return albumr
    }

    /**
     * Only hits whose score parses as an integer above 80 are kept: "100" and "81" pass, while
     * "80" and non-numeric scores are dropped silently. A name that isEmpty reports as empty after
     * sanitizing gives an empty vector.
     */
    fun findArtistIds(ar: String): Vector<String> {
        val artist = XenoUtility.safeFileName(ar)
        val r = Vector<String>()
        if (!XenoUtility.isEmpty(artist)) {
            try {
                val arts = findArtist(artist)
                // keep only artists matched with a score above 80
                for (m in arts) {
                    try {
                        val score = m.score.toInt()
                        if (score > 80) {
                            r.add(m.id)
                        }
                    } catch (ex: NumberFormatException) {
                    }
                }
            } catch (ex: Exception) {
                Logger.d("[MB] Couldn't obtain MBID for artist:" + artist)
                return Vector<String>()
            }

        }
        return r
    }

    /**
     * The sanitized name is sent as the whole query, with no field prefix. A failed request or a
     * response without an artist list gives an empty Vector instead of null.
     */
    fun findArtist(ar: String): List<XMBArtist> {
        var valr: List<XMBArtist>? = null
        val artist = XenoUtility.safeFileName(ar)
        try {
            val r = Rest.getResponse("GET", "http",
                    "www.musicbrainz.org", "/ws/2/artist",
                    hashMapOf("query" to artist), timeout = 500)
            val b2 = Deserialize.xml(r.body, XMBMetadata::class.java)
            valr = b2.artistList?.artist
        } catch (ex: Exception) {
            Logger.d("[MB] Problem obtaining artist mbid:" + artist)
        }

        if (valr == null) {
            return Vector<XMBArtist>()
        }
        return valr

    }

    /**
     * Every release in the response's release list (or its single release element) is looked up.
     * Exceptions other than IOException reach the caller.
     */
    override fun findByBarcode(barcode: String): Vector<AlbumMetadata> {

        val albumr = Vector<AlbumMetadata>()

        try {
            // The query takes the form "barcode:" followed by the raw barcode string.
            val r = Rest.getResponse("GET", "http",
                    "www.musicbrainz.org", "/ws/2/release",
                    hashMapOf("query" to "barcode:" + barcode), timeout = 500)
            val b2 = Deserialize.xml(r.body, XMBMetadata::class.java)
            (b2.releaseList?.release ?: listOfNotNull(b2.release)).forEach { trafienie ->
                getRelease(trafienie.id)?.let {
                    // Releases that getRelease cannot load are skipped, so the result can be
                    // shorter than the hit list.
                    albumr.add(AlbumMetadata(it))
                }
            }


        } catch (ex: IOException) {
            Logger.d("[MB] Problem obtaining for barcode:" + barcode)
        }


        return albumr
    }


    /**
     * The inc parameter asks for media, tags, artist credits, labels and recordings in one lookup.
     * Every exception is caught and logged, so a failed lookup returns null, and each caller skips
     * null.
     */
    @Throws(JsonSyntaxException::class)
    fun getRelease(id: String): XMBRelease? {
        var valr: XMBRelease? = null
        try {
            val r = Rest.getResponse("GET", "http",
                    "www.musicbrainz.org", "/ws/2/release/" + id,
                    hashMapOf("inc" to "media tags artist-credits labels recordings"), timeout = 500)
            var b2 = Deserialize.xml(r.body, XMBMetadata::class.java)
            valr = b2.release

        } catch (ex: IOException) {
            Logger.d("[MB] IO Problem with release lookup:" + id)
        } catch (ex: JsonSyntaxException) {
            Logger.d("[MB] Problem with release - bad response syntax")
        } catch (ex: Exception) {
            Logger.d("[MB] Other problem with release lookup")
        }
        return valr
    }

    /**
     * The same release endpoint is called with only release-groups included. It returns the group
     * id, or an empty string when the request fails or the response has no release group.
     */
    fun getReleaseGroup(id: String): String {
        var valr = ""
        try {
            val r = Rest.getResponse("GET", "http",
                    "www.musicbrainz.org", "/ws/2/release/" + id,
                    hashMapOf("inc" to "release-groups"), timeout = 500)
            var b2 = Deserialize.xml(r.body, XMBMetadata::class.java)
            valr = b2.release?.releaseGroup?.id ?: ""

        } catch (ex: IOException) {
            Logger.d("[MB] IO Problem with release lookup:" + id)
        } catch (ex: JsonSyntaxException) {
            Logger.d("[MB] Problem with release - bad response syntax")
        } catch (ex: Exception) {
            Logger.d("[MB] Other problem with release lookup")
        }
        return valr
    }
}
