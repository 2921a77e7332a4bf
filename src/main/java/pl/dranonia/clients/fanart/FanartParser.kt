/*
 * Fetches fanart.tv artist and album art by MusicBrainz id. Each call is a GET with the API key as
 * a query parameter, and gson parses the body into the matching response class. Lists missing from
 * the reply stay null.
 */
package pl.dranonia.clients.fanart

import pl.dranonia.net.Rest
import pl.dranonia.utility.Deserialize

/**
 * Obrazki z fanart.tv po identyfikatorach MusicBrainz. Brak wyników (404) rzuca IOException.
 */
object FanartParser {
    val host = "webservice.fanart.tv"
    val apiKey = "YOUR_FANART_API_KEY"

    fun getArtist(mbid: String): FanartArtistResponse {
        val r = Rest.getResponse("GET", host = host, path = "/v3/music/$mbid", params = hashMapOf("api_key" to apiKey))
        return Deserialize.json(r.body, FanartArtistResponse::class.java)
    }

    fun getAlbum(mbid: String): FanartAlbumResponse {
        val r = Rest.getResponse("GET", host = host, path = "/v3/music/albums/$mbid", params = hashMapOf("api_key" to apiKey))
        return Deserialize.json(r.body, FanartAlbumResponse::class.java)
    }
}
