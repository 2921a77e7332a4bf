package pl.dranonia.xenoamp.fragment

import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import android.widget.SeekBar
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.PasmaKorektora
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.Aplikacja
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.adapter.AdapterProfili
import pl.dranonia.xenoamp.event.EventDodaniaProfiluDsp
import pl.dranonia.xenoamp.helper.XenoApiTesters
import pl.dranonia.xenoamp.helper.XenoAudioCalibrators
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PasmaKorektora::class])
class EqualizerFragmentTest {
    @After fun koniec() = Aplikacja.sprzątnij()

    /** The equalizer screen, opened as the side menu opens it, and the player service it is bound to. */
    private fun ekran(): Pair<EqualizerFragment, XenoAmpService> {
        val f = Aplikacja.otwórz(Aplikacja.uruchom().get(), EqualizerFragment::class.java)
        Aplikacja.czekaj { (f.view?.findViewById<ViewGroup>(R.id.pojemnik)?.childCount ?: 0) > 0 }
        return f to Host.service(XenoAmpService::class.java).get()
    }

    /** The profile's effects get panels; the headphone curve moves the service's bands and "save" stores them. */
    @Test
    fun headphoneCurveIsAppliedAndSaved() {
        val (f, serwis) = ekran()
        val panele = f.view!!.findViewById<ViewGroup>(R.id.pojemnik)!!
        assertEquals(serwis.audioEffects.size, panele.childCount)
        assertTrue(f.view!!.findViewById<android.view.View>(R.id.equaView) != null)

        val eq = serwis.getAudioEffectByUid("EQUA")!!
        val przed = (0 until eq.size).map { eq[it] }
        val toolbar = f.view!!.findViewById<Toolbar>(R.id.equalizerAB)!!
        toolbar.menu.performIdentifierAction(R.id.applyHpCurve, 0)
        toolbar.menu.performIdentifierAction(R.id.save, 0)
        val krzywa = XenoAudioCalibrators().dajKorekcjęSłuchawekHK().mapIndexed { i, k ->
            (przed[i] + k * 100).coerceIn(XenoApiTesters.androidEqLoLevel, XenoApiTesters.androidEqHiLevel) }
        assertEquals(krzywa, (0 until eq.size).map { eq[it] })
        // presets.json in the data dir the app started with (the profile list is read once per process)
        val plik = AdapterProfili::class.java.getDeclaredField("plikJson").apply { isAccessible = true }.get(null) as XenoFile
        val zapisane = File(plik.path).readText()
        assertTrue(zapisane, zapisane.contains("\"value\":${krzywa[0]}"))
    }

    /** The bass slider drives the service's effect; values outside a band's range are held at its ends. */
    @Test
    fun valuesStayWithinTheirRange() {
        val (f, serwis) = ekran()
        val bas = f.view!!.findViewById<ViewGroup>(R.id.bassView)!!
        val suwak = (0 until (bas.findViewById<ViewGroup>(R.id.potLayout)!!).childCount).map { bas.findViewById<ViewGroup>(R.id.potLayout)!!.getChildAt(it) }.filterIsInstance<SeekBar>().single()
        suwak.progress = suwak.max / 2
        assertEquals((suwak.max / 2).toFloat(), serwis.getAudioEffectByUid("BASX")!![0])

        // a calibration result becomes the current profile, held within the equalizer's range
        EventBus.getDefault().post(EventDodaniaProfiluDsp("Kalibracja", IntArray(XenoApiTesters.androidEqFreqs.size) { if (it == 0) 5000 else -20 }))
        val eq = serwis.getAudioEffectByUid("EQUA")!!
        assertEquals(listOf(XenoApiTesters.androidEqHiLevel, -20f), listOf(eq[0], eq[1]))
        eq[1] = -100000f
        assertEquals(XenoApiTesters.androidEqLoLevel, eq[1])
    }
}
