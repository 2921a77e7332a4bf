package pl.dranonia.xenoamp.xenoservice

import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import de.greenrobot.event.EventBus
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.io.FSXeno
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** What the screens receive on EventBus. */
class Zbieracz {
    val stany = CopyOnWriteArrayList<PlaybackStateCompat>()
    val metadane = CopyOnWriteArrayList<MediaMetadataCompat>()
    fun onEvent(s: PlaybackStateCompat) { stany.add(s) }
    fun onEvent(m: MediaMetadataCompat) { metadane.add(m) }
    fun ostatniUtwór(): String? = metadane.lastOrNull()?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
}

/** Test side of playback: audio files the shadow player knows, waits, and a started XenoAmpService. */
object Granie {
    /** An (empty) audio file that ShadowMediaPlayer "plays" for [ms]. */
    fun utwór(tmp: TemporaryFolder, nazwa: String, ms: Int = 3000): String {
        val f = tmp.newFile(nazwa)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.path), ShadowMediaPlayer.MediaInfo(ms, 0))
        return f.path
    }

    /** Each test starts like a fresh install: no services yet and no engine list saved by an earlier test
     *  (FSXeno.dirMetaEngine is fixed once per process, so all tests share it). */
    fun przygotuj() {
        Host.endLeftovers()
        File(FSXeno.dirMetaEngine).run { delete(); parentFile.mkdirs() }
    }

    /** Bounded wait (20 s of real time) while the main looper and the app's threads run. */
    fun czekaj(warunek: () -> Boolean) {
        val koniec = System.currentTimeMillis() + 20000
        while (!warunek()) {
            if (System.currentTimeMillis() > koniec) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** The service as the system creates it, once its own autoplay request (onCreate) has settled. */
    fun serwis(): XenoAmpService {
        val s = Host.service(XenoAmpService::class.java).get()
        czekaj { s.playbackState != null }
        return s
    }

    /** The app starts again with the queue [kolejka] saved, at its entry [nr] and [pozycja] ms, autoplayPref [graj]. */
    fun wznów(vararg kolejka: String, graj: Boolean, nr: Int = 0, pozycja: Int = 0): XenoAmpService {
        File(FSXeno.dirMetaEngine).writeText("#EXTM3U\n" + kolejka.joinToString("\n") + "\n")
        XenoAmp.commonPreferences.edit().putBoolean("autoplayPref", graj).commit()
        XenoAmp.lastTrackNumber = nr
        XenoAmp.lastTrackPosition = pozycja
        return serwis()
    }

    /** Plays the list from [od] and waits, as real track lengths give it, until a local next entry is preloaded. */
    fun zagraj(s: XenoAmpService, vararg ścieżki: String, od: Int = 0) {
        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(PlaylistAnonymous().apply { ścieżki.forEach { add(Entry(it)) } }, true, od))
        czekaj { Granie.gra(s, ścieżki[od]) }
        if (ścieżki.getOrNull(od + 1)?.startsWith("/") == true) czekajNaKolejny(s)
    }

    /** [ścieżka] is playing: its player runs and the state says so. */
    fun gra(s: XenoAmpService, ścieżka: String) = s.pierwszyMp.playable?.path == ścieżka &&
            s.pierwszyMp.player?.isPlaying == true && s.playbackState?.state == PlaybackStateCompat.STATE_PLAYING

    fun czekajNaKolejny(s: XenoAmpService) = czekaj {
        s.drugiMp.player?.andMp?.let { (Shadow.extract(it) as ShadowMediaPlayer).state == ShadowMediaPlayer.State.PREPARED } == true
    }

    /** The launcher (or another app) starts the main activity; the system binds the service for it. */
    fun uruchom(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): NewMainActivity {
        Host.prepare()
        return Robolectric.buildActivity(NewMainActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), NewMainActivity::class.java)).setup().get()
    }

    /** The user's key or the notification's button ([akcja]: play, pause, stop, next, ...), as the service gets it. */
    fun komenda(akcja: String) {
        val app = RuntimeEnvironment.getApplication()
        app.startService(Intent(app, XenoAmpService::class.java).setAction("pl.dranonia.xenoamp.$akcja"))
        Host.deliverStartedServices()
    }

    /** Every player the app creates from now on refuses calls in a wrong state as a device's does (error -38), not silently. */
    fun jakNaUrządzeniu() = ShadowMediaPlayer.setCreateListener { _, cień -> cień.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }

    fun cień(s: XenoAmpService): ShadowMediaPlayer = Shadow.extract(s.pierwszyMp.player!!.andMp!!)

    fun sprzątnij() {
        Host.endServices()
    }
}
