/*
 * Holds the RESPONSE entries; getUserID reads only the first one.
 */
package pl.dranonia.clients.gracenote

import com.google.gson.annotations.SerializedName

class GracenoteResponseList {
    @SerializedName("RESPONSE")
    var responses: MutableList<GracenoteResponse>? = null
}
