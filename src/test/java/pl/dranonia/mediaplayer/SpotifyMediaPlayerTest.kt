/*
 * Plays a two-track Spotify queue through XenoAmpService with the user marked as signed in and the
 * Web API answered by a local WebStandIn. It then advances the main looper's clock and expects the
 * service to be playing the second track. Zbieracz, registered on the default EventBus, records
 * every EventAuthSpotify posted in the meantime, and the test requires that none are.
 */
package pl.dranonia.mediaplayer

import android.os.Looper
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.io.FSSpotify
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Biblioteka
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.event.EventAuthSpotify
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SpotifyMediaPlayerTest {
    /**
     * EventBus finds onEvent by its name and parameter type. The list is thread-safe because
     * events may be posted from outside the test thread.
     */
    class Zbieracz {
        val zdarzenia = CopyOnWriteArrayList<Boolean>()
        fun onEvent(e: EventAuthSpotify) { zdarzenia.add(e.data) }
    }

    private val zbieracz = Zbieracz()

    @After
    fun po() {
        EventBus.getDefault().unregister(zbieracz)
        Host.endServices()
    }

    // with the user signed in, the SDK player (a silent stand-in) plays the first track; when it ends,
    // the service moves on to the next one
    @Test
    fun aSpotifyTrackPlaysAndItsEndMovesTheServiceToTheNextTrack() {
        Biblioteka.zalogowany()
        val (t1, t2) = listOf("t1", "t2").map { "${FSSpotify.FSDIR_SPOTIFY_TENTRY}?$it" }
        // Every api.spotify.com request gets a JSON body whose id is the last path segment, so
        // each track id the app asks for comes back as itself.
        WebStandIn("api.spotify.com") { ex -> WebStandIn.reply(ex, """{"id":"${ex.requestURI.path.substringAfterLast('/')}","name":"Utwór"}""") }.use {
            // Services left by an earlier test are ended first, because they would otherwise also
            // react to the event posted here.
            Host.endLeftovers()
            EventBus.getDefault().register(zbieracz)
            val serwis = Host.service(XenoAmpService::class.java).get()
            Host.await(300) { serwis.playbackState != null }

            EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(PlaylistAnonymous().apply { add(Entry(t1)); add(Entry(t2)) }, true, 0))
            Host.await(300) { serwis.pierwszyMp.playable?.path == t1 && serwis.pierwszyMp.player?.isPlaying == true }
            // This jumps 31 s of main-looper time in one step, with no real waiting. The next wait
            // then expects t2 to be playing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
            Host.await(300) { serwis.pierwszyMp.playable?.path == t2 && serwis.pierwszyMp.player?.isPlaying == true }
            // An empty list shows that no Spotify auth event was posted during playback.
            assertEquals(emptyList<Boolean>(), zbieracz.zdarzenia.toList())
        }
    }
}
