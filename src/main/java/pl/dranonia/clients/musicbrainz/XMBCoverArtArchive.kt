/*
 * Flags telling which cover images exist for a release; count stays a raw string.
 */
package pl.dranonia.clients.musicbrainz

class XMBCoverArtArchive {
    var artwork: Boolean = false
    var back: Boolean = false
    var darkened: Boolean = false
    var front: Boolean = false
    var count: String = ""

    override fun toString(): String {
        // Leaves out darkened and count.
        return "Present:${artwork},  front:${front}, back:${back}"
    }
}
