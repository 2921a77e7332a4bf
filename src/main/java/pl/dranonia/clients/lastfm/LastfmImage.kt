/*
 * An image size label and its value, read from the #text key.
 */
package pl.dranonia.clients.lastfm

import com.google.gson.annotations.SerializedName

class LastfmImage {
    var size = ""
    @SerializedName("#text")
    var text = ""
}
