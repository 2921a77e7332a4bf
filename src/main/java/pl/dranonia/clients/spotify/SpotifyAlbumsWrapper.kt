/*
 * Nests an album reply wrapper under albums, null by default and read-only from outside.
 */
package pl.dranonia.clients.spotify

class SpotifyAlbumsWrapper {
    var albums : SpotifyReplyWrapper<SpotifyAlbum>? = null
        private set
}
