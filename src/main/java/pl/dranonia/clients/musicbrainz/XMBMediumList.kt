/*
 * Holds a single medium and the track count kept as a raw string.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBMediumList {

    var medium: XMBMedium? = null

    @SerializedName("track-count")
    var trackCount: String = ""

    override fun toString(): String {
        // A null medium prints as "null", e.g. "Tracks:12null".
        return "Tracks:" + trackCount + medium.toString()
    }

}
