/*
 * Holds one label-info entry, not a list, under the "label-info" key.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBLabelInfoList {

    @SerializedName("label-info")
    var labelInfo: XMBLabelInfo? = null

}
