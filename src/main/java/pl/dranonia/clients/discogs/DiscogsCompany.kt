/*
 * One company credit in Discogs data; toString returns only name, for display.
 */
package pl.dranonia.clients.discogs

class DiscogsCompany {
    var name = ""
    var entity_type = ""
    var catno = ""
    var resource_url = ""
    var id = ""
    var entity_type_name = ""

    override fun toString(): String {
        return name
    }
}
