package pl.dranonia.xenoamp.xenoservice

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeadphoneJackTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun przed() = Granie.przygotuj()
    @After fun po() = Granie.sprzątnij()

    private val app get() = RuntimeEnvironment.getApplication()

    /** A track plays, then the headphones are pulled out. */
    private fun grajIOdłącz(): Pair<XenoAmpService, String> {
        val a = Granie.utwór(tmp, "a.mp3", 60000)
        val serwis = Granie.serwis()
        Granie.zagraj(serwis, a)
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        shadowOf(Looper.getMainLooper()).idle()
        return serwis to a
    }

    // Headphones pulled out pause playback (jackPrefs); plugged back in, the track plays on (jackPrefsOn).
    @Test
    fun unplugPausesAndPlugResumes() {
        val (serwis, a) = grajIOdłącz()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, serwis.playbackState!!.state)
        app.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        Granie.czekaj { Granie.gra(serwis, a) }
    }

    // after the unplug's pause the user played and paused (speaker keys); plugging back in leaves that pause alone.
    @Test
    fun plugAfterUsersOwnPauseStaysPaused() {
        val (serwis, _) = grajIOdłącz()
        listOf("play", "pause").forEach { Granie.komenda(it) }
        app.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, serwis.playbackState!!.state)
    }

    // after the unplug's pause the user stopped (STOP key); plugging back in leaves playback stopped.
    @Test
    fun plugAfterUsersStopStaysStopped() {
        val (serwis, _) = grajIOdłącz()
        Granie.komenda("stop")
        app.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlaybackStateCompat.STATE_STOPPED, serwis.playbackState!!.state)
    }
}
