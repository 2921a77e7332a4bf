/*
 * Gson model of one chat message; each field is read from an "@"-prefixed JSON key and keeps its
 * initial value when that key is absent.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class ChatMessage {
    @SerializedName("@message")
    var message: String = ""

    @SerializedName("@username")
    var username: String = ""

    @SerializedName("@time")
    var time: Long = 0
}
