/*
 * One recording hit with its title, length, score, artist credits and release list, each nested
 * part null when absent.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBRecording {

    @SerializedName("artist-credit")
    var artistCreditList: XMBNameCreditList? = null

    var length: Int = 0

    @SerializedName("release-list")
    var releaseList: XMBReleaseList? = null

    @SerializedName("@extension:score")
    var score: Int = 0

    @SerializedName("@id")
    var id: String = ""

    var title: String = ""

    override fun toString(): String {

        // Nested parts print through their own toString, or as "null" when absent.
        return "$title len:$length $artistCreditList $releaseList"
    }
}
