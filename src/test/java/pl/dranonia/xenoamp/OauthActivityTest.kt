/*
 * A single Robolectric test walks through adding a SoundCloud account: settings, then the sign-in
 * activity, then the token. A local WebStandIn answers requests meant for api.soundcloud.com. The
 * settings screen launches OauthActivity for a result; the test fires that WebView's redirect by
 * hand, passes the activity's result back to the settings, and waits until the exchanged token
 * appears in the default shared preferences. Palec.sprzątnij closes the screen and ends the
 * services afterwards.
 */
package pl.dranonia.xenoamp

import android.app.Activity
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.io.FSsoundCloud
import pl.dranonia.io.XenoFile
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.fragment.NewPrefsFragment

@RunWith(RobolectricTestRunner::class)
class OauthActivityTest {
    @After fun po() = Palec.sprzątnij()

    /** "Add SoundCloud" in the accounts settings opens the sign-in page; its xeno:// redirect comes back
     *  to the settings, whose code is exchanged for the token the app keeps. */
    @Test
    fun addingSoundCloudSignsInThroughItsPage() {
        WebStandIn("api.soundcloud.com") { ex ->
            val treść = ex.requestBody.bufferedReader().readText()
            if (ex.requestURI.path == "/oauth2/token" && "code=abc" in treść)
                WebStandIn.reply(ex, """{"access_token":"żeton","refresh_token":"r","expires_in":3600}""")
            else WebStandIn.reply(ex, "", 404)
        }.use {
            val ustawienia = Robolectric.buildActivity(Preferences11::class.java).setup().get()
            (ustawienia.supportFragmentManager.findFragmentById(R.id.content) as NewPrefsFragment).findPreference("credentialsPref").performClick()
            Host.run(100)
            shadowOf(ustawienia).clickMenuItem(R.id.credAddSoundCloud)
            Palec.czekaj { shadowOf(ustawienia).peekNextStartedActivityForResult() != null }
            val prośba = shadowOf(ustawienia).nextStartedActivityForResult
            // The test expects request code 115 for the sign-in activity.
            assertEquals(115, prośba.requestCode)

            // The sign-in activity is built from the very intent that the settings screen started.
            val logowanie = Robolectric.buildActivity(OauthActivity::class.java, prośba.intent).setup().get()
            val strona = logowanie.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            assertTrue(shadowOf(strona).lastLoadedUrl.startsWith("https://soundcloud.com/connect?"))
            assertTrue(shadowOf(strona).webViewClient.shouldOverrideUrlLoading(strona, "xeno://soundcloud?code=abc"))
            assertTrue(logowanie.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(logowanie).resultCode)
            val wynik = shadowOf(logowanie).resultIntent
            // The whole redirect URL is passed back under "oauthCode", not just the code
            // parameter.
            assertEquals("xeno://soundcloud?code=abc", wynik.getStringExtra("oauthCode"))

            shadowOf(ustawienia).receiveResult(prośba.intent, Activity.RESULT_OK, wynik)
            val prefs = PreferenceManager.getDefaultSharedPreferences(ustawienia)
            // Palec.czekaj polls this condition for up to 20 seconds, running Host.run(50) between
            // tries.
            Palec.czekaj { prefs.getString("SCOAuth2Token", "") != "" }
            assertEquals("żeton", prefs.getString("SCOAuth2Token", ""))
            // A non-null match for the SoundCloud root shows that the new credential is registered
            // for that filesystem.
            assertNotNull(AdapterKredenszjali.findLongestMatch(XenoFile(FSsoundCloud.FSDIR_SOUNDCLOUD_ROOT)))
        }
    }
}
