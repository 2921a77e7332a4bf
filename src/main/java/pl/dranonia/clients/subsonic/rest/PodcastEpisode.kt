/*
 * Extends Child with podcast fields read by Gson from "@" keys; publishDate stays a raw string,
 * and absent keys leave empty strings.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class PodcastEpisode : Child()
{
    @SerializedName("@streamId") var streamId: String = ""
    @SerializedName("@channelId") var channelId: String = ""
    @SerializedName("@description") var description: String = ""
    @SerializedName("@status") var status: String = ""
    @SerializedName("@publishDate") var publishDate: String = ""
}
