package pl.dranonia.xenoamp

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBuild
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.fragment.EqualizerFragment
import pl.dranonia.xenoamp.helper.XenoApiTesters
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.io.ByteArrayOutputStream
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PasmaKorektora::class])
class XenoRoomCalibActivityTest {
    private var sieć: WebStandIn? = null

    /**
     * The microphone, at 48 kHz in real time: white noise, flat or through one low-pass pole (loud bass, treble
     * falling 6 dB/octave).
     */
    class Mikrofon(private val dolnoprzepustowy: Boolean) : ShadowAudioRecord.AudioRecordSource {
        /**
         * A fixed seed makes every run read the same noise.
         */
        private val los = Random(1)
        /**
         * Filter state carried across reads, so the low-pass signal runs on smoothly from one
         * buffer to the next.
         */
        private var y = 0.0
        override fun readInShortArray(a: ShortArray, off: Int, ile: Int, blocking: Boolean): Int {
            for (i in off until off + ile) {
                // The low-pass branch keeps 0.99 of the last sample and adds fresh noise, so slow
                // components build up; its steady spread is about 300/sqrt(1-0.99²) ≈ 2127,
                // against 1000 for flat noise.
                y = if (dolnoprzepustowy) 0.99 * y + 300 * los.nextGaussian() else 1000 * los.nextGaussian()
                a[i] = y.toInt().toShort()
            }
            // At 48 samples per millisecond, a read of 4800 samples sleeps 100 ms, pacing the data
            // like a live microphone.
            Thread.sleep(ile / 48L)
            return ile
        }
    }

    /**
     * Each test starts with the low-pass microphone and the recording permission granted.
     */
    @Before fun mikrofon() {
        ShadowAudioRecord.setSource(Mikrofon(true))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Clears the audio source, so the next test does not inherit this microphone.
     */
    @After fun koniec() { sieć?.close(); ShadowAudioRecord.clearSource(); Aplikacja.sprzątnij() }


    /**
     * Builds the activity from the given intent, or a plain one, and waits until its page index
     * leaves 15 before the caller reads the page it settled on.
     */
    private fun kalibracja(intent: Intent = Intent(RuntimeEnvironment.getApplication(), XenoRoomCalibActivity::class.java)): XenoRoomCalibActivity {
        val a = Robolectric.buildActivity(XenoRoomCalibActivity::class.java, intent).setup().get()
        Aplikacja.czekaj { a.aktualnaStrona != 15 }
        return a
    }

    /**
     * from the equalizer's menu, with this device's microphone data, a chirp is recorded and its
     * inverted response comes back to the main screen as a named profile.
     */
    @Test
    fun roomResponseBecomesAProfile() {
        sieć = WebStandIn { }
        val główna = Aplikacja.uruchom()
        Aplikacja.otwórz(główna.get(), EqualizerFragment::class.java)
        Host.run(300)
        główna.get().findViewById<Toolbar>(R.id.equalizerAB)!!.menu.performIdentifierAction(R.id.roomCalib, 0)
        val prośba = shadowOf(główna.get()).nextStartedActivityForResult
        assertEquals(101, prośba.requestCode)
        główna.pause().stop()

        val a = kalibracja(prośba.intent)
        assertEquals(0, a.aktualnaStrona)
        val dalej = a.findViewById<Button>(R.id.dalej_button)!!
        repeat(4) { dalej.performClick(); Host.run(50) } // three pages of instructions, then the recording
        // Recording runs in real time through the paced microphone, hence the 20 s limit on the
        // wait for a result.
        Aplikacja.czekaj(20000) { shadowOf(a).resultIntent != null }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val korekcja = shadowOf(a).resultIntent.getIntArrayExtra("equalizers")!!
        assertEquals(XenoApiTesters.androidEqFreqs.size, korekcja.size)
        // With the low-pass microphone the first band is loudest, so its correction is lower than
        // the last band's; the list is the failure message.
        assertTrue(korekcja.toList().toString(), korekcja.first() < korekcja.last()) // loud bass is turned down, weak treble up
        dalej.performClick()
        assertTrue(a.isFinishing)

        // Hands the result back to the main screen as the system would deliver it.
        shadowOf(główna.get()).receiveResult(prośba.intent, Activity.RESULT_OK, shadowOf(a).resultIntent)
        główna.restart().start().resume()
        Host.run(300)
        val nazwa = główna.get().supportFragmentManager.findFragmentByTag("eqRoomNameDialog") as DialogFragment
        (nazwa.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.run(100)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.calibDefaultRoom), Host.service(XenoAmpService::class.java).get().currentProfile)
    }

    /** A newer device list from the server is taken; a device with no data calibrates its microphone and mails the response. */
    @Test
    fun deviceDataDecidesTheCalibration() {
        // Builds the zipped list in memory: one devices.xml with a single entry for model Nowy,
        // whose microphone response has two points.
        val zip = ByteArrayOutputStream().also { b -> ZipOutputStream(b).use { z ->
            z.putNextEntry(ZipEntry("devices.xml"))
            z.write("""<DeviceEntries Seqence="2"><DeviceEntry Name="Nowy"><MicrophoneResponse Frequency="20" Response="0" />
                <MicrophoneResponse Frequency="24000" Response="0" /></DeviceEntry></DeviceEntries>""".toByteArray())
        } }.toByteArray()
        // Serves the zip at /devices.zip and answers 404 for every other path.
        sieć = WebStandIn("calibration-data.example") { ex ->
            if (ex.requestURI.path == "/devices.zip") { ex.sendResponseHeaders(200, zip.size.toLong()); ex.responseBody.write(zip) } else WebStandIn.reply(ex, "", 404)
        }
        Host.prepare()
        // The short run that follows gives the app time to take the served list before any
        // calibration starts.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) // the network comes up
        Host.run(50)
        ShadowBuild.setModel("Nowy")
        // The model named in the served list opens on page 0.
        assertEquals(0, kalibracja().aktualnaStrona)

        ShadowBuild.setModel("Nieznany")
        // The unknown model is measured with flat noise.
        ShadowAudioRecord.setSource(Mikrofon(false))
        val a = kalibracja()
        assertEquals(7, a.aktualnaStrona)
        val dalej = a.findViewById<Button>(R.id.dalej_button)!!
        repeat(5) { dalej.performClick(); Host.run(50) } // four pages of instructions, then the recording
        // The mail chooser appearing shows that the recording finished; the wait allows up to 20
        // s.
        Aplikacja.czekaj(20000) { shadowOf(a).peekNextStartedActivity() != null }
        val wybór = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, wybór.action)
        val list = wybór.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("calibration@reports.example"), list.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val raport = list.getStringExtra(Intent.EXTRA_TEXT)!!
        // The report must begin with the unknown model's entry and a first point at 20.0 Hz.
        assertTrue(raport, raport.startsWith("<DeviceEntry Name=\"Nieznany\"><MicrophoneResponse Frequency=\"20.0\" Response=\""))
        assertEquals(117, Regex("<MicrophoneResponse ").findAll(raport).count())
    }
}
