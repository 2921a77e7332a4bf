/*
 * Gson model of one internet radio station. Its name and both URLs are stored as plain strings and
 * are not validated here.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class InternetRadioStation {
    @SerializedName("@id")
    var id: String = ""

    @SerializedName("@name")
    var name: String = ""

    @SerializedName("@streamUrl")
    var streamUrl: String = ""

    @SerializedName("@homePageUrl")
    var homePageUrl: String = ""
}
