/*
 * Describes one video conversion read from "@" keys; numbers default to 0 and id to empty.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class VideoConversion {
    @SerializedName("@audioTrackId")
    var audioTrackId:Int=0

    @SerializedName("@bitRate")
    var bitRate:Int=0

    @SerializedName("@id")
    var id:String=""
}
