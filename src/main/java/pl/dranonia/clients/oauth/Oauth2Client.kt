/*
 * Runs an OAuth2 authorization-code flow for one named service, keeping the refresh token, access
 * token and expiry in preferences keyed by servName. Callers ask obtainAuthCode for the access
 * token. If that token is missing or expired, the client refreshes it with the stored refresh
 * token or posts an EventOAuth carrying the authorization page URL. authFromCallback takes the
 * redirect URL, pulls out the code and exchanges it for tokens. On success, obtainNewToken
 * registers the service root and posts a successful EventOAuth.
 */
package pl.dranonia.clients.oauth

import android.util.Base64
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import java.net.URI
import pl.dranonia.io.XenoFile
import pl.dranonia.net.Rest
import pl.dranonia.net.buildUrl
import pl.dranonia.net.toFormUrlencodedString
import pl.dranonia.utility.Deserialize
import pl.dranonia.utility.preference.Preference
import pl.dranonia.utility.preference.preferences
import pl.dranonia.utility.preference.preferencesEditor
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.event.EventOAuth

class Oauth2Client(val servName : String,
                   val callback : String, val clientId : String, val clientSecret : String, val scope: String,
                   val authPageEndpoint : URI, val refreshEndpoint : URI,
                   val rc : Int, val xenoServiceRoot : String, val color : Int) {

    var refreshToken : String by Preference(servName+"Auth2RefreshToken", "")
    var authCode : String by Preference(servName+"OAuth2Code", "")
    // Stored as an absolute timestamp in ms; the setter takes the lifetime in seconds
    var expiration : Long
        get() {
                var expiration = 0L
                XenoAmp.context.preferences { expiration = it.getLong(servName+"Auth2Expiration", 0) }
                return expiration
            }
        set(value) { XenoAmp.context.preferencesEditor(servName+"Auth2Expiration" to (System.currentTimeMillis()+(value*1000)-100)) }


    fun reset() {
        refreshToken = ""
        authCode = ""
    }
    fun isAuthorized(): Boolean {
        // Needs both an unexpired timestamp and a non-blank authCode; reset leaves the expiration
        // alone, so a blank authCode by itself ends authorization.
        return (System.currentTimeMillis() < expiration) && !(authCode.isBlank())
    }

    fun authFromCallback(value : String) {
        if (value.contains(callback)) {
            // Captures the code query parameter that follows the callback prefix, stopping at & or
            // #; when nothing matches, an empty string is stored and still exchanged.
            authCode = Regex(callback + "[/]?.*[\\?&]code=([^#&]+).*").matchEntire(value)?.groups?.get(1)?.value ?: ""
            obtainNewToken()
        }
    }

    fun obtainAuthCode(): String {
        if (!isAuthorized()) {
            if (refreshToken.length == 0) {
                EventBus.getDefault().post(EventOAuth(false, getAuthorizationPageUrl(), servName, rc, color))
                return ""
            }
            // The refresh runs synchronously, so the recheck below sees the new expiration and
            // authCode.
            obtainNewToken(true)
            if (!isAuthorized()) {
                EventBus.getDefault().post(EventOAuth(false, getAuthorizationPageUrl(), servName, rc, color))
                return ""
            }
            return authCode
        } else { return authCode }
    }
    fun getAuthorizationPageUrl() = buildUrl (protocol = authPageEndpoint.scheme, host=authPageEndpoint.host, path=authPageEndpoint.path,
            query= hashMapOf("client_id" to clientId, "response_type" to "code", "redirect_uri" to callback, "scope" to scope)).toString()

    private fun obtainNewToken(refresh : Boolean = false) {
        try {
            // Client credentials go in an HTTP Basic header; NO_WRAP keeps the Base64 free of line
            // breaks.
            val basicAuthHeaderAsBytes = Base64.encode(("$clientId:$clientSecret").toByteArray(), Base64.NO_WRAP)
            val basicAuthHeader = "Basic " + String(basicAuthHeaderAsBytes)
            val params  = HashMap<String, String>()

            if (refresh) {
                params["refresh_token"] = refreshToken
                params["grant_type"] = "refresh_token"
            }
            else {
                params["code"] = authCode
                params["redirect_uri"] = callback
                params["grant_type"] = "authorization_code"
            }
            val bodyString = params.toFormUrlencodedString()

            val response = Rest.getResponse(method = "POST", host = refreshEndpoint.host, path = refreshEndpoint.path, headers = hashMapOf("Authorization" to basicAuthHeader, "Content-Type" to "application/x-www-form-urlencoded",
                    "Content-Length" to bodyString.length.toString()), bodyString = bodyString)

            // A non-200 response changes nothing and posts no event.
            if (response.statusCode == 200 ) {
                val nowyToken = Deserialize.json(response.body, OAuth2Response::class.java)
                authCode = nowyToken.access_token
                // A refresh keeps the stored refresh token; only the code exchange replaces it.
                if (!refresh)
                    refreshToken = nowyToken.refresh_token
                expiration = nowyToken.expires_in.toLong()
                Logger.d("Test: refresh token stored")

                AdapterKredenszjali.addIfNew2(XenoFile(xenoServiceRoot), "oauth", "oauth", false)
                EventBus.getDefault().post(EventOAuth(true, getAuthorizationPageUrl(), servName, rc, color))
            }

        } catch (e: Exception) {
            Logger.e(e, "Problem obtaining new token")
            // Clearing authCode makes isAuthorized false, so the next obtainAuthCode tries again.
            authCode = ""
        }
    }
}
