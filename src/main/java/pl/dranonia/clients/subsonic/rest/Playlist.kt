/*
 * Playlist details read by Gson from "@" keys; the class is open so PlaylistWithSongs can inherit
 * these fields and add songs.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

open class Playlist
{
    @SerializedName("@id") var id: String = ""
    @SerializedName("@name") var name: String = ""
    @SerializedName("@comment") var comment: String = ""
    @SerializedName("@owner") var owner: String = ""
    // A missing "@public" leaves this false, because Gson keeps initializers when a no-arg
    // constructor exists.
    @SerializedName("@public") var public: Boolean = false
    @SerializedName("@songCount") var songCount: Int = 0
    @SerializedName("@duration") var duration: Int = 0
    @SerializedName("@created") var created: String = ""
    @SerializedName("@changed") var changed: String = ""
    @SerializedName("@coverArt") var coverArt: String = ""

    // Without @SerializedName, Gson matches the plain "allowedUser" key; it is null when absent
    // and visible only to subclasses.
    protected var allowedUser: List<String>? = null
}
