/*
 * A record label's id and names, filled by Gson; missing keys stay empty strings.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBLabel {

    @SerializedName("@id")
    var id = ""
    var name = ""

    @SerializedName("sort-name")
    var sortName = ""
    var disambiguation = ""

}
