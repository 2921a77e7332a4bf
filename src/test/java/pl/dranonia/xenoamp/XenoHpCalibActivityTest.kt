/*
 * Drives the headphone calibration from the equalizer's menu to a saved profile. The equalizer is
 * narrowed to one 1000 Hz band, and the calibration activity is built from the intent the main
 * screen started for a result. The test answers the first tone with not heard and every later one
 * with heard, recording each label shown. The result is then handed back to the stopped main
 * activity, which, once resumed, shows a naming dialog; confirming it makes the default headphone
 * name the service's current profile.
 */
package pl.dranonia.xenoamp

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Vibrator
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.dranonia.xenoamp.fragment.EqualizerFragment
import pl.dranonia.xenoamp.helper.XenoApiTesters
import pl.dranonia.xenoamp.xenoservice.XenoAmpService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PasmaKorektora::class])
class XenoHpCalibActivityTest {
    /**
     * Holds the device's band list so koniec can put it back; it stays null if the test stopped
     * before saving it.
     */
    private var pasma: FloatArray? = null

    @After fun koniec() { pasma?.let { XenoApiTesters.androidEqFreqs = it }; Aplikacja.sprzątnij() }


    /**
     * from the equalizer's menu, the wizard plays a tone per band and bisects the level from the
     * heard / not heard answers; the result comes back to the main screen and is saved as a named profile.
     */
    @Test
    fun hearingTestBecomesAProfile() {
        val główna = Aplikacja.uruchom()
        pasma = XenoApiTesters.androidEqFreqs
        XenoApiTesters.androidEqFreqs = floatArrayOf(1000f) // a device whose equalizer has one band: one tone to test
        Aplikacja.otwórz(główna.get(), EqualizerFragment::class.java)
        Host.run(300)
        główna.get().findViewById<Toolbar>(R.id.equalizerAB)!!.menu.performIdentifierAction(R.id.hpCalib, 0)
        val prośba = shadowOf(główna.get()).nextStartedActivityForResult
        assertEquals(100, prośba.requestCode)
        // Robolectric only records the start request, so the main screen is paused and stopped by
        // hand, as if covered by the calibration built next.
        główna.pause().stop()

        val kalibracja = Robolectric.buildActivity(XenoHpCalibActivity::class.java, prośba.intent).setup()
        Host.run(200)
        val a = kalibracja.get()
        val słyszę = a.findViewById<Button>(R.id.dalej_button)!!
        val nieSłyszę = a.findViewById<Button>(R.id.cancel_button)!!
        val napis = a.findViewById<TextView>(R.id.skrot)!!
        repeat(4) { słyszę.performClick(); Host.run(50) } // three pages of instructions, then the test starts

        val poziomy = ArrayList<String>()
        // Loops until a result is set: each pass waits for a new label containing " @ ", records
        // it and answers it.
        while (shadowOf(a).resultIntent == null) {
            Aplikacja.czekaj { napis.text.contains(" @ ") && napis.text.toString() != poziomy.lastOrNull() || shadowOf(a).resultIntent != null }
            // Leaves the loop if the result arrived during the wait or the label no longer shows a
            // level.
            if (shadowOf(a).resultIntent != null || !napis.text.contains(" @ ")) break
            poziomy.add(napis.text.toString())
            (if (poziomy.size == 1) nieSłyszę else słyszę).performClick()
        }
        // Traced from the answers: not hearing 499 raises the level to 749, then each heard level
        // halves the gap to 499, dropping the fraction: (499+749)/2 = 624, then 561, 530, 514,
        // 506, 502 and 500.
        assertEquals(listOf(499, 749, 624, 561, 530, 514, 506, 502, 500).map { "1000Hz @ ${it}mB" }, poziomy)
        assertEquals(500L, shadowOf(a.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val wynik = shadowOf(a).resultIntent
        assertEquals(listOf(0), wynik.getIntArrayExtra("equalizers")!!.toList())
        // One more tap after the result is set closes the activity.
        słyszę.performClick()
        assertTrue(a.isFinishing)

        shadowOf(główna.get()).receiveResult(prośba.intent, Activity.RESULT_OK, wynik)
        // Restarting, starting and resuming bring the main screen back so it acts on the delivered
        // result.
        główna.restart().start().resume()
        Host.run(300)
        val nazwa = główna.get().supportFragmentManager.findFragmentByTag("DialogEQHp") as DialogFragment
        (nazwa.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.run(100)
        val serwis = Host.service(XenoAmpService::class.java).get()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.calibDefaultHp), serwis.currentProfile)
        // The saved profile's first EQUA value matches the single 0 band sent back in the result.
        assertEquals(0f, serwis.getAudioEffectByUid("EQUA")!![0])
    }
}
