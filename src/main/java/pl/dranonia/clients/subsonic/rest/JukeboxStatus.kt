/*
 * Gson model of jukebox state. The class is open so that JukeboxPlaylist inherits these fields.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

open class JukeboxStatus {
    @SerializedName("@currentIndex")
    var currentIndex: Int = 0

    @SerializedName("@playing")
    var playing: Boolean = false

    /**
     * Gain is a Float, unlike the Int fields currentIndex and position.
     */
    @SerializedName("@gain")
    var gain: Float = 0f

    @SerializedName("@position")
    var position: Int = 0
}
