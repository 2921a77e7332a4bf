/*
 * Read-only track record whose snake_case fields mirror Spotify Web API track keys.
 */
package pl.dranonia.clients.spotify

class SpotifyTrack {
    /**
     * Only reassignable field, so the album can be replaced after construction.
     */
    var album: SpotifyAlbum? = null
    val artists: List<SpotifyArtist>? = null
    val available_markets: List<String>? = null
    val disc_number: Int = 0
    /**
     * Milliseconds, so 180000 means a three-minute track.
     */
    val duration_ms: Int = 0
    val explicit: Boolean = false
    val external_urls: SpotifyUrls? = null
    val href: String = ""
    val id: String = ""
    val name: String = ""
    val preview_url: String = ""
    val track_number: Int = 0
    val type: String = ""
    val uri: String = ""
}
