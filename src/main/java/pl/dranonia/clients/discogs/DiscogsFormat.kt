/*
 * One Discogs format with qty and descriptions; toString returns only name.
 */
package pl.dranonia.clients.discogs

class DiscogsFormat {
    var qty = 0
    var descriptions = arrayOf<String>()
    var name = ""

    override fun toString(): String {
        return name
    }
}
