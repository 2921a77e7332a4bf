/*
 * A mix as gson reads it from 8tracks JSON. SerializedName maps the snake_case keys, and absent
 * fields keep their defaults of 0, "" or null.
 */
package pl.dranonia.clients.eighttracks

import com.google.gson.annotations.SerializedName

/**
 * 8tracks mix object
 */
class EightTrackMix {
    var id: Int = 0
    var name: String = ""
    var description: String = ""
    @SerializedName("plays_count") var playsCount: Int = 0
    @SerializedName("likes_count") var likesCount: Int = 0
    @SerializedName("tag_list_cache") var tagListCache: String = ""
    var user: EightTrackUserNew? = null
    @SerializedName("cover_urls") var coverUrls: EightTracksImageUrls? = null
}
