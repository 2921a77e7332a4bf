/*
 * The artist credits of a recording or release; null when the key is absent.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBNameCreditList {
    @SerializedName("name-credit")
    var nameCredit: List<XMBNameCredit>? = null
}
