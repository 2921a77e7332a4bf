/*
 * Gson model for an events block with "@attr" attributes and a single event.
 */
package pl.dranonia.clients.lastfm

import com.google.gson.annotations.SerializedName

class LastfmSingleEvents {
    @SerializedName("@attr")
    var attr: LastfmAttribute? = null
    var event: LastfmEvent? = null
}
