/*
 * Holds one tracklist entry: position, title, duration and credited artists.
 */
package pl.dranonia.clients.discogs

class DiscogsRecording {
    var artists: Array<DiscogsArtist>? = null
    var extraartists : Array<DiscogsArtist>? = null
    var duration = ""
    var position = ""
    var title = ""
}
