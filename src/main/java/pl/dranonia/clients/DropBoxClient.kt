package pl.dranonia.clients

import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.android.Auth
import com.dropbox.core.v2.DbxClientV2
import pl.dranonia.utility.preference.Preference
import pl.dranonia.xenoamp.XenoAmp

object DropBoxClient {

    val DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY"

    var accToken by Preference("dbxAccToken2", "")

    /**
     * The token is read once, on first access. A later change to accToken does not reach this
     * client.
     */
    val dbc: DbxClientV2 by lazy {
        val config = DbxRequestConfig.newBuilder("XenoAmp").build()
        DbxClientV2(config, obtainAccToken())
    }

    /**
     * Authentication starts only when no token is stored. Otherwise the stored token is returned
     * unchanged.
     */
    fun obtainAccToken(): String {
        if (accToken.isEmpty()){
            Auth.startOAuth2Authentication(XenoAmp.context,DROPBOX_APP_KEY)
            accToken = Auth.getOAuth2Token()
        }
        return accToken
    }

    fun isBound(): Boolean = accToken.isNotEmpty()

}
