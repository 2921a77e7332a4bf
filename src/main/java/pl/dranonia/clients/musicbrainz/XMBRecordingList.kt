/*
 * A page of recording hits, with the count and offset attributes parsed as ints.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBRecordingList {

    var recording : List<XMBRecording>? = null

    @SerializedName("@count")
    internal var count : Int = 0

    @SerializedName("@offset")
    internal var offset : Int = 0

    override fun toString(): String {
        // Prints "null" when no recording key was parsed.
        return recording.toString()
    }
}
