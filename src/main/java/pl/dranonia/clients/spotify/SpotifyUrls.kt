/*
 * Holds a single Spotify link, empty until filled.
 */
package pl.dranonia.clients.spotify

class SpotifyUrls {
    val spotify: String = ""
}
