/*
 * Gson fills these album properties from keys prefixed with @, and any missing key keeps the empty
 * or zero default.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

/**
 * Open so AlbumWithSongsID3 can extend it.
 */
open class AlbumID3 {
    @SerializedName("@id")
    var id = ""

    @SerializedName("@name")
    var name = ""

    @SerializedName("@artist")
    var artist = ""

    @SerializedName("@artistId")
    var artistId = ""

    @SerializedName("@coverArt")
    var coverArt = ""

    @SerializedName("@starred")
    var starred = ""

    @SerializedName("@songCount")
    var songCount = 0

    @SerializedName("@duration")
    var duration = 0

    /**
     * Long here, while song count, duration and year are Int.
     */
    @SerializedName("@playCount")
    var playCount: Long = 0

    @SerializedName("@created")
    var created = ""

    @SerializedName("@year")
    var year = 0

    @SerializedName("@genre")
    var genre = ""

}
