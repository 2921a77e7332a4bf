/*
 * One saved login entry whose fields Gson maps to and from keys that begin with "@".
 */
package pl.dranonia.xenoamp.model

import com.google.gson.annotations.SerializedName

class XenoCredential {
    @SerializedName("@Sync")
    internal var sync = false
    @SerializedName("@Url")
    internal var url = ""
    @SerializedName("@User")
    internal var user = ""
    @SerializedName("@Pass")
    internal var pass = ""
}
