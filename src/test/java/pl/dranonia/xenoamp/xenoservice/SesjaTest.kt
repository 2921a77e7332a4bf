package pl.dranonia.xenoamp.xenoservice

import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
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
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.xenoservice.Granie.czekaj
import pl.dranonia.xenoamp.xenoservice.Granie.utwór

/** The playback session as outside controllers (a car, a media browser, the system's media controls) use it. */
@RunWith(RobolectricTestRunner::class)
class SesjaTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun przed() = Granie.przygotuj()
    @After fun po() = Granie.sprzątnij()

    /** The system's media-session service hands a controller's "play this media id" to the session. */
    private fun grajOdKontrolera(s: XenoAmpService, id: String) {
        val sesja = XenoAmpService::class.java.getDeclaredField("sesja").apply { isAccessible = true }.get(s) as MediaSessionCompat
        val fw = sesja.mediaSession
        val stub = fw.javaClass.getDeclaredField("mCbStub").apply { isAccessible = true }.get(fw)
        stub.javaClass.getMethod("onPlayFromMediaId", String::class.java, Int::class.java, Int::class.java, String::class.java, Bundle::class.java)
                .invoke(stub, "com.example.car", 1, 1000, id, null)
    }

    // Job 17: the session offers play-from-media-id, and a browsed item's media id plays in its folder, from it
    @Test
    fun klientGraElementPoJegoMediaId() {
        utwór(tmp, "a.mp3")
        val b = utwór(tmp, "b.mp3")
        utwór(tmp, "c.mp3")
        val serwis = Granie.serwis()
        assertEquals(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID, serwis.playbackState!!.actions and PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
        grajOdKontrolera(serwis, b)
        czekaj { Granie.gra(serwis, b) }
        assertEquals(3, XenoAmp.enginowa.size)
        assertEquals(b, XenoAmp.enginowa.current!!.path)
    }
}
