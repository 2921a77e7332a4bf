package pl.dranonia.xenoamp.xenoservice

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import de.greenrobot.event.EventBus
import nl.komponents.kovenant.task
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pl.dranonia.android.save
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.xenoservice.Granie.czekaj
import pl.dranonia.xenoamp.xenoservice.Granie.komenda
import pl.dranonia.xenoamp.xenoservice.Granie.utwór
import pl.dranonia.xenoamp.xenoservice.Granie.zagraj
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val tmp = TemporaryFolder()
    private val zbieracz = Zbieracz()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun przed() { Granie.przygotuj(); EventBus.getDefault().register(zbieracz) }
    @After fun po() { EventBus.getDefault().unregister(zbieracz); Granie.sprzątnij() }

    // a play request prepares and starts Android's MediaPlayer, posts PLAYING and the
    // track's metadata, and goes to the next entry when the track completes.
    @Test
    fun playRequestPlaysLocalFileAndMovesOnAtCompletion() {
        val a = utwór(tmp, "a.mp3")
        val b = utwór(tmp, "b.mp3")
        val serwis = Granie.serwis()

        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(PlaylistAnonymous().apply { add(Entry(a)); add(Entry(b)) }, true, 0))
        czekaj { zbieracz.stany.any { it.state == PlaybackStateCompat.STATE_PLAYING } }
        Granie.czekajNaKolejny(serwis)
        assertEquals(DataSource.toDataSource(a), Granie.cień(serwis).dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, Granie.cień(serwis).state)
        assertEquals(a, zbieracz.ostatniUtwór())

        shadowOf(Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS)
        czekaj { XenoAmp.enginowa.cursor == 1 && serwis.pierwszyMp.player?.isPlaying == true }
        assertEquals(b, serwis.pierwszyMp.playable!!.path)
        assertEquals(b, zbieracz.ostatniUtwór())
    }

    // Errors the play request rests on: a file that can't be opened reports ERROR; an error while
    // playing (not handled by PrepareErrorLogger) ends the track, so the next entry plays.
    @Test
    fun unopenableFileReportsErrorAndErrorWhilePlayingMovesOn() {
        val zepsuty = tmp.newFile("x.mp3").path   // no media the player can read
        val serwis = Granie.serwis()
        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(PlaylistAnonymous().apply { add(Entry(zepsuty)) }, true, 0))
        czekaj { serwis.playbackState?.state == PlaybackStateCompat.STATE_ERROR }

        val a = utwór(tmp, "a.mp3", 60000)
        val b = utwór(tmp, "b.mp3", 60000)
        zagraj(serwis, a, b)
        Granie.cień(serwis).invokeErrorListener(1, -1004)
        czekaj { Granie.gra(serwis, b) }
    }

    // with the FFmpeg engine chosen (it can't load here) Android's MediaPlayer plays; the next
    // local entry waits prepared in the second player and is the one that plays on; a network entry
    // is not preloaded unless netBufferPref says so.
    @Test
    fun engineFallsBackAndNextLocalEntryIsPreloaded() {
        XenoAmp.enginePref = true
        val a = utwór(tmp, "a.mp3")
        val b = utwór(tmp, "b.mp3")
        val c = "http://127.0.0.1:9/c.mp3"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c), ShadowMediaPlayer.MediaInfo(3000, 0))
        val serwis = Granie.serwis()
        zagraj(serwis, a, b, c)
        assertEquals(true, serwis.pierwszyMp.player!!.isNative)
        val wstępny = serwis.drugiMp.player
        assertEquals(b, serwis.drugiMp.playable!!.path)

        shadowOf(Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS)
        czekaj { XenoAmp.enginowa.cursor == 1 && serwis.pierwszyMp.player?.isPlaying == true }
        assertSame(wstępny, serwis.pierwszyMp.player)
        Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle()
        assertNull(serwis.drugiMp.player)
    }

    // at start the saved engine list is played (autoplayPref) from the last track and position.
    @Test
    fun startResumesSavedListAtLastTrackAndPosition() {
        val a = utwór(tmp, "a.mp3")
        val b = utwór(tmp, "b.mp3", 60000)
        val serwis = Granie.wznów(a, b, graj = true, nr = 1, pozycja = 20000)
        czekaj { serwis.playbackState?.state == PlaybackStateCompat.STATE_PLAYING }
        assertEquals(b, serwis.pierwszyMp.playable!!.path)
        assertEquals(true, serwis.pierwszyMp.player!!.currentPosition >= 20000)
        assertEquals(0, XenoAmp.lastTrackPosition)
    }

    // started again with autoplayPref off, the player stands at the saved position and the state tells it.
    @Test
    fun startWithoutAutoplayReportsRestoredPosition() {
        val serwis = Granie.wznów(utwór(tmp, "a.mp3", 60000), graj = false, pozycja = 42200)
        czekaj { XenoAmp.lastTrackPosition == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(42200L, serwis.playbackState!!.position)
    }

    // the player's volume is the app's own volume times the track's replay gain; with
    // volGuardPref the equalizer's largest boost is taken off as well.
    @Test
    fun replayGainAndClippingGuardSetPlayerVolume() {
        val a = utwór(tmp, "a.mp3")
        RTrack(path = a, title = "Ala", trackGain = -6f).save()
        XenoAmp.xenoVolumeMemory = 32
        val serwis = Granie.serwis()
        zagraj(serwis, a)
        assertEquals(0.5f * 0.501f, Granie.cień(serwis).leftVolume, 0.002f)

        XenoAmp.volumeGuard = true
        serwis.getAudioEffectByUid("EQUA")!![0] = 600f
        assertEquals(0.5f * 0.251f, Granie.cień(serwis).leftVolume, 0.002f)
    }

    // the started service is in the foreground with the current track in its notification;
    // the notification's "next" action moves playback on.
    @Test
    fun notificationShowsTrackAndItsNextActionPlaysNext() {
        val a = utwór(tmp, "a.mp3")
        val b = utwór(tmp, "b.mp3")
        RTrack(path = a, title = "Ala").save()
        val serwis = Granie.serwis()
        app.startForegroundService(Intent(app, XenoAmpService::class.java))
        Host.deliverStartedServices()
        zagraj(serwis, a, b)
        assertEquals(1, shadowOf(serwis).lastForegroundNotificationId)
        val n = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1)
        assertEquals("Ala", shadowOf(n).contentTitle)
        n.actions[2].actionIntent.send()
        Host.deliverStartedServices()
        czekaj { Granie.gra(serwis, b) }
    }

    // NEXT on the last track silences it, as the stopped state says; PLAY then plays that track again
    @Test
    fun nextOnLastTrackStopsItAndPlayPlaysItAgain() {
        val a = utwór(tmp, "a.mp3", 60000)
        val b = utwór(tmp, "b.mp3", 60000)
        val serwis = Granie.serwis()
        zagraj(serwis, a, b, od = 1)
        komenda("next")
        czekaj { serwis.playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        assertNotEquals(true, serwis.pierwszyMp.player?.isPlaying)
        komenda("togglepause")
        czekaj { Granie.gra(serwis, b) }
    }

    // after STOP, PLAY plays the current track again, also with players that refuse to start once stopped (as on a device)
    @Test
    fun playAfterStopPlaysCurrentTrackAgain() {
        Granie.jakNaUrządzeniu()
        val a = utwór(tmp, "a.mp3", 60000)
        val serwis = Granie.serwis()
        zagraj(serwis, a, utwór(tmp, "b.mp3", 60000))
        komenda("stop")
        komenda("play")
        czekaj { serwis.pierwszyMp.player?.isPlaying == true }
        assertEquals(a, serwis.pierwszyMp.playable!!.path)
    }

    // PAUSE on a restored track not yet started (autoplay off) leaves it loaded at its position, as on a device; PLAY plays it
    @Test
    fun pauseOnLoadedTrackKeepsItAndPlayPlaysItFromThere() {
        Granie.jakNaUrządzeniu()
        val a = utwór(tmp, "a.mp3", 60000)
        val serwis = Granie.wznów(a, utwór(tmp, "b.mp3", 60000), graj = false, pozycja = 3900)
        Granie.czekajNaKolejny(serwis)
        komenda("pause")
        komenda("play")
        czekaj { serwis.pierwszyMp.player?.isPlaying == true }
        assertEquals(a, serwis.pierwszyMp.playable!!.path)
        assertEquals(0, serwis.pierwszyMp.playable!!.playCount)
        assertEquals(true, serwis.pierwszyMp.player!!.currentPosition >= 3900)
    }

    // a destroyed service's engine worker ends once its queued work has run
    @Test
    fun destroyedServicesEngineWorkerEnds() {
        val serwis = Granie.serwis()
        val wątek = AtomicReference<Thread>()
        task(serwis.engineCtx) { wątek.set(Thread.currentThread()) }
        Granie.sprzątnij()
        czekaj { wątek.get() != null }
        wątek.get().join(20000)
        assertFalse(wątek.get().isAlive)
    }
}
