/*
 * Gson model of a licence. Validity is a Boolean, and both expiry values are kept as raw strings.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class License {
    @SerializedName("@valid")
    var valid: Boolean = false

    @SerializedName("@email")
    var email: String = ""

    @SerializedName("@licenseExpires")
    var licenseExpires: String = ""

    @SerializedName("@trialExpires")
    var trialExpires: String = ""
}
