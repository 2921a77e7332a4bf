/*
 * Gson model for a MusicBrainz release in JSON. SerializedName maps the "@"-prefixed and
 * hyphenated keys onto camel-case fields, and the rest are plain strings that default to empty.
 */
package pl.dranonia.clients.musicbrainz

import com.google.gson.annotations.SerializedName

class JsonMBResponse {
    var id = ""
    @SerializedName("@cover-art-archive")
    var coverArtArchive: XMBCoverArtArchive? = null

    var quality = ""

    @SerializedName("@release-events")
    var releaseEvents: List<XMBReleaseEvent>? = null
    @SerializedName("release-group")
    var releaseGroup: XMBReleaseGroup? = null
    var country = ""
    var title = ""
    var disambiguation = ""
    var date = ""
    var status = ""
}
