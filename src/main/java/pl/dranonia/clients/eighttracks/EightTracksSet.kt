/*
 * Gson-mapped playback state for a mix: flags for beginning and end, whether skipping is allowed,
 * and one track.
 */
package pl.dranonia.clients.eighttracks

import com.google.gson.annotations.SerializedName

/**
 * Set of tracks in one mix
 */
class EightTracksSet {
    @SerializedName("at_beginning")
    var atBeginning: Boolean = false
    @SerializedName("at_end")
    var atEnd: Boolean = false
    @SerializedName("skip_allowed")
    var skipAllowed: Boolean = false
    /**
     * Stays null unless the JSON carries a track object.
     */
    var track: EightTracksTrack? = null

}
