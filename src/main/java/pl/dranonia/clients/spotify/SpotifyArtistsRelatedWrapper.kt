/*
 * Holds artists as a plain list, unlike SpotifyArtistsWrapper, which wraps them; null by default.
 */
package pl.dranonia.clients.spotify

class SpotifyArtistsRelatedWrapper {
    var artists : List<SpotifyArtist>? = null
        private set
}
