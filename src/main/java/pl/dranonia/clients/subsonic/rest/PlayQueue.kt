/*
 * Play queue state read by Gson: "@" keys give its details, and the plain entry key gives its
 * Child list, null when absent.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class PlayQueue
{
    @SerializedName("@changed") var changed: String = ""
    @SerializedName("@changedBy") var changedBy: String = ""
    @SerializedName("@current") var current: Int = 0
    @SerializedName("@position") var position: Long = 0
    @SerializedName("@username") var username: String = ""
    var entry: List<Child>? = null
}
