/*
 * Holds a track list's "@count", "@offset" and tracks as mapped by Gson; toString prints only the
 * tracks.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBTrackList {
    @SerializedName("@count")
    var count=0
    @SerializedName("@offset")
    var offset =""
    var track: List<XMBTrack>? = null

    override fun toString(): String {
        return track.toString()
    }
}
