/*
 * Event list plus a LastfmAttribute read from the @attr key.
 */
package pl.dranonia.clients.lastfm

import com.google.gson.annotations.SerializedName

class LastfmEvents {
    var event: MutableList<LastfmEvent>? = null
    @SerializedName("@attr")
    var attr: LastfmAttribute? = null
}
