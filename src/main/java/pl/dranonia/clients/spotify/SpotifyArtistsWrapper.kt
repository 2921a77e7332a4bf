/*
 * Nests an artist reply wrapper under artists, null by default and read-only from outside.
 */
package pl.dranonia.clients.spotify

class SpotifyArtistsWrapper {
    var artists : SpotifyReplyWrapper<SpotifyArtist>? = null
        private set
}
