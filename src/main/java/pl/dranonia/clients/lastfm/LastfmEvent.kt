/*
 * One event: artists, venue, images and counts; strings default empty, numbers zero, cancelled
 * false, nested objects null.
 */
package pl.dranonia.clients.lastfm

class LastfmEvent {
    var artists: LastfmEventArtists? = null
    var title = ""
    var id = ""
    var url = ""
    var webstie = ""
    var startDate = ""
    var description = ""
    var venue: LastfmVenue? = null
    var image: MutableList<LastfmImage>? = null
    var tickets = ""
    var cancelled = false
    var reviews = 0
    var attendance = 0
}
