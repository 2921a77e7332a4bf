/*
 * Read-only user record holding identifiers and a Spotify link.
 */
package pl.dranonia.clients.spotify

class SpotifyUser {
    val external_urls: SpotifyUrls? = null
    val href: String = ""
    val id: String = ""
    val type: String = ""
    val uri: String = ""
}
