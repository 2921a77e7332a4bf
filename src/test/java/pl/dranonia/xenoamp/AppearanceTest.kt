/*
 * Writes the skin, language and immersive preferences, launches the app through Aplikacja, and
 * reads the theme, locale and system UI flags from the started activity. Teardown ends the app's
 * services and restores the JVM's default locale, which the Polish choice changes.
 */
package pl.dranonia.xenoamp

import android.preference.PreferenceManager
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppearanceTest {
    /**
     * This is read when the test class is instantiated, before any test changes the default
     * locale.
     */
    private val przedtem = Locale.getDefault()
    /**
     * Only these three bits are compared, so other visibility flags the activity sets do not
     * affect the result.
     */
    private val pełnyEkran = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    @After fun po() { Aplikacja.sprzątnij(); Locale.setDefault(przedtem) }

    private fun ustaw(vararg p: Pair<String, Any>) = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().apply {
        // commit writes synchronously, so the values are in place when the activity reads them at
        // launch. Any value that is not a Boolean must be a String, or the cast throws.
        p.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v as String) } }.commit()

    /** The chosen skin and language are what the started main screen uses, and it goes full screen once focused. */
    @Test
    fun lightSkinPolishLanguageFullScreen() {
        ustaw("skinPrefs" to "Theme.XenoLight", "langPref" to "pl_rPL")
        // Giving the window focus triggers the full-screen flags that are checked at the end.
        val c = Aplikacja.uruchom().windowFocusChanged(true)
        val a = c.get()
        assertEquals(R.style.XenoBaseLigt_White, a.themeResId)
        assertEquals(0xDE000000.toInt(), pl.dranonia.xenoamp.helper.XenoUtility.getColorFromResources(a, R.attr.textColorPrimary))
        assertEquals(Locale("pl", "PL"), a.resources.configuration.locales[0])
        assertEquals(Locale("pl", "PL"), Locale.getDefault())
        assertEquals(pełnyEkran, a.window.decorView.systemUiVisibility and pełnyEkran)
    }

    /** With full screen mode off, the dark skin's plain variant is used and the bars stay. */
    @Test
    fun noImmersiveKeepsBars() {
        ustaw("noImmersivePrefs" to true)
        val a = Aplikacja.uruchom().windowFocusChanged(true).get()
        // No skinPrefs is written here, so this is the theme chosen when no skin has been set.
        assertEquals(R.style.XenoBaseDark_BlackUgly, a.themeResId)
        assertEquals(0, a.window.decorView.systemUiVisibility and pełnyEkran)
    }
}
