package pl.dranonia.xenoamp.structures

import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.dranonia.clients.soundcloud.SCTrack
import pl.dranonia.net.WebStandIn

@RunWith(RobolectricTestRunner::class)
class PlayableSoundCloudTest {
    // Rating a SoundCloud track likes (or unlikes) that track.
    @Test
    fun ratingLikesTheTrack() {
        // The track acts only with a token, stored beforehand under the SCOAuth2Token key of the
        // default preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("SCOAuth2Token", "żeton").commit()
        val metody = ArrayList<String>()
        WebStandIn("api.soundcloud.com") { ex ->
            synchronized(metody) { metody.add(ex.requestMethod + " " + ex.requestURI.path) }
            WebStandIn.reply(ex, "{}")
        }.use {
            val utwór = PlayableSoundCloud(SCTrack().apply { id = "7" })
            utwór.updateStarRating(1f)
            utwór.updateStarRating(0f)
            val koniec = System.currentTimeMillis() + 5000
            // The requests arrive on other threads, so the test polls up to five seconds for two;
            // comparing sets leaves their order unchecked.
            while (synchronized(metody) { metody.size } < 2 && System.currentTimeMillis() < koniec) Thread.sleep(10)
            assertEquals(setOf("PUT /me/favorites/7", "DELETE /me/favorites/7"), synchronized(metody) { metody.toSet() })
        }
    }
}
