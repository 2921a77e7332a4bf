package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class XMBNameCreditList {
    /**
     * The key carries a leading "@", which Gson matches literally.
     */
    @SerializedName("@name-credit")
    var nameCredit: List<XMBNameCredit>? = null
}
