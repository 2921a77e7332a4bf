/*
 * Wraps a GracenoteResponseList under the RESPONSES key for deserialization.
 */
package pl.dranonia.clients.gracenote

import com.google.gson.annotations.SerializedName

class GracenoteResponses {
    @SerializedName("RESPONSES")
    var response: GracenoteResponseList? = null
}
