package pl.dranonia.xenoamp.xenoservice

import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.session.IMediaControllerCallback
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
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.xenoservice.Granie.czekaj
import pl.dranonia.xenoamp.xenoservice.Granie.utwór
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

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

    // the session offers play-from-media-id, and a browsed item's media id plays in its folder, from it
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

    // controllers get every state change on the main thread, also the stop at the end of the list that
    // the engine's thread makes (two threads broadcasting at once crash in beginBroadcast)
    @Test
    fun stanDochodziDoKontrolerówZGłównegoWątku() {
        val a = utwór(tmp, "a.mp3", 300)
        val serwis = Granie.serwis()
        val stany = CopyOnWriteArrayList<Pair<Int, Boolean>>()   // state, given on the main thread
        val wiązanie = Binder()
        val słuchacz = Proxy.newProxyInstance(IMediaControllerCallback::class.java.classLoader, arrayOf(IMediaControllerCallback::class.java)) { _, m, arg ->
            if (m.name == "onPlaybackStateChanged") stany.add((arg[0] as PlaybackStateCompat).state to (Looper.myLooper() == Looper.getMainLooper()))
            if (m.name == "asBinder") wiązanie else null
        } as IMediaControllerCallback
        serwis.sessionToken.extraBinder.registerCallbackListener(słuchacz)

        Granie.zagraj(serwis, a)
        czekaj { stany.any { it.first == PlaybackStateCompat.STATE_STOPPED } }
        assertEquals(emptyList<Pair<Int, Boolean>>(), stany.filter { !it.second })
    }

    // a media id is the entry's path as it is, also with a '#' in the file's name
    @Test
    fun mediaIdZKratkąGraTenPlik() {
        val c = utwór(tmp, "c4 #4.mp3")
        val serwis = Granie.serwis()
        grajOdKontrolera(serwis, c)
        czekaj { Granie.gra(serwis, c) }
    }
}
