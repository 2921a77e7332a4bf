/*
 * Audio track id, name and language code, which Gson reads from @-prefixed keys.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class AudioTrack {
    @SerializedName("@id")
    var id = ""

    @SerializedName("@name")
    var name = ""

    @SerializedName("@languageCode")
    var languageCode = ""
}
