/*
 * A Discogs master: strings default to empty but arrays to null, so check styles, genres, artists,
 * images and tracklist before use.
 */
package pl.dranonia.clients.discogs

class DiscogsMaster {
    var styles: Array<String>? = null
    var genres: Array<String>? = null
    var title = ""
    var main_release = ""
    var main_release_url = ""
    var uri = ""
    var artists: Array<DiscogsArtist>? = null
    var versions_url = ""
    var year = ""
    var images: Array<DiscogsImage>? = null
    var resource_url = ""
    var tracklist: Array<DiscogsRecording>? = null
}
