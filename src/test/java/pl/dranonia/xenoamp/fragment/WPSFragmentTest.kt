package pl.dranonia.xenoamp.fragment

import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.android.save
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.xenoservice.Granie
import pl.dranonia.xenoamp.xenoservice.Granie.czekaj
import pl.dranonia.xenoamp.xenoservice.Granie.gra
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WPSFragmentTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun przed() = Granie.przygotuj()
    @After fun po() = Granie.sprzątnij()

    private val serwis get() = Host.service(XenoAmpService::class.java).get()
    private fun ekran(a: NewMainActivity) = (a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as WPSFragment).view!!

    /** The texts a view draws visibly (alpha above 0). */
    private fun widoczneNapisy(v: View) = ArrayList<String>().also { napisy ->
        v.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { if (paint.alpha > 0) napisy += text }
        })
    }

    /** A finger on the now-playing screen's gesture layer (or [cel]), 10 ms between points. */
    private fun dotyk(ekran: View, vararg punkty: Pair<Float, Float>, cel: Int = R.id.gesty) {
        val t = SystemClock.uptimeMillis()
        punkty.forEachIndexed { i, (x, y) ->
            val akcja = when (i) { 0 -> MotionEvent.ACTION_DOWN; punkty.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            ekran.findViewById<View>(cel).dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, akcja, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    // a leftward fling plays the next track; a tap outside the middle band pauses and resumes.
    @Test
    fun flingPlaysNextAndTapPausesAndResumes() {
        val a = Granie.utwór(tmp, "a.mp3", 60000)
        val b = Granie.utwór(tmp, "b.mp3", 60000)
        val wps = ekran(Granie.uruchom())
        Granie.zagraj(serwis, a, b)

        dotyk(wps, 300f to 40f, 220f to 40f, 120f to 40f, 40f to 40f)
        czekaj { gra(serwis, b) }
        dotyk(wps, 160f to 20f, 160f to 20f)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, serwis.playbackState!!.state)
        assertEquals(false, serwis.pierwszyMp.player!!.isPlaying)
        dotyk(wps, 160f to 20f, 160f to 20f)
        czekaj { gra(serwis, b) }
    }

    // a tap in the middle band gives the playing track one star more than the library holds,
    // shows the stars and stores the rating. The track's title ends shown on the text surface.
    @Test
    fun tapInMiddleBandAddsStarToPlayingTrack() {
        val a = Granie.utwór(tmp, "a.mp3", 60000)
        RTrack(path = a, title = "Ala", rating10 = 4).save()
        val wps = ekran(Granie.uruchom())
        Granie.zagraj(serwis, a)
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS)   // the screen takes the new track's texts and rating

        val środek = wps.findViewById<View>(R.id.RootView).height / 2f
        dotyk(wps, 160f to środek, 160f to środek)
        assertEquals("★★★☆☆", wps.findViewById<TextView>(R.id.gwiazdki).text.toString())
        czekaj { Realm.getDefaultInstance().use { it.where(RTrack::class.java).equalTo("path", a).findFirst()!!.rating10 } == 6 }
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)   // the texts' entry animation has run
        assertTrue("Ala" in widoczneNapisy(wps.findViewById(R.id.textSurfejs)))
    }

    // a drag along the ring's band, from 12 to 3 o'clock, seeks to a quarter of the track; it plays on.
    @Test
    fun dragAlongRingSeeks() {
        val a = Granie.utwór(tmp, "a.mp3", 60000)
        RTrack(path = a, title = "Ala", duration = 60000).save()
        val wps = ekran(Granie.uruchom())
        Granie.zagraj(serwis, a)
        val koło = wps.findViewById<View>(R.id.kolo)
        val (x, y, r) = listOf(koło.left + koło.width / 2f, koło.top + koło.height / 2f, koło.width * 0.44f)
        val t = SystemClock.uptimeMillis()
        dotyk(wps, x to y - r, x + r * 0.7f to y - r * 0.7f, x + r to y, cel = R.id.RootView)
        val poSkoku = serwis.pierwszyMp.player!!.currentPosition - 15000   // played on since the finger left the ring
        assertTrue(poSkoku in 0..SystemClock.uptimeMillis() - t)
        assertTrue(gra(serwis, a))
    }
}
