/*
 * One medium of a release: its format, its position and a track list that may be null.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBMedium {
    @SerializedName("track-list")
    var trackList: XMBTrackList? = null
    var position: String = ""
    var format: String = ""

    override fun toString(): String {
        // No space precedes the track list, so a missing one gives e.g. "CD 1null".
        return "$format $position$trackList"
    }
}
