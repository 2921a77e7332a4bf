package pl.dranonia.clients

import com.dropbox.core.DbxException
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.android.Auth
import com.dropbox.core.v2.DbxClientV2
import pl.dranonia.utility.preference.Preference
import pl.dranonia.xenoamp.XenoAmp

object DropBoxClient {

    val DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY"

    var accToken by Preference("dbxAccToken2", "")

    /**
     * A client with the token stored at the moment, so a token taken after sign-in reaches it.
     * With none stored the sign-in starts and the call fails here, without going out.
     */
    val dbc: DbxClientV2 get() {
        val config = DbxRequestConfig.newBuilder("XenoAmp").build()
        return DbxClientV2(config, obtainAccToken().ifEmpty { throw DbxException("No Dropbox token, sign-in started") })
    }

    /**
     * Authentication starts only when no token is stored. Otherwise the stored token is returned
     * unchanged. The token comes later, see takeAccToken.
     */
    fun obtainAccToken(): String {
        if (accToken.isEmpty()){
            Auth.startOAuth2Authentication(XenoAmp.context,DROPBOX_APP_KEY)
        }
        return accToken
    }

    /**
     * On the way back from the sign-in screen: stores the token it gave; false when it gave none.
     */
    fun takeAccToken(): Boolean {
        accToken = Auth.getOAuth2Token() ?: return false
        return true
    }

    fun isBound(): Boolean = accToken.isNotEmpty()

}
