/*
 * Tests Fanburst's trending list end to end against a WebStandIn server answering as
 * api.fanburst.com. Setup ends leftovers and makes shadow media players report 600000 ms. The test
 * lists the root, posts a play request for its only entry, and waits for the first player to be
 * playing. It then checks the metadata, the player's data source and the single request made.
 */
package pl.dranonia.io

import android.support.v4.media.MediaMetadataCompat
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.xenoservice.XenoAmpService

@RunWith(RobolectricTestRunner::class)
class FSFanburstTest {
    @Before fun przed() {
        // Clears leftovers from earlier tests before this one starts services.
        Host.endLeftovers()
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(600000, 0) }
    }

    @After fun po() {
        Host.endServices()
    }

    @Test
    fun trendingTracksAreListedAndPlayFromTheirStreamAddress() {
        WebStandIn("api.fanburst.com") { ex ->
            if (ex.requestURI.path == "/tracks/trending")
                // Duration is given in seconds; the metadata must carry it in milliseconds: 180
                // gives 180000.
                WebStandIn.reply(ex, """[{"id":"7","title":"Na czasie","duration":180,"user":{"id":"3","name":"Artysta"},
                    "stream_url":"https://api.fanburst.com/tracks/7/stream"}]""")
            else WebStandIn.reply(ex, "", 404)
        }.use { stoisko ->
            val korzeń = XenoFile(FSFanburst.FSDIR_FANBURST_ROOT).newListFiles().list
            // The root lists just one entry, the trending directory.
            assertEquals(listOf(FSFanburst.FSDIR_FANBURST_TRENDING), korzeń.map { it.path })

            val serwis = Host.service(XenoAmpService::class.java).get()
            Host.await { serwis.playbackState != null }
            EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(Playlist(korzeń[0]), true, 0))
            Host.await { serwis.pierwszyMp.player?.isPlaying == true }

            val meta = serwis.metadata!!
            assertEquals("Na czasie", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            assertEquals("Artysta", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
            assertEquals(180000L, meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
            // The track's stream_url gets the client_id query appended before it reaches the
            // player.
            assertEquals(DataSource.toDataSource("https://api.fanburst.com/tracks/7/stream?client_id=YOUR_FANBURST_CLIENT_ID"),
                (Shadow.extract(serwis.pierwszyMp.player!!.andMp!!) as ShadowMediaPlayer).dataSource)
            // Exactly one request, the trending listing, reached the server, and it carried the
            // client_id query.
            assertEquals("client_id=YOUR_FANBURST_CLIENT_ID", stoisko.requests.single().query)
        }
    }
}
