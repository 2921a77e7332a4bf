package pl.dranonia.clients.eighttracks

import com.google.gson.annotations.SerializedName

/**
 * class used for handling tags
 */
class EightTracksTag {
    /**
     * Held as a String, so callers must parse it before comparing counts.
     */
    @SerializedName("cool_taggings_count") var coolTaggingsCount: String = ""
    var name: String = ""
}
