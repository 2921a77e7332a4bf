package pl.dranonia.mediaplayer

import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.io.FSSpotify
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.event.EventAuthSpotify
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SpotifyMediaPlayerTest {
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

    // The SDK (a stand-in here) can't log in or play: the Spotify engine takes the track and reports the failure.
    @Test
    fun aSpotifyTrackPlaysOnTheSpotifyEngineWhoseFailureReachesTheApp() {
        WebStandIn("api.spotify.com") { ex -> WebStandIn.reply(ex, """{"id":"t1","name":"Jeden"}""") }.use {
            Host.endLeftovers()
            EventBus.getDefault().register(zbieracz)
            val serwis = Host.service(XenoAmpService::class.java).get()
            Host.await(300) { serwis.playbackState != null }

            EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(PlaylistAnonymous().apply { add(Entry("${FSSpotify.FSDIR_SPOTIFY_TENTRY}?t1")) }, true, 0))
            Host.await(300) { serwis.pierwszyMp.player?.isSpot == true && zbieracz.zdarzenia.isNotEmpty() }
            assertEquals(listOf(false), zbieracz.zdarzenia.distinct())
        }
    }
}
