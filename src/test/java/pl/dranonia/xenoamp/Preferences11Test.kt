/*
 * Checks that tapping the download-folder preference shows the app's kitkatStorage message in a
 * snackbar. The main screen is started, its side menu opens the preferences entry, and the intent
 * the main activity then starts is replayed into a Preferences11 built by Robolectric, where the
 * preference is clicked inside its NewPrefsFragment.
 */
package pl.dranonia.xenoamp

import android.content.ComponentName
import android.os.Looper
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.xenoamp.fragment.NewPrefsFragment

@RunWith(RobolectricTestRunner::class)
class Preferences11Test {
    @After fun po() = Palec.sprzątnij()

    // "Download folder" tapped without storage access: the settings screen shows why.
    @Test
    fun theSettingsScreenShowsTheAppsMessages() {
        val ekran = Palec.uruchom()
        Palec.menuBoczne(ekran, ekran.getString(R.string.mainMenuPrefs))
        // Robolectric only records started activities, so the queue is drained one intent at a
        // time until one targets Preferences11; if none does, first throws and the test fails
        // here.
        val intencja = generateSequence { shadowOf(ekran).nextStartedActivity }.first { it.component == ComponentName(ekran, Preferences11::class.java) }
        val ustawienia = Robolectric.buildActivity(Preferences11::class.java, intencja).setup().get()
        (ustawienia.supportFragmentManager.findFragmentById(R.id.content) as NewPrefsFragment).findPreference("DownloadDirPref")!!.performClick()
        // Running the main looper's pending tasks lets the snackbar be laid out before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // The ?. chain turns a missing snackbar view into null, so the test fails on the
        // comparison rather than with a NullPointerException.
        assertEquals(ekran.getString(R.string.kitkatStorage), ustawienia.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString())
    }
}
