/*
 * One Discogs label credit with catno; toString returns only name.
 */
package pl.dranonia.clients.discogs

class DiscogsLabel {
    var id = ""
    var resource_url = ""
    var catno = ""
    var name = ""
    var entity_type = ""

    override fun toString(): String {
        return name
    }
}
