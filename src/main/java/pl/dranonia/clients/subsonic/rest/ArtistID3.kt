/*
 * Gson maps these artist fields from @-prefixed keys, and they default to empty or zero.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

/**
 * Open so ArtistWithAlbumsID3 can add its album list.
 */
open class ArtistID3 {
    @SerializedName("@id")
    var id = ""

    @SerializedName("@name")
    var name = ""

    @SerializedName("@coverArt")
    var coverArt = ""

    @SerializedName("@starred")
    var starred = ""

    @SerializedName("@albumCount")
    var albumCount = 0
}
