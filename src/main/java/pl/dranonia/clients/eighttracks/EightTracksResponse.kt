/*
 * Shared Gson target for JSON responses. Each payload fills only the properties it carries, and
 * the rest keep their defaults of null, false, 0 or empty.
 */
package pl.dranonia.clients.eighttracks

import com.google.gson.annotations.SerializedName

/**
 * general object for all responses that have restful json
 */

class EightTracksResponse {

    @SerializedName("current_user") var currentUser: EightTrackUserNew? = null
    @SerializedName("logged_in") var loggedIn: Boolean = false
    var mix: EightTrackMix? = null
    @SerializedName("mix_set") var mixSet: EightTrackMixSet? = null
    var mixes: List<EightTrackMix>? = null
    @SerializedName("next_mix") var nextMix: EightTrackMix? = null
    /**
     * Stays 0 when the response has no next_page key, as does page below.
     */
    @SerializedName("next_page") var nextPage: Int = 0
    var page: Int = 0
    var set: EightTracksSet? = null
    /**
     * Needs no SerializedName, because the property name already matches the tag_cloud key.
     */
    var tag_cloud: List<EightTracksTag>? = null
    var tags: List<EightTracksTag>? = null
    var user: EightTrackUserNew? = null
    var type: String = ""
    var status: String = ""
    @SerializedName("user_token") var userToken: String = ""
    var errors: String = ""
    var notices: String = ""
    @SerializedName("api_version") var apiVersion: String = ""
    /**
     * Each token stays an empty string when the response lacks its key, so callers should check
     * before using it.
     */
    @SerializedName("play_token") var playToken: String = ""
    @SerializedName("auth_token") var authToken: String = ""
}
