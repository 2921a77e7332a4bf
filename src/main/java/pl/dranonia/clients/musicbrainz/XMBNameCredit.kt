/*
 * One credited artist plus its join phrase, read from "@joinphrase".
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBNameCredit {

    var artist: XMBArtist? = null

    @SerializedName("@joinphrase")
    var joinphrase: String = ""

    override fun toString(): String {

        // Prints an empty string when no artist was parsed; the join phrase is never printed.
        return artist?.toString() ?: ""

    }

}
