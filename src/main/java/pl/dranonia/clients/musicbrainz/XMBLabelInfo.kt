/*
 * Pairs a label, which may be null, with its catalog number.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBLabelInfo {

    var label: XMBLabel? = null

    @SerializedName("catalog-number")
    var catalogNumber = ""

}
