/*
 * Gson-mapped 8tracks user record. SerializedName maps snake_case JSON keys onto camelCase
 * properties, and the unannotated properties use their own names as keys.
 */
package pl.dranonia.clients.eighttracks

import com.google.gson.annotations.SerializedName

/**
 * 8tracks user object
 */
class EightTrackUserNew {
    /**
     * Nested set of image URLs; EightTracksImageUrls.getBest picks a single URL from it.
     */
    @SerializedName("avatar_urls") var avatarUrls: EightTracksImageUrls? = null
    @SerializedName("followed_by_current_user") var followedByCurrentUser: Boolean = false
    @SerializedName("follows_count") var followsCount: Int = 0
    var subscribed: Boolean = false
    var id: String = ""
    var login: String = ""
    @SerializedName("next_mix_prefs") var nextMixPrefs: String = ""
    var slug: String = ""
    @SerializedName("bio_html") var bioHtml: String = ""
    var location: String = ""
    var path: String = ""
    /**
     * This and the following safe-browse and admin values are kept as raw strings and are not
     * parsed into booleans.
     */
    @SerializedName("web_safe_browse") var webSafeBrowse: String = ""
    @SerializedName("mobile_safe_browse") var mobileSafeBrowse: String = ""
    var email: String = ""
    var bio: String = ""
    var admin: String = ""
}
