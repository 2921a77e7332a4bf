/*
 * Drives MediaButtonIntentReceiver with media-key broadcasts and checks which service commands it
 * starts. klawisz builds a key event timed at the current uptime and sends it explicitly to the
 * receiver. It then idles the main looper so onReceive has run before any assertion. Started
 * services are read from the shadow application. The tests hand them to the service through
 * Host.deliverStartedServices, so each test chooses when a command takes effect.
 */
package pl.dranonia.xenoamp.xenoservice

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.xenoservice.Granie.czekaj
import pl.dranonia.xenoamp.xenoservice.Granie.utwór
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MediaButtonIntentReceiverTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun przed() = Granie.przygotuj()
    @After fun po() = Granie.sprzątnij()

    /** The system hands a media key to the app's receiver. */
    private fun klawisz(kod: Int, akcja: Int = KeyEvent.ACTION_DOWN) {
        // Down time and event time are the same and the repeat count is 0, so the event reads as a
        // fresh press.
        val t = SystemClock.uptimeMillis()
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(ComponentName(app, MediaButtonIntentReceiver::class.java))
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(t, t, akcja, kod, 0)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // two headset clicks within a second play the next track; the PAUSE key pauses.
    @Test
    fun headsetDoubleClickPlaysNextAndPauseKeyPauses() {
        val a = utwór(tmp, "a.mp3", 60000)
        val b = utwór(tmp, "b.mp3", 60000)
        val serwis = Granie.serwis()
        Granie.zagraj(serwis, a, b)

        klawisz(KeyEvent.KEYCODE_HEADSETHOOK)
        klawisz(KeyEvent.KEYCODE_HEADSETHOOK)
        // Right after the second click nothing has been started yet; the command comes only once
        // the clock passes the window.
        assertNull(shadowOf(app).peekNextStartedService())
        // 1100 ms of looper time passes the one-second window, after which the queued next command
        // is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS)
        Host.deliverStartedServices()
        czekaj { Granie.gra(serwis, b) }

        klawisz(KeyEvent.KEYCODE_MEDIA_PAUSE)
        Host.deliverStartedServices()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, serwis.playbackState!!.state)
    }

    // Key-ups and auto-repeats send nothing; with noHwButtons the keys are ignored.
    @Test
    fun keyUpRepeatAndDisabledButtonsSendNothing() {
        klawisz(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP)
        // The same broadcast as klawisz but with repeat count 1, an auto-repeat, which must send
        // nothing.
        val t = SystemClock.uptimeMillis()
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(ComponentName(app, MediaButtonIntentReceiver::class.java))
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 1)))
        shadowOf(Looper.getMainLooper()).idle()
        XenoAmp.commonPreferences.edit().putBoolean("noHwButtons", true).commit()
        klawisz(KeyEvent.KEYCODE_MEDIA_NEXT)
        // One check covers the key-up, the repeat and the press made with noHwButtons on, since
        // none of them may queue a start.
        assertNull(shadowOf(app).peekNextStartedService())

        // With the preference off again the same key does start the next command, so the silence
        // above came from the preference.
        XenoAmp.commonPreferences.edit().putBoolean("noHwButtons", false).commit()
        klawisz(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals("pl.dranonia.xenoamp.next", shadowOf(app).nextStartedService.action)
    }
}
