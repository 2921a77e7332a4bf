/*
 * Looks up album metadata on the Discogs database API by track, album and artist, or by barcode.
 * Each lookup sends one search request, then fetches each hit in full through getRelease and wraps
 * each fetched release in an AlbumMetadata. getRelease sleeps one second before every request, so
 * a lookup takes at least one second per hit. Both lookups put the key and secret into the query
 * of every request.
 */
package pl.dranonia.clients.discogs

import com.orhanobut.logger.Logger
import java.io.IOException
import java.util.Vector
import pl.dranonia.net.Rest
import pl.dranonia.utility.Deserialize
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.model.AlbumMetadata
import pl.dranonia.xenoamp.model.MetadataSourceInterface

class DiscogsParser : MetadataSourceInterface {

    val dKey = "YOUR_DISCOGS_KEY"
    val dSec = "YOUR_DISCOGS_SECRET"

    /**
     * Blank inputs are left out of the query, so if only an artist is given the search is by
     * artist alone. Each non-blank value is passed through safeFileName and gets a trailing tilde.
     * The method returns whatever it collected before any IOException, so the vector may be empty
     * but is never null.
     */
    override fun findAlbums(ti : String, al : String, ar : String) : Vector<AlbumMetadata> {

        val title = XenoUtility.safeFileName(ti)
        val album = XenoUtility.safeFileName(al)
        val artist = XenoUtility.safeFileName(ar)

        var query = HashMap<String, String>()
        query["type"] = "release"
        query["key"] = dKey
        query["secret"] = dSec


        if (!title.isBlank()) query["track"] = title + "~"
        if (!album.isBlank()) query["release_title"] = album + "~"
        if (!artist.isBlank()) query["artist"] = artist + "~"

        val result = Vector<AlbumMetadata>()
        // Only releases that were actually fetched are counted. Failed fetches are not counted, so
        // more than eleven search hits may be visited before the loop stops.
        var ccount = 0
        try {
            val resp =
                Rest.getResponse(host = "api.discogs.com", path = "/database/search", qry = query, headers = hashMapOf<String,String>("User-Agent" to "XenoAmp"), delay = 1000)
            val list = Deserialize.json(resp.body, DiscogsReleaseSearchResult::class.java)
            val results = list.results
            if (results != null) {
                for (rel in results) {

                    val release = getRelease(rel.id)
                    if (release != null) {
                        result.add(AlbumMetadata(release))
                        ++ccount
                    } else {
                        Logger.d("Tu b\u0142\u0105d!")
                    }

                    // stop after more than 10 releases have been fetched
                    if (ccount > 10) break
                }
            }
        } catch (e: IOException) {
            Logger.e(e, "Problem finding discogs releases")
        }

        return result
    }

    /**
     * Sends the barcode as free-text q and fetches every hit, with no cap on the count. It returns
     * null, not an empty vector, when an IOException escapes the search. A failing single fetch is
     * caught inside getRelease, and that hit is then skipped.
     */
    override fun findByBarcode(barcode: String): Vector<AlbumMetadata>? {

        try {
            val rel = Rest.getResponse(host = "api.discogs.com", path = "/database/search", qry = hashMapOf<String,String>(
                Pair("type", "release"),
                Pair("q", barcode),
                Pair("key", dKey),
                Pair("secret", dSec)),
                headers = hashMapOf<String,String>("User-Agent" to "XenoAmp")
            )
            val list = Deserialize.json(rel.body, DiscogsReleaseSearchResult::class.java)
            val result = Vector<AlbumMetadata>()
            list.results?.forEach {
                val release = getRelease(it.id)
                if (release != null) result.add(AlbumMetadata(release))
            }
            return result


        } catch (e: IOException) {
            Logger.e(e, "Problem getting barcode from discogs")
        }
        return null
    }


    /**
     * Fetches one release by id as JSON, always after a one-second pause. If the sleep is
     * interrupted, the interruption is ignored and the request still runs. Returns null on
     * IOException, and both callers skip a null result.
     */
    private fun getRelease(id: String): DiscogsReleaseResponse? {
        // pause one second before each release request
        try {
            Thread.sleep(1000)
        } catch (e : InterruptedException) {

        }

        try {
            val rel = Rest.getResponse(host = "api.discogs.com", path = "/releases/${id}", qry = hashMapOf<String,String>(
            Pair("f", "json"),
            Pair("key", dKey),
            Pair("secret", dSec)),
               headers = hashMapOf<String,String>("User-Agent" to "XenoAmp")
            )
            return Deserialize.json(rel.body, DiscogsReleaseResponse::class.java)

        } catch (e : IOException) {
            e.printStackTrace()
        }
        return null
    }


}
