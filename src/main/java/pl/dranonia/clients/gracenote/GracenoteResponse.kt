/*
 * Maps one RESPONSE: its STATUS, which getUserID compares with OK, the registered USER, RANGE and
 * ALBUM.
 */
package pl.dranonia.clients.gracenote

import com.google.gson.annotations.SerializedName

class GracenoteResponse {
    @SerializedName("USER")
    var user = ""
    @SerializedName("@STATUS")
    var status = ""
    @SerializedName("RANGE")
    var range: GracenoteRange? = null
    @SerializedName("ALBUM")
    var album: GracenoteAlbum? = null
}
