/*
 * Podcast channel read by Gson: "@" keys fill its details, which default to empty strings, and the
 * plain episode key fills its episodes, null when absent.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class PodcastChannel
{
    @SerializedName("@id") var id: String = ""
    @SerializedName("@url") var url: String = ""
    @SerializedName("@title") var title: String = ""
    @SerializedName("@description") var description: String = ""
    @SerializedName("@coverArt") var coverArt: String = ""
    @SerializedName("@originalImageUrl") var originalImageUrl: String = ""
    @SerializedName("@status") var status: String = ""
    @SerializedName("@errorMessage") var errorMessage: String = ""

    var episode: List<PodcastEpisode>? = null
}
