/*
 * Browses SoundCloud from the signed-in account to its tracks and searches its playlists, with a
 * WebStandIn server for api.soundcloud.com. przed stores the token in default preferences before
 * each test. The first test's handler answers the account, user and track paths from the ja and
 * utwory JSON and any other path with an empty list.
 */
package pl.dranonia.io

import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.dranonia.io.FSsoundCloud.Companion.FSDIR_SOUNDCLOUD_ROOT
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.structures.PlayableSoundCloud

@RunWith(RobolectricTestRunner::class)
class FSsoundCloudTest {
    /**
     * Id 42 ties the account, its folders and the track's user together.
     */
    private val ja = """{"id":42,"username":"jan","followers_count":1,"followings_count":2,"track_count":1}"""
    private val utwory = """[{"id":7,"title":"Utwór","streamable":true,"stream_url":"https://api.soundcloud.com/tracks/7/stream","user":$ja}]"""

    @Before
    fun przed() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("SCOAuth2Token", "żeton").commit()
    }

    @Test
    fun browsesFromMyAccountToMyTracksWithTheStoredToken() {
        WebStandIn("api.soundcloud.com") { ex ->
            WebStandIn.reply(ex, when (ex.requestURI.path) {
                "/me", "/users/42" -> ja
                "/users/42/tracks" -> utwory
                else -> "[]"
            })
        }.use { sc ->
            val konto = XenoFile(FSDIR_SOUNDCLOUD_ROOT).newListFiles().list.single()
            // The root holds exactly one entry, the account, addressed by its user id.
            assertEquals(FSsoundCloud.FSDIR_SOUNDCLOUD_UENTRY + "?42", konto.path)
            val węzły = konto.newListFiles().list
            // Five nodes, with the tracks node first.
            assertEquals(5, węzły.size)
            assertEquals(FSsoundCloud.FSDIR_SOUNDCLOUD_TRACKS_NODE + "?42", węzły[0].path)
            val utwór = węzły[0].newListFiles().list.single() as PlayableSoundCloud
            assertEquals(FSsoundCloud.FSDIR_SOUNDCLOUD_TENTRY + "?7", utwór.path)
            // The token is appended to stream_url as an oauth_token query.
            assertEquals("https://api.soundcloud.com/tracks/7/stream?oauth_token=żeton", utwór.mediaPath)
            // Every request, not only the stream URL, must carry the token in its query.
            assertEquals(true, sc.requests.all { it.query.contains("oauth_token=żeton") })
        }
    }

    // The search endpoints answer with a bare list, playlists as well as users and tracks.
    @Test
    fun searchFindsPlaylists() {
        WebStandIn("api.soundcloud.com") { ex ->
            WebStandIn.reply(ex, if (ex.requestURI.path == "/playlists") """[{"id":9,"title":"Lista","user":$ja}]""" else "[]")
        }.use {
            // The search goes to /playlists, whose bare array gives one entry with id 9.
            assertEquals(listOf(FSsoundCloud.FSDIR_SOUNDCLOUD_SENTRY + "?9"), FSsoundCloud().searchPlaylist("Lista").map { it.path })
        }
    }
}
