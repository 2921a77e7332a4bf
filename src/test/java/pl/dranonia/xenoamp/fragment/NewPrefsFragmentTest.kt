/*
 * Opens the settings screen the way a user reaches it from the side menu, then clicks the
 * viperEqPref preference twice and counts the driver-status query broadcasts the application has
 * sent. The first click must set XenoAmp.useViper and send exactly one query. The second click
 * must leave the count at one.
 */
package pl.dranonia.xenoamp.fragment

import android.content.ComponentName
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.xenoamp.Palec
import pl.dranonia.xenoamp.Preferences11
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp

@RunWith(RobolectricTestRunner::class)
class NewPrefsFragmentTest {
    @After fun po() = Palec.sprzątnij()

    /** Switching the ViPER4Android setting on asks the effect driver for its status; switching it off asks nothing. */
    @Test
    fun viperSettingQueriesTheDriver() {
        val ekran = Palec.uruchom()
        Palec.menuBoczne(ekran, ekran.getString(R.string.mainMenuPrefs))
        // Opening the menu entry starts the settings activity. The queue of started activities is
        // drained until the Preferences11 intent turns up, because other starts may come before
        // it. first() throws if the queue runs out without a match.
        val ustawienia = generateSequence { shadowOf(ekran).nextStartedActivity }.first { it.component == ComponentName(ekran, Preferences11::class.java) }
        // The captured intent is run through a real Preferences11 lifecycle, because the shadow
        // only records the start and does not run it.
        val a = Robolectric.buildActivity(Preferences11::class.java, ustawienia).setup().get()
        val f = a.supportFragmentManager.findFragmentById(R.id.content) as NewPrefsFragment
        val viper = f.findPreference("viperEqPref")!!
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // This is a lambda, not a value, so each call recounts every broadcast recorded so far.
        val zapytania = { app.broadcastIntents.count { it.action == "com.vipercn.viper4android_v2.QUERY_DRIVERSTATUS" } }

        viper.performClick()
        assertEquals(true, XenoAmp.useViper)
        assertEquals(1, zapytania())
        // Turning the setting off must send no further query, so the total stays at one.
        viper.performClick()
        assertEquals(1, zapytania())
    }
}
