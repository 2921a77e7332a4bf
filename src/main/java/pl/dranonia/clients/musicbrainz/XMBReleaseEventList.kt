/*
 * Wraps a single release event, not a list, under "release-event".
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBReleaseEventList {

    @SerializedName("release-event")
    var releaseEvent : XMBReleaseEvent? = null

    override fun toString(): String {
        // Prints "null" when no event was parsed.
        return releaseEvent.toString()
    }
}
