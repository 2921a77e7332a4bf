/*
 * Holds one release event's date, which is printed as it is.
 */
package pl.dranonia.clients.musicbrainz

class XMBReleaseEvent {

    var date = ""

    override fun toString(): String {
        return date
    }
}
