package pl.dranonia.xenoamp.xenowidget

import android.content.ComponentName
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.Palec
import pl.dranonia.xenoamp.Preferences11
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.fragment.NewPrefsFragment
import pl.dranonia.xenoamp.fragment.WPSFragment.Strony
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class XenoTutorialOverlayTest {
    @After fun po() = Palec.sprzątnij()

    private fun zapisanyKrok() = XenoAmp.commonPreferences.getInt("maintutorial", -1)
    private fun nakładka(a: NewMainActivity) = a.findViewById<XenoTutorialOverlay>(R.id.tutorialLayout)

    /** The hand of the overlay stands on the middle of the now-playing wheel. */
    private fun rękaNaKole(a: NewMainActivity) {
        val koło = a.findViewById<View>(R.id.kolo)
        val xy = IntArray(2).also { koło.getLocationOnScreen(it) }
        assertEquals(View.VISIBLE, nakładka(a).visibility)
        assertEquals((xy[0] + koło.width / 2).toFloat(), nakładka(a).x, 0.5f)
    }

    /** A finger held on the now-playing screen's gesture layer for [ms] (the wheel menu opens), then lifted if [puść]. */
    private fun przytrzymaj(a: NewMainActivity, ms: Long, puść: Boolean) {
        val g = a.findViewById<View>(R.id.gesty)
        val t = SystemClock.uptimeMillis()
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, g.width / 2f, g.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        if (puść) g.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, g.width / 2f, g.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS)
    }

    // a fresh start shows the first now-playing step (hand on the wheel); opening the wheel menu
    // moves it on and stores the step in maintutorial; "reset tutorials" in the settings sets it back.
    @Test
    fun openingWheelMenuAdvancesAndSettingsReset() {
        val a = Palec.uruchom()
        assertTrue(nakładka(a).parent === a.findViewById<View>(android.R.id.content))
        assertTrue(nakładka(a).isStep(Strony.OTWORZKOLO))
        rękaNaKole(a)

        przytrzymaj(a, 1000, false)
        assertEquals(Strony.WYBIERZMUZYKE.ordinal, zapisanyKrok())
        assertTrue(nakładka(a).isStep(Strony.WYBIERZMUZYKE))

        Palec.menuBoczne(a, a.getString(R.string.mainMenuPrefs))
        val ustawienia = generateSequence { shadowOf(a).nextStartedActivity }.first { it.component == ComponentName(a, Preferences11::class.java) }
        val p = Robolectric.buildActivity(Preferences11::class.java, ustawienia).setup().get()
        (p.supportFragmentManager.findFragmentById(R.id.content) as NewPrefsFragment).findPreference("tutorialPref")!!.performClick()
        assertEquals(-1, zapisanyKrok())
        assertTrue(p.isFinishing)
    }

    // Letting go of the wheel menu without choosing music takes the tutorial back to "open the wheel".
    @Test
    fun closingWheelMenuStepsBack() {
        val a = Palec.uruchom()
        przytrzymaj(a, 1200, true)
        assertEquals(Strony.OTWORZKOLO.ordinal, zapisanyKrok())
        rękaNaKole(a)
    }
}
