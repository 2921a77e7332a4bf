/*
 * Gson model of a music folder. Its id is an Int, unlike the String ids in the other models.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class MusicFolder {
    @SerializedName("@id")
    var id: Int = 0

    @SerializedName("@name")
    var name: String = ""
}
