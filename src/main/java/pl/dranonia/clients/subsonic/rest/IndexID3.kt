/*
 * Gson model of a named index group that holds ArtistID3 entries instead.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class IndexID3 {
    @SerializedName("@name")
    var name: String = ""

    var artist: List<ArtistID3>? = null
}
