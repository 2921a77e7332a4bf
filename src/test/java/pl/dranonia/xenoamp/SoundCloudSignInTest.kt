package pl.dranonia.xenoamp

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.fragment.NewPrefsFragment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SoundCloudSignInTest {
    /**
     * The handler fills this on whichever thread throws, and the test thread reads it later, hence
     * a copy-on-write list.
     */
    private val wyjątki = CopyOnWriteArrayList<Throwable>()
    private val było = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Restores the handler saved at construction, so this test's collector does not outlive it.
     */
    @After fun po() { Thread.setDefaultUncaughtExceptionHandler(było); Palec.sprzątnij() }

    // SoundCloud refuses the code the sign-in page gave: the app keeps no token and nothing is thrown
    @Test
    fun odmowaTokenuKończySięBezWyjątku() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> wyjątki.add(e) }
        WebStandIn("api.soundcloud.com") { ex -> WebStandIn.reply(ex, """{"error":"invalid_grant"}""", 401) }.use { sc ->
            val ustawienia = Robolectric.buildActivity(Preferences11::class.java).setup().get()
            (ustawienia.supportFragmentManager.findFragmentById(R.id.content) as NewPrefsFragment).findPreference("credentialsPref").performClick()
            Host.run(100)
            shadowOf(ustawienia).clickMenuItem(R.id.credAddSoundCloud)
            Palec.czekaj { shadowOf(ustawienia).peekNextStartedActivityForResult() != null }
            val prośba = shadowOf(ustawienia).nextStartedActivityForResult
            shadowOf(ustawienia).receiveResult(prośba.intent, Activity.RESULT_OK, Intent().putExtra(XenoAmp.OAUTH_RESULT, "xeno://soundcloud?code=abc"))

            Palec.czekaj { synchronized(sc.requests) { sc.requests.any { it.path == "/oauth2/token" } } }
            // Extra time after the token call lets the app handle the 401 reply before the checks.
            Host.run(500)
            assertEquals(emptyList<Throwable>(), wyjątki.toList())
            // With a default of "", a missing key and an empty value both pass.
            assertEquals("", PreferenceManager.getDefaultSharedPreferences(ustawienia).getString("SCOAuth2Token", ""))
        }
    }
}
