package pl.dranonia.xenoamp

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MotionEvent
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.xenoamp.xenoservice.Granie
import pl.dranonia.xenoamp.xenowidget.UnlockWidget
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class XenoLockActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun przed() = Granie.przygotuj()
    @After fun po() = Palec.sprzątnij()

    /** The screen goes off: the lock-screen control the app started, if any. */
    private fun wyłączEkran(): Intent? {
        shadowOf(app).clearNextStartedActivities()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        return generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == XenoLockActivity::class.java.name }
    }

    /** A drag from the padlock to the ring button [dx],[dy] (in ring radii) away. */
    private fun przeciągnij(w: UnlockWidget, dx: Int, dy: Int) {
        val (x, y, r) = Triple(w.width / 2f, w.height / 2f, minOf(w.width, w.height) * 0.4f)
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 1f).forEachIndexed { i, (akcja, k) ->
            w.dispatchTouchEvent(MotionEvent.obtain(0, 10L * i, akcja, x + dx * r * k, y + dy * r * k, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS)
    }

    /** The icons the widget draws (resource names). */
    private fun ikony(w: UnlockWidget) = Canvas().also { w.draw(it) }.let { shadowOf(it).description }

    // with "Lock screen" at "1", the screen going off while a track plays shows the lock-screen
    // control over the lock screen, its play/pause showing the player's state; a second screen-off meets the
    // one control (launched single-instance); its next and play/pause drive the player, unlock closes it; at "0" nothing shows.
    @Test
    fun screenOffWhilePlayingShowsTheLockScreenControl() {
        Palec.uruchom()
        val a = Granie.utwór(tmp, "a.mp3", 60000)
        val b = Granie.utwór(tmp, "b.mp3", 60000)
        val serwis = Granie.serwis()
        Granie.zagraj(serwis, a, b)
        XenoAmp.commonPreferences.edit().putString("lockScrPrefs", "0").commit()
        assertNull(wyłączEkran())

        XenoAmp.commonPreferences.edit().putString("lockScrPrefs", "1").commit()
        val blokada = Robolectric.buildActivity(XenoLockActivity::class.java, wyłączEkran()!!).setup().get()
        assertTrue(blokada.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        val widżet = blokada.findViewById<UnlockWidget>(R.id.unlockWidget)
        Granie.czekaj { "ic_media_pause" in ikony(widżet) }
        // A second screen-off starts it again: its launch mode, as the system reads it, reuses the one up (Robolectric keeps no tasks)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_INSTANCE, app.packageManager.getActivityInfo(wyłączEkran()!!.component!!, 0).launchMode)
        przeciągnij(widżet, 1, 0)
        Granie.czekaj { Granie.gra(serwis, b) }
        przeciągnij(widżet, 0, -1)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, serwis.playbackState!!.state)
        Granie.czekaj { "ic_media_play" in ikony(widżet) }
        przeciągnij(widżet, 0, 1)
        assertTrue(blokada.isFinishing)
    }
}
