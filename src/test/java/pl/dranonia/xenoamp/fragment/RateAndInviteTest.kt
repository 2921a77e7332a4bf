/*
 * Covers the rating prompt and the invite entry in the settings. The first test backdates the
 * rating preferences so that the next launch meets the 15-day and 30-launch thresholds. It then
 * accepts the dialog and checks that the store page opens and that a later resume does not show
 * the dialog again. The second test opens the settings and checks that a feedback entry exists
 * while no invite entry does.
 */
package pl.dranonia.xenoamp.fragment

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.xenoamp.Aplikacja
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.Preferences11
import pl.dranonia.xenoamp.R

@RunWith(RobolectricTestRunner::class)
class RateAndInviteTest {
    @After fun po() = Aplikacja.sprzątnij()

    // 15 days and the 30th launch bring the rating question; "rate" opens the app's store page
    // and the question does not come back on the next return to the app
    @Test
    fun rateOpensStorePageAndIsNotAskedAgain() {
        // Seeds a first launch 15 days ago (15 × 86,400,000 ms) and 29 launches, so uruchom makes
        // the 30th launch. commit writes synchronously, so the launch reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("RateMyApp", 0).edit()
                .putLong("firstLaunchTimestamp", System.currentTimeMillis() - 15 * 86400000L).putInt("launchCounter", 29).commit()
        val c = Aplikacja.uruchom()
        val a = c.get()
        val okno = a.supportFragmentManager.findFragmentByTag(DialogFragmentRating.TAG) as DialogFragmentRating
        // Drains every activity started during launch, so the next one taken after the click is
        // the store intent.
        while (shadowOf(a).nextStartedActivity != null) Unit

        (okno.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The click's effects are checked only after Host.run(100).
        Host.run(100)
        val sklep = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sklep.action)
        // The store URI is built from the running app's package name.
        assertEquals(Uri.parse("market://details?id=" + a.packageName), sklep.data)
        // Accepting must remove the dialog fragment.
        assertNull(a.supportFragmentManager.findFragmentByTag(DialogFragmentRating.TAG))

        // Pausing and resuming replays a return to the app. The dialog must not come back even
        // though the launch thresholds are still met.
        c.pause().resume().postResume()
        Host.run(100)
        assertNull(a.supportFragmentManager.findFragmentByTag(DialogFragmentRating.TAG))
    }

    // without Google Play services the settings offer no invite entry
    @Test
    fun noInviteEntryWithoutPlayServices() {
        Host.prepare()
        val a = Robolectric.buildActivity(Preferences11::class.java).setup().get()
        // The settings fragment sits in R.id.content, the same place the ViPER test finds it.
        val f = a.supportFragmentManager.findFragmentById(R.id.content) as NewPrefsFragment
        assertNotNull(f.findPreference("feedbackPref"))
        assertNull(f.findPreference("invitePref"))
    }
}
