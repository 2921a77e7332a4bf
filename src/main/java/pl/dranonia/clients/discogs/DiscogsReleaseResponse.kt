/*
 * Holds the type that getRelease parses each release into and that AlbumMetadata is built from.
 * Status is a boolean that defaults to false. Arrays start as null and strings as empty, so
 * readers must check arrays for null.
 */
package pl.dranonia.clients.discogs

class DiscogsReleaseResponse {

    var status = false
    var artists: Array<DiscogsArtist>? = null
    var genres: Array<String>? = null
    var images: Array<DiscogsImage>? = null
    var labels: Array<DiscogsLabel>? = null
    var styles: Array<String>? = null
    var formats: Array<DiscogsFormat>? = null
    var identifiers: Array<DiscogsIdentifier>? = null
    var tracklist: Array<DiscogsRecording>? = null
    var released_formatted = ""
    var released = ""
    var master_url = ""
    var year = ""
    var id = ""
    var thumb = ""
    var title = ""
    var country = ""
    var notes = ""
    var uri = ""
    var resource_url = ""
    var master_id = ""
    var data_quality = ""
}
