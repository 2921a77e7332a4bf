/*
 * Wraps a page of artist search results, with the reported count and offset beside the list.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBArtistList {

    @SerializedName("artist")
    internal var artist : List<XMBArtist>? = null

    @SerializedName("@count")
    internal var count : Int = 0

    @SerializedName("@offset")
    internal var offset : Int = 0

    override fun toString(): String {
        // Prints "null" when no artist key was parsed, since the list stays null.
        return artist.toString()
    }
}
