/*
 * Adds player and user details to Child, read by Gson from "@" keys; absent keys keep zero or
 * empty defaults.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class NowPlayingEntry : Child()
{
    @SerializedName("@minutesAgo") var minutesAgo: Int = 0
    @SerializedName("@playerId") var playerId: Int = 0
    @SerializedName("@username") var username: String = ""
    @SerializedName("@playerName") var playerName: String = ""
}
