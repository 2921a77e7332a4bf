/*
 * Caption id and name, which Gson maps from @-prefixed keys and which are empty by default.
 */
package pl.dranonia.clients.subsonic.rest

import com.google.gson.annotations.SerializedName

class Captions {
    @SerializedName("@id")
    var id = ""

    @SerializedName("@name")
    var name = ""
}
