/*
 * The release group of a release, with its id, type and primary type kept internal to the module.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBReleaseGroup {

    @SerializedName("@id")
    internal var id : String = ""

    @SerializedName("@type")
    internal var type : String = ""

    @SerializedName("primary-type")
    internal var primaryType : String = ""

    override fun toString(): String {
        return "$type $primaryType"
    }

}
