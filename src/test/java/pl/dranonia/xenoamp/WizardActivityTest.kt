package pl.dranonia.xenoamp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import nurik.wizard.ui.StepPagerStrip
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WizardActivityTest {
    private val ekrany = ArrayList<ActivityController<*>>()

    @After fun po() {
        ekrany.forEach { it.pause().stop().destroy() }   // off the app's event bus
        Aplikacja.sprzątnij()
    }

    private fun widoki(v: View): List<View> =
            listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { widoki(g.getChildAt(it)) } } ?: emptyList())

    /** The texts of the page the pager shows (titles, descriptions, choices). */
    private fun napisy(k: WizardActivity) = widoki(k.supportFragmentManager.fragments.first { it.userVisibleHint && it.view != null }.view!!)
            .filterIsInstance<TextView>()

    private fun wybierz(k: WizardActivity, etykieta: Int) {
        napisy(k).filterIsInstance<CompoundButton>().first { it.text == k.getString(etykieta) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dalej(k: WizardActivity) {
        k.findViewById<Button>(R.id.next_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun przegląd(k: WizardActivity) = napisy(k).map { it.text.toString() }

    private fun słowa(k: WizardActivity, vararg id: Int) = id.map { if (it == 0) "" else k.getString(it) }

    /** Picks on the two required pages and walks on past the rest to the review. */
    private fun doPrzeglądu(k: WizardActivity, głośność: Int) {
        wybierz(k, głośność)
        dalej(k)
        wybierz(k, R.string.wizardClipForbid)
        repeat(4) { dalej(k) }
    }

    // the first start opens the wizard; a page shows its choices and Next waits for a required pick;
    // picks are applied as the pager moves on; the review lists every page with what was picked; Done closes it.
    @Test
    fun firstStartOpensWizardThatAppliesAndReviewsPicks() {
        val główna = Aplikacja.uruchom().also { ekrany += it }.get()
        val intencja = generateSequence { shadowOf(główna).nextStartedActivity }.first { it.component?.className == WizardActivity::class.java.name }
        assertTrue(XenoAmp.commonPreferences.getBoolean("WizardDialogPopupShown", false))
        val k = Robolectric.buildActivity(WizardActivity::class.java, intencja).setup().also { ekrany += it }.get()
        val pasek = k.findViewById<StepPagerStrip>(R.id.strip)
        val naprzód = k.findViewById<Button>(R.id.next_button)

        assertEquals(6, pasek.pageCount)
        assertEquals(słowa(k, R.string.wizardVolTitle, R.string.wizardVolDesc, R.string.wizardVolSys, R.string.wizardVolXeno), przegląd(k))
        assertFalse(naprzód.isEnabled)
        wybierz(k, R.string.wizardVolSys)
        assertTrue(naprzód.isEnabled)
        dalej(k)
        assertTrue(XenoAmp.brokenVol)
        assertEquals(1, pasek.currentPage)

        wybierz(k, R.string.wizardClipForbid)
        repeat(4) { dalej(k) }
        assertTrue(XenoAmp.volumeGuard)
        assertEquals(5, pasek.currentPage)
        assertEquals(słowa(k, R.string.wizardVolTitle, R.string.wizardVolSys, R.string.wizardClipTitle, R.string.wizardClipForbid,
                R.string.wizardCalibTitle, 0, R.string.wizardSourceTitle, 0, R.string.wizardJackTitle, 0), przegląd(k))
        assertEquals(k.getString(R.string.Done), naprzód.text.toString())
        dalej(k)
        assertTrue(k.isFinishing)
    }

    // A tap on a review row goes back to that page; Next then reads Summary and returns straight to the
    // review, applying the changed pick on the way.
    @Test
    fun editingFromReviewReturnsToReviewAndAppliesTheNewPick() {
        val k = Robolectric.buildActivity(WizardActivity::class.java).setup().also { ekrany += it }.get()
        doPrzeglądu(k, R.string.wizardVolSys)
        (napisy(k).first { it.text == k.getString(R.string.wizardVolTitle) }.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(k.getString(R.string.Summary), k.findViewById<Button>(R.id.next_button).text.toString())

        wybierz(k, R.string.wizardVolXeno)
        dalej(k)
        assertFalse(XenoAmp.brokenVol)
        assertEquals(5, k.findViewById<StepPagerStrip>(R.id.strip).currentPage)
        assertEquals(k.getString(R.string.wizardVolXeno), przegląd(k)[1])
    }
}
