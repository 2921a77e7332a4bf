/*
 * Gson model of lyrics. The artist and title come from "@" keys, while the text comes from
 * "content".
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class Lyrics {
    var content: String = ""

    @SerializedName("@artist")
    var artist: String = ""

    @SerializedName("@title")
    var title: String = ""
}
