/*
 * Checks the ViPER4Android handoff from end to end. A receiver registered in the test answers the
 * driver-status, equalizer and takeover queries the way the driver does. The main screen's side
 * menu opens the settings, and clicks on the "viperEqPref" preference turn the setting on and then
 * off. What the app sent is read back from Robolectric's list of broadcast intents, filtered by
 * the driver's action prefix. The profile's EQUV bands are set after playback starts, so the
 * values sent in SET_EQUALIZER can be compared with them.
 */
package pl.dranonia.xenoamp.xenoservice

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.Palec
import pl.dranonia.xenoamp.PasmaKorektora
import pl.dranonia.xenoamp.Preferences11
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterProfili
import pl.dranonia.xenoamp.dsp.DSPProfilePot
import pl.dranonia.xenoamp.fragment.NewPrefsFragment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PasmaKorektora::class])
class ViperDriverTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Every action the receiver listens to, and every action the test checks, is this prefix plus
     * a short name.
     */
    private val v = "com.vipercn.viper4android_v2."

    @After fun po() = Palec.sprzątnij()

    /** With the setting on and the driver ready, the player takes ViPER4Android over, enables it and sends the profile's
     *  ViPER bands, as many as the driver reports; off releases it. */
    @Test
    fun viperIsTakenOverAndReleased() {
        Granie.przygotuj()
        val app = RuntimeEnvironment.getApplication()
        // the effect driver: answers the app's queries as ViPER4Android does
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // The reply is chosen by the request's action suffix, and any action other than
                // the two queries is answered as a takeover. The takeover reply echoes the
                // request's token with granted true, so the later release can be matched against
                // it. The band frequencies come out as 31.25 * (2 shl i): 62.5 for band 0,
                // doubling up to 32000 for band 9.
                app.sendBroadcast(when (i.action!!.removePrefix(v)) {
                    "QUERY_DRIVERSTATUS" -> Intent(v + "QUERY_DRIVERSTATUS_RESULT").putExtra("driver_ready", true).putExtra("enabled", false)
                    "QUERY_EQUALIZER" -> Intent(v + "QUERY_EQUALIZER_RESULT").putExtra("equalizer_enabled", false).putExtra("equalizer_bandcount", 10)
                            .putExtra("equalizer_bandfreq", FloatArray(10) { 31.25f * (2 shl it) })
                    else -> Intent(v + "TAKEOVER_EFFECT_RESULT").putExtra("token", i.getIntExtra("token", 0)).putExtra("granted", true)
                })
            }
        }, IntentFilter().apply { listOf("QUERY_DRIVERSTATUS", "QUERY_EQUALIZER", "TAKEOVER_EFFECT").forEach { addAction(v + it) } })
        val ekran = Palec.uruchom()
        val serwis = Granie.serwis()
        Granie.zagraj(serwis, Granie.utwór(tmp, "a.mp3", 600000))
        // Ten bands whose values are 0, 100, … 900 match the band count the receiver reports, and
        // the SET_EQUALIZER check expects exactly these values back, in order.
        AdapterProfili.getItem(serwis.currentProfile!!)!!.EQUV = List(10) { DSPProfilePot(-1200f, 1200f, 100f * it, 0f) }   // the profile's ViPER bands
        Palec.menuBoczne(ekran, ekran.getString(R.string.mainMenuPrefs))
        // The started-activity queue may hold other intents first, so it is drained until the
        // Preferences11 intent appears; first throws if none does.
        val ustawienia = generateSequence { shadowOf(ekran).nextStartedActivity }.first { it.component == ComponentName(ekran, Preferences11::class.java) }
        val viper = (Robolectric.buildActivity(Preferences11::class.java, ustawienia).setup().get().supportFragmentManager
                .findFragmentById(R.id.content) as NewPrefsFragment).findPreference("viperEqPref")!!
        val wysłane = { akcja: String -> shadowOf(app).broadcastIntents.filter { it.action == v + akcja } }

        // After the first click, Host.run(300) lets the query and takeover replies come back.
        // Exactly one SET_ENABLED with enabled true must follow, and the last SET_EQUALIZER that
        // carries bandvalues must hold the profile's ten values.
        viper.performClick()
        Host.run(300)
        assertEquals(listOf(true), wysłane("SET_ENABLED").map { it.getBooleanExtra("enabled", false) })
        assertEquals(List(10) { 100f * it }, wysłane("SET_EQUALIZER").mapNotNull { it.getFloatArrayExtra("bandvalues") }.last().toList())
        viper.performClick()
        Host.run(100)
        // Exactly one RELEASE_EFFECT must carry the last takeover's token; the defaults 1 and 0
        // differ, so a missing extra on either side cannot make the two match.
        assertEquals(listOf(wysłane("TAKEOVER_EFFECT").last().getIntExtra("token", 1)), wysłane("RELEASE_EFFECT").map { it.getIntExtra("token", 0) })
    }
}
