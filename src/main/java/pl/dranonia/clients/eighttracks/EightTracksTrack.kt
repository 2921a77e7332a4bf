package pl.dranonia.clients.eighttracks

import com.google.gson.annotations.SerializedName

/**
 * One track of a mix; url is the address of its audio file, duration is in seconds.
 */
class EightTracksTrack {
    var id: String? = null
    var url: String = ""
    var name: String = ""
    var performer: String = ""
    @SerializedName("release_name") var releaseName: String = ""
    var year: Int = 0
    var duration: Int = 0
    @SerializedName("faved_by_current_user") var favourite: Boolean = false
}
