/*
 * Gson model for a Last.fm venue with its location, contact fields and images.
 */
package pl.dranonia.clients.lastfm

class LastfmVenue {
    var id = ""
    var name = ""
    var location: LastfmLocation? = null
    var url = ""
    var website = ""
    var phonenumber = ""
    var image: List<LastfmImage>? = null
}
