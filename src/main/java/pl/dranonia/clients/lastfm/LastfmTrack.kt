/*
 * Gson model for a Last.fm track: artist, duration, name, MBID and URL.
 */
package pl.dranonia.clients.lastfm

class LastfmTrack {
    var artist: LastfmArtist? = null
    var duration: Int = 0
    var name = ""
    var mbid = ""
    var url = ""
}
