/*
 * Holds one artist parsed by Gson, with "@"-prefixed keys mapped to plain fields.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBArtist {

    @SerializedName("@id")
    var id = ""
    @SerializedName("@extension:score")
    var score = ""
    var name = ""

    @SerializedName("sort-name")
    var sortName = ""
    var disambiguation = ""

    override fun toString(): String {
        // With an empty disambiguation this prints "Name / Sort()", parentheses kept.
        return "$name / $sortName($disambiguation)"
    }
}
