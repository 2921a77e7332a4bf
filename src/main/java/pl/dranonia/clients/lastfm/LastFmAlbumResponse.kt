/*
 * Outer wrapper holding a LastfmAlbum in album, null by default.
 */
package pl.dranonia.clients.lastfm

class LastFmAlbumResponse {
    var album: LastfmAlbum? = null
}
