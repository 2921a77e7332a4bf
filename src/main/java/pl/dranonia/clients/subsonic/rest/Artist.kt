/*
 * Gson reads these artist properties from @-prefixed keys, and the ratings default to zero.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class Artist {
    @SerializedName("@id")
    var id = ""

    @SerializedName("@name")
    var name = ""

    @SerializedName("@starred")
    var starred = ""

    @SerializedName("@userRating")
    var userRating = 0

    /**
     * Float, so an average keeps its fraction, unlike the Int userRating.
     */
    @SerializedName("@averageRating")
    var averageRating = 0f
}
