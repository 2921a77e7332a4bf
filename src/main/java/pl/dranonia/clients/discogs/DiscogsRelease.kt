/*
 * Holds the fields of a Discogs release. Fields that hold lists are nullable arrays that start as
 * null, and text fields start as empty strings. It matches DiscogsReleaseResponse, but keeps
 * status as a string and adds companies and series.
 */
package pl.dranonia.clients.discogs

class DiscogsRelease {

    var status = ""
    var genres: Array<String>? = null
    var released_formatted = ""
    var images: Array<DiscogsImage>? = null
    var series : Array<String>? = null
    var released = ""
    var master_url = ""
    var labels: Array<DiscogsLabel>? = null
    var year = ""
    var id = ""
    var artists: Array<DiscogsArtist>? = null
    var thumb = ""
    var title = ""
    var country = ""
    var notes = ""
    var uri = ""
    var extraartists: Array<DiscogsArtist>? = null
    var tracklist: Array<DiscogsRecording>? = null
    var resource_url = ""
    var companies : Array<DiscogsCompany>? = null
    var formats : Array<DiscogsFormat>? = null
    var master_id = ""
    var data_quality = ""
    var styles : Array<String>? = null
    var identifiers : Array<DiscogsIdentifier>? = null
}
