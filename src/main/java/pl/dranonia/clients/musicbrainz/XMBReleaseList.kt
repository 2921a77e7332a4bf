/*
 * A page of releases; count is public while offset stays module-internal.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBReleaseList {

    @SerializedName("@count")
    var count : Int = 0

    @SerializedName("@offset")
    internal var offset : Int = 0

    var release: List<XMBRelease>? = null
}
