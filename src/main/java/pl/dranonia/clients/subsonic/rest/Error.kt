/*
 * Gson model of an error, holding a numeric code and its message.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class Error {
    @SerializedName("@code")
    var code: Int = 0

    @SerializedName("@message")
    var message: String = ""
}
