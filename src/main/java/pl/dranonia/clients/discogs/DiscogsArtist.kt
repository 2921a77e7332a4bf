/*
 * One artist credit in Discogs data; toString returns only name, so lists show names.
 */
package pl.dranonia.clients.discogs

class DiscogsArtist{
    var join = ""
    var name = ""
    var anv = ""
    var tracks = ""
    var role = ""
    var resource_url = ""
    var id = ""

    override fun toString(): String {
        return name
    }
}
