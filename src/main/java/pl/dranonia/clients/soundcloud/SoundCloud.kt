/*
 * Wraps the SoundCloud HTTP API in blocking calls. Each call sends a request through Rest and
 * deserializes the JSON body into SC model types. Every authenticated call first goes through
 * getToken, which loads the stored token from preferences. If there is none, getToken either
 * exchanges initialToken through obtainNewToken or posts an EventOAuth asking the UI to open the
 * authorization page. The UI is expected to feed the redirect URL back into initialToken, so the
 * next call completes the exchange and saves the token under the SCOAuth2Token preference key.
 */
package pl.dranonia.clients.soundcloud

import android.graphics.Color
import de.greenrobot.event.EventBus
import pl.dranonia.clients.oauth.OAuth2Response
import pl.dranonia.io.FSsoundCloud
import pl.dranonia.io.XenoFile
import pl.dranonia.net.Rest
import pl.dranonia.net.buildUrl
import pl.dranonia.net.toPostString
import pl.dranonia.utility.Deserialize
import pl.dranonia.utility.preference.preferences
import pl.dranonia.utility.preference.preferencesEditor
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.event.EventOAuth

/**
 * Zawiera obsługe HTTP soundcloud.com - logowanie się itd.
 */
class SoundCloud() {

    /**
     * Holds the access token, and empty means not authorized. getToken overwrites it from
     * preferences on each call, so the stored preference wins over any value set here.
     */
    var oauthToken: String = ""
    val clientId = "YOUR_SOUNDCLOUD_CLIENT_ID"
    val clientSecret = "YOUR_SOUNDCLOUD_CLIENT_SECRET"
    val redirectXeno = "xeno://soundcloud"

    /**
     * The first read sends a /me request through getToken, and later reads reuse that user. The
     * user getters read me.id to decide caching, so they can trigger this request.
     */
    public val me: SCUser by lazy { getMyInfo() }
    public val color = Color.argb(255, 0xff, 0x55, 0x00)

    public var initialToken: String = ""
        set(url) {
            val result = """xeno://soundcloud[/]?.*[\?&]code=([^#&]+).*""".toRegex().matchEntire(url)
            field = result?.groups?.get(1)?.value ?: ""
        }

    /** Zwraca adres WWW strony na której można autoryzować nasz dostęp do SC.
     * Dalej należy skorzystać z initialToken.
     */
    fun getAuthorizationPageUrl(): String {
        // redirect_uri must be the same value here and in obtainNewToken, and the resulting
        // redirect must match the initialToken pattern, or no code is captured.
        return buildUrl("https", "soundcloud.com", "/connect", hashMapOf(
                "client_id" to clientId,
                "redirect_uri" to redirectXeno,
                "response_type" to "code",
                "scope" to "non-expiring",
                "display" to "popup")).toString()
    }

    /** True jeśli mamy token */
    public fun isAuthorized(): Boolean {
        return oauthToken.length > 0
    }

    /**
     * Returns the token, or "" while authorization is pending. Callers still send their request
     * with "" as oauth_token.
     */
    fun getToken(): String {
        // The preference is reread on every call, so a token saved or cleared elsewhere takes
        // effect at once.
        XenoAmp.context.preferences {
            oauthToken = getString("SCOAuth2Token", "")
        }
        if (oauthToken.length == 0) {
            // With neither a token nor a code, the UI is asked to authorize. The rc value 's'.code
            // tags the event as coming from SoundCloud.
            if (initialToken.length == 0) {
                EventBus.getDefault().post(EventOAuth(
                        init = false,
                        authPage = getAuthorizationPageUrl(),
                        serviceName = "SoundCloud",
                        rc = 's'.code,
                        color = color))
                return ""
            }
            // Exchanges the code; if the exchange does not return 200, the code is dropped and
            // authorization is requested again.
            obtainNewToken(initialToken)
            if (oauthToken.length == 0) {
                initialToken = ""
                // Clearing initialToken makes the recursive call take the branch above, post the
                // event and return "", so recursion goes one level deep.
                return getToken()
            }
            return oauthToken
        } else {
            return oauthToken
        }
    }

    fun getMyInfo(): SCUser {
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/me", params = hashMapOf("oauth_token" to getToken()))
        val ret = Deserialize.json(r.body, SCUser::class.java)
        return ret
    }

    /** Zalajkuj / bookmark user / unlajkuj / unbookmark user
     * @param id      id usera
     * @param like    true oznacza dodanie do ulubionych, false usunięcie z ulubionych
     */
    fun setUserLike(id: String, like: Boolean) {
        // like=true sends PUT and false sends DELETE on the user's followings entry. The response
        // is not read.
        Rest.getResponse((if (like) "PUT" else "DELETE"), host = "api.soundcloud.com", path = "/me/followings/$id", params = hashMapOf("oauth_token" to getToken()))
    }

    /** Zalajkuj / bookmark track / unlajkuj / unbookmark track
     * @param id      id tracka
     * @param like    true oznacza dodanie do ulubionych, false usunięcie z ulubionych
     */
    fun setTrackLike(id: String, like: Boolean) {
        // Same PUT/DELETE choice, applied to the favorites entry of the track.
        Rest.getResponse((if (like) "PUT" else "DELETE"), host = "api.soundcloud.com", path = "/me/favorites/${id}", params = hashMapOf("oauth_token" to getToken()))
    }

    fun getUserInfo(id: String): SCUser {
        // Caching is turned off only when id is the signed-in user, so the user's own data is
        // fetched fresh. Evaluating me.id may first send the /me request.
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/users/$id", params = hashMapOf(
                "client_id" to clientId,
                "oauth_token" to getToken()), doChache = id != me.id)
        val ret = Deserialize.json(r.body, SCUser::class.java)
        return ret
    }

    /** Userzy, których śledzi ten user */
    fun getFollowedUsers(id: String): SCUserCollection {
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/users/$id/followings", params = hashMapOf(
                "client_id" to clientId,
                "oauth_token" to getToken()), doChache = id != me.id)
        val ret = Deserialize.json(r.body, SCUserCollection::class.java)
        return ret
    }

    /** Userzy, którzy śledzą tego usera */
    fun getFollowingUsers(id: String): SCUserCollection {
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/users/$id/followers", params = hashMapOf(
                "client_id" to clientId,
                "oauth_token" to getToken()), doChache = id != me.id)
        val ret = Deserialize.json(r.body, SCUserCollection::class.java)
        return ret
    }

    fun findUsersByName(query: String): SCUserCollection {
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/users", params = hashMapOf(
                "q" to query,
                "client_id" to clientId,
                "oauth_token" to getToken()))
        // The body is placed under a "collection" key so that a bare JSON list can deserialize
        // into SCUserCollection. The track and playlist searches below do the same with "tracks"
        // and "playlists".
        val ret = Deserialize.json("{\"collection\":${r.body}}", SCUserCollection::class.java)
        return ret
    }

    fun getSimilarTracks(id: String): SCTracks {
        // Related tracks are never cached, whoever owns the track.
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/tracks/${id}/related", params = hashMapOf(
                "client_id" to clientId,
                "oauth_token" to getToken()), doChache = false)
        val ret = Deserialize.json("{\"tracks\": ${r.body}}", SCTracks::class.java)
        return ret
    }

    fun getTrack(id: String): SCTrack {
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/tracks/${id}", params = hashMapOf(
                "client_id" to clientId,
                "oauth_token" to getToken()))
        val ret = Deserialize.json(r.body, SCTrack::class.java)
        return ret
    }

    fun findTrackByTitle(query: String): SCTracks {
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/tracks", params = hashMapOf(
                "q" to query,
                "client_id" to clientId,
                "oauth_token" to getToken()))
        val ret = Deserialize.json("{\"tracks\": ${r.body}}", SCTracks::class.java)
        return ret
    }
    fun findTrackByTag(commaTags: String): SCTracks {
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/tracks", params = hashMapOf(
                "tags" to commaTags,
                "client_id" to clientId,
                "oauth_token" to getToken()))
        val ret = Deserialize.json("{\"tracks\": ${r.body}}", SCTracks::class.java)
        return ret
    }
    fun findTrackByGenres(commaGenres: String): SCTracks {
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/tracks", params = hashMapOf(
                "genres" to commaGenres,
                "client_id" to clientId,
                "oauth_token" to getToken()))
        val ret = Deserialize.json("{\"tracks\": ${r.body}}", SCTracks::class.java)
        return ret
    }

    fun getUserTracks(id: String): SCTracks {
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/users/$id/tracks", params = hashMapOf(
                "client_id" to clientId,
                "oauth_token" to getToken()), doChache = id != me.id)
        val ret = Deserialize.json("{\"tracks\": ${r.body}}", SCTracks::class.java)
        return ret
    }

    fun getUserFavorites(id: String): SCTracks {
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/users/$id/favorites", params = hashMapOf(
                "client_id" to clientId,
                "oauth_token" to getToken()), doChache = id != me.id)
        val ret = Deserialize.json("{\"tracks\": ${r.body}}", SCTracks::class.java)
        return ret;
    }

    fun getPlaylist(id: String): SCPlaylist {
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/playlists/${id}", params = hashMapOf(
                "client_id" to clientId,
                "oauth_token" to getToken()))
        val ret = Deserialize.json(r.body, SCPlaylist::class.java)
        return ret
    }

    fun findPlaylist(query: String): SCPlaylists {
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/playlists", params = hashMapOf(
                "q" to query,
                "client_id" to clientId,
                "oauth_token" to getToken()))
        val ret = Deserialize.json("{\"playlists\": ${r.body}}", SCPlaylists::class.java)
        return ret
    }

    fun getUsersPlaylists(id: String): SCPlaylists {
        // Unlike the other per-user getters, no doChache argument is passed, so me is not read and
        // Rest's default caching applies.
        val r = Rest.getResponse("GET", host = "api.soundcloud.com", path = "/users/${id}/playlists", params = hashMapOf(
                "client_id" to clientId,
                "oauth_token" to getToken()))
        val ret = Deserialize.json("{\"playlists\": ${r.body}}", SCPlaylists::class.java)
        return ret
    }

    /** Rozwiązuje URL strony (np. url trąka) do endpointu API */
    fun resolve(url: String): String {
        // This is the only request here without oauth_token and the only one that passes "http" as
        // scheme. Only client_id identifies the app.
        val r = Rest.getResponse("GET", "http", host = "api.soundcloud.com", path = "/resolve", params = hashMapOf(
                "client_id" to clientId,
                "url" to url
        ))
        // The API address is taken from the Location header, not the body, and a missing header
        // yields "".
        val ret = r.headers.get("Location") ?: ""
        return ret
    }

    /**
     * Exchanges a code for an access token. grant_type follows the refresh flag, while the value
     * is always sent in the code field.
     */
    private fun obtainNewToken(kodAutoryzacyjny: String, refresh: Boolean = false) {
        // ignoreResponseCodes = true hands every status back to this method, which checks it
        // below.
        val r = Rest.getResponse("POST", host = "api.soundcloud.com", path = "/oauth2/token",
                postData = hashMapOf(
                        "client_id" to clientId,
                        "client_secret" to clientSecret,
                        "redirect_uri" to redirectXeno,
                        "grant_type" to (if (refresh) "refresh_token" else "authorization_code"),
                        "code" to kodAutoryzacyjny).toPostString(), doChache = false, ignoreResponseCodes = true)
        // On any other status nothing changes: oauthToken keeps its value and no event is posted.
        if (r.statusCode == 200) {
            oauthToken = Deserialize.json(r.body, OAuth2Response::class.java).access_token
            // Persisting lets the next getToken read the token from preferences instead of
            // exchanging the code again. initialToken itself is not cleared here.
            XenoAmp.context.preferencesEditor("SCOAuth2Token" to oauthToken)
            // After a successful exchange, adds a SoundCloud root entry to AdapterKredenszjali
            // through addIfNew2, with "oauth" passed for both labels.
            AdapterKredenszjali.addIfNew2(XenoFile(FSsoundCloud.FSDIR_SOUNDCLOUD_ROOT), "oauth", "oauth", false)
            // init = true here marks a successful authorization. getToken posts false when
            // authorization is still needed.
            EventBus.getDefault().post(EventOAuth(
                    init = true,
                    authPage = getAuthorizationPageUrl(),
                    serviceName = "SoundCloud",
                    rc = 's'.code,
                    color = color))
        }
    }

}
