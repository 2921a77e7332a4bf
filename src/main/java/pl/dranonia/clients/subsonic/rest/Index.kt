/*
 * Gson model of one named index group that holds a list of Artist.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class Index {
    @SerializedName("@name")
    var name: String = ""

    var artist: List<Artist>? = null
}
