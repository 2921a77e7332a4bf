/*
 * Gson model of a genre and its song and album counts.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class Genre {
    @SerializedName("@songCount")
    var songCount: Int = 0

    @SerializedName("@albumCount")
    var albumCount: Int = 0

    /**
     * Read from a plain "content" key, unlike the "@"-prefixed counts.
     */
    var content: String = ""
}
