/*
 * Holds tracks as a plain list rather than a reply wrapper; null by default.
 */
package pl.dranonia.clients.spotify

class SpotifyArtistTopWrapper {
    var tracks : List<SpotifyTrack>? = null
        private set
}
