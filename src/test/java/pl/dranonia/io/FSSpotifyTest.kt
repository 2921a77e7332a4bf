/*
 * Browses the Spotify "me" menu and its saved-tracks folder with a stored OAuth token, with
 * requests to api.spotify.com answered by a WebStandIn handler. The handler records each
 * Authorization header and serves one of two pages of saved tracks, chosen by the offset in the
 * query; any other path gets "{}".
 */
package pl.dranonia.io

import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.dranonia.io.FSSpotify.Companion.FSDIR_SPOTIFY_TENTRY
import pl.dranonia.net.WebStandIn

@RunWith(RobolectricTestRunner::class)
class FSSpotifyTest {
    // Saved tracks come a page at a time: the next page's offset is taken from the answer's "next" link, and
    // each further page brings only its own rows.
    @Test
    fun browsesMySavedTracksPageByPageWithTheStoredToken() {
        // The token is stored with an expiry one hour after now.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SpotifyOAuth2Code", "zeton1").putLong("SpotifyAuth2Expiration", System.currentTimeMillis() + 3600000).commit()
        val nagłówki = ArrayList<String?>()
        // Each request's Authorization header is recorded under the list's lock, since the handler
        // writes the list and the test reads it.
        WebStandIn("api.spotify.com") { ex ->
            synchronized(nagłówki) { nagłówki.add(ex.requestHeaders.getFirst("Authorization")) }
            WebStandIn.reply(ex, if (ex.requestURI.path != "/v1/me/tracks") "{}"
                else if (ex.requestURI.query.contains("offset=0")) """{"items":[{"track":{"id":"t1","name":"Jeden"}}],"next":"https://api.spotify.com/v1/me/tracks?offset=50&limit=50"}"""
                else """{"items":[{"track":{"id":"t2","name":"Dwa"}}],"next":null}""")
        }.use {
            val menu = XenoFile(FSSpotify.FSDIR_SPOTIFY_ME).newListFiles().list
            // Exactly six entries, with the saved-tracks folder first.
            assertEquals(6, menu.size)
            assertEquals(FSSpotify.FSDIR_SPOTIFY_METRACKS, menu[0].path)

            val strona = menu[0].newListFiles()
            assertEquals(listOf("$FSDIR_SPOTIFY_TENTRY?t1"), strona.list.map { it.path })
            // "50" is the offset taken from page one's next link.
            assertEquals("50", strona.contToken)
            val dalej = strona.getMoreFunction!!(strona.contToken)
            assertEquals(listOf("$FSDIR_SPOTIFY_TENTRY?t2"), dalej.list.map { it.path })
            // A null next link leaves an empty token, marking the last page.
            assertEquals("", dalej.contToken)
            // Exactly two requests, both with the stored token, so listing the menu itself sent
            // none.
            assertEquals(listOf("Bearer zeton1", "Bearer zeton1"), nagłówki)
        }
    }
}
