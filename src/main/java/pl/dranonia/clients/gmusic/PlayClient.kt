/*
 * Talks to the Google Play Music mobile API with an OAuth2 bearer token. isAuthorized fetches that
 * token into shared state and must succeed before feed or getStreamUrl calls, since both send
 * whatever token is stored. toArray runs that check itself and then pages through a feed until no
 * next-page token remains. Feeds are POSTs of a JSON body with paging fields. Stream addresses
 * come from a signed mplay request whose redirect is read instead of followed.
 */
package pl.dranonia.clients.gmusic

import android.provider.Settings
import android.util.Base64
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import java.util.Random
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import pl.dranonia.io.FSGoogle
import pl.dranonia.io.XenoFile
import pl.dranonia.net.Rest
import pl.dranonia.net.toJsonString
import pl.dranonia.utility.Deserialize
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.event.EventProsbyOZgodeNaGooglePlay
import pl.dranonia.xenoamp.structures.XenoEntry

/**
 * Klient Google Play Music (skyjam). Token OAuth2 daje konto Google wybrane w kreatorze
 * (zapisane jako user wpisu FSGoogle.dirServiceGoogle).
 */
object PlayClient {
    val host = "mclients.googleapis.com"
    val scope = "oauth2:https://www.googleapis.com/auth/skyjam"
    val signKey = "YOUR_GOOGLE_MUSIC_SIGNING_KEY"

    private var token = ""

    /**
     * Pobiera token dla zapisanego konta. Gdy trzeba zgody usera, wysyła
     * EventProsbyOZgodeNaGooglePlay i zwraca false.
     */
    fun isAuthorized(): Boolean {
        // Returns false at once when no account entry matches the Google folder.
        val konto = AdapterKredenszjali.findLongestMatch(XenoFile(FSGoogle.dirServiceGoogle)) ?: return false
        token = try {
            // An account with an empty domain is passed as the bare user name, otherwise as
            // user@domain.
            GoogleAuthUtil.getToken(XenoAmp.context, if (konto.domain.isEmpty()) konto.user else konto.user + "@" + konto.domain, scope)
        } catch (e: UserRecoverableAuthException) {
            // The recoverable exception is posted so that a screen can ask for consent. The empty
            // token then makes this call return false.
            EventBus.getDefault().post(EventProsbyOZgodeNaGooglePlay(e))
            ""
        } catch (e: Exception) {
            Logger.d("[GOOGLE] no token: " + e.message)
            ""
        }
        return token.isNotEmpty()
    }

    fun getAllSongs(pageToken: String?): JsonGoogleResponse = feed("trackfeed", pageToken)

    fun getAllPlaylists(pageToken: String?): JsonGoogleResponse = feed("playlistfeed", pageToken)

    /** Wpisy wszystkich playlist naraz; playlistId mówi, do której należą */
    fun getPlaylistsContent(pageToken: String?): JsonGoogleResponse = feed("plentryfeed", pageToken)

    /**
     * Adres strumienia z przekierowania mplay; "" gdy go nie ma. Id sklepu (T...) idzie jako mjck.
     */
    fun getStreamUrl(id: String): String {
        // A fresh 12-character salt is made for each request. The signature is HMAC-SHA1 over the
        // id followed by the salt, encoded URL-safe without padding or line breaks. Both go along
        // as slt and sig.
        val salt = randomString(Random(), 12)
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(signKey.toByteArray(), "HmacSHA1"))
        val sig = Base64.encodeToString(mac.doFinal((id + salt).toByteArray()), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // Redirects are not followed, so the Location header of mplay's reply stays readable.
        val r = Rest.getResponse("GET", host = host, path = "/music/mplay", params = hashMapOf(
                (if (id.startsWith("T")) "mjck" else "songid") to id,
                "opt" to "hi",
                "net" to "mob",
                "pt" to "e",
                "slt" to salt,
                "sig" to sig), headers = nagłówki() + ("X-Device-ID" to deviceId()), followRedirects = false, doChache = false)
        return r.headers.get("Location") ?: ""
    }

    /** Dopisuje do target elementy wszystkich stron; map zwraca null dla pomijanych */
    fun toArray(target: MutableList<XenoEntry>, fetch: (String?) -> JsonGoogleResponse, map: (JsonGoogleItem) -> XenoEntry?) {
        // When no token can be had, nothing is fetched and target is left unchanged.
        if (!isAuthorized()) return
        var strona: String? = null
        // The first page is requested with a null token, and the loop ends when nextPageToken is
        // null or empty. For example, replies carrying t1, then t2, then nothing take three
        // fetches.
        do {
            val odp = fetch(strona)
            odp.items?.forEach { item -> map(item)?.let { target.add(it) } }
            strona = odp.nextPageToken
        } while (!strona.isNullOrEmpty())
    }

    /** Pierwszy element odpowiedzi fetch(null) spełniający pred */
    @Suppress("UNCHECKED_CAST")
    fun <T : JsonGoogleItem> findInResponse(fetch: (String?) -> JsonGoogleResponse, pred: (T) -> Boolean): T? {
        // Only the first page, fetched with a null token, is searched.
        return fetch(null).items?.firstOrNull { pred(it as T) } as T?
    }

    /** Losowy ciąg [a-z0-9] długości len */
    fun randomString(rnd: Random, len: Int): String {
        val znaki = "abcdefghijklmnopqrstuvwxyz0123456789"
        // nextInt(36) picks each character uniformly from the 26 letters and 10 digits.
        return String(CharArray(len) { znaki[rnd.nextInt(znaki.length)] })
    }

    private fun feed(nazwa: String, pageToken: String?): JsonGoogleResponse {
        // Up to 1000 items per page; start-token is added only when continuing from a previous
        // page.
        val body = hashMapOf("max-results" to "1000")
        if (pageToken != null) body["start-token"] = pageToken
        // The query asks for JSON, and the bearer token stored by isAuthorized goes in the
        // headers.
        val r = Rest.getResponse("POST", host = host, path = "/sj/v2.5/$nazwa", params = hashMapOf("alt" to "json"),
                headers = nagłówki() + ("Content-Type" to "application/json"), body = body.toJsonString(), doChache = false)
        return Deserialize.json(r.body, JsonGoogleResponse::class.java)
    }

    private fun nagłówki(): Map<String, String> = hashMapOf("Authorization" to "Bearer $token")

    /**
     * Falls back to "" when the secure settings give no ANDROID_ID.
     */
    private fun deviceId(): String =
            Settings.Secure.getString(XenoAmp.context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
