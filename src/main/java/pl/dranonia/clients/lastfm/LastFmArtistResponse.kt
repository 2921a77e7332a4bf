/*
 * Outer wrapper holding a LastfmArtist in artist, null by default.
 */
package pl.dranonia.clients.lastfm

class LastFmArtistResponse {
    var artist : LastfmArtist? = null
}
