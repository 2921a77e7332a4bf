/*
 * Holds one playlist record whose snake_case fields mirror Spotify Web API keys; every field is
 * read-only and starts empty, false or null.
 */
package pl.dranonia.clients.spotify

class SpotifyPlaylist {
    val collaborative: Boolean = false
    val description: String = ""
    val external_urls: SpotifyUrls? = null
    val href: String = ""
    val id: String = ""
    val images: List<SpotifyImage>? = null
    val name: String = ""
    val owner: SpotifyUser? = null
    val snapshot_id: String = ""
    /**
     * Entries come as a paged envelope of playlist items, not bare tracks.
     */
    val tracks: SpotifyTracksWrapper2? = null
    val type: String = ""
    val uri: String = ""
}
