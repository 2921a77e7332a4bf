/*
 * Finishes the Spotify OAuth flow from a callback intent by passing its oauthCode extra to
 * authFromCallback. An empty string is passed when the intent or the extra is missing. Afterwards
 * authCode is read.
 */
package pl.dranonia.xenoamp

import android.content.Intent
import com.orhanobut.logger.Logger
import pl.dranonia.clients.spotify.SpotifyClient

internal class NewMainActivitySpotifyCallback(val data:Intent?) : Runnable {

    override fun run() {
        val oauth = SpotifyClient.oauth
        val code = data?.getStringExtra("oauthCode") ?: ""
        oauth.authFromCallback(code)
        Logger.d("Wywołuję getPot token")
        SpotifyClient.oauth.authCode
    }
}
