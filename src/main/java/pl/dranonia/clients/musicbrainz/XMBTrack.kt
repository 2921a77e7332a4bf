/*
 * Holds one track's number, title, length and optional recording as mapped by Gson, with "@id"
 * read into id.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

public class XMBTrack {
    var number = ""
    var title = ""
    var length = 0
    var recording: XMBRecording? = null
    @SerializedName("@id")
    var id = ""

    override fun toString(): String {
        return number + ". " + title + " " + length
    }
}
