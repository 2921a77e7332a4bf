/*
 * Tests the 8tracks source against a WebStandIn server answering as 8tracks.com, through four
 * tasks: playing a mix, tapping it again, a refused login and a paged feed. Setup prepares Granie,
 * makes every shadow media player report 600000 ms with no preparation delay, and registers
 * Komunikaty on EventBus to collect error message ids. Teardown unregisters it, ends the services
 * and removes any stored 8tracks credentials, so logins do not leak between tests.
 */
package pl.dranonia.io

import android.support.v4.media.MediaMetadataCompat
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.event.EventKomunikatuBledu
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.helper.xenoOnIkonkaClick
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.xenoservice.Granie
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class FS8TracksTest {
    /**
     * EventBus calls onEvent by name; the ids go into a CopyOnWriteArrayList, which allows appends
     * while the test iterates it.
     */
    class Komunikaty { val bledy = CopyOnWriteArrayList<Int>(); fun onEvent(e: EventKomunikatuBledu) { bledy.add(e.data) } }
    private val komunikaty = Komunikaty()

    @Before fun przed() {
        Granie.przygotuj()
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(600000, 0) }
        EventBus.getDefault().register(komunikaty)
    }

    @After fun po() {
        EventBus.getDefault().unregister(komunikaty)
        Host.endServices()
        // -1 means no credentials were stored, as in the tests that never add any.
        val i = AdapterKredenszjali.findLongestMatchPosition(XenoFile(FS8Tracks.FSDIR_8TRACKS_ROOT))
        if (i != -1) AdapterKredenszjali.remove2(i)
    }

    private fun track(id: Int, name: String) =
        """{"set":{"track":{"id":"$id","url":"http://8tracks.com/t/$id.mp3","name":"$name","performer":"DJ"}}}"""

    @Test
    fun playingAMixStartsItsFirstTrackAndQueuesTheNextOne() {
        WebStandIn("8tracks.com") { ex ->
            when (ex.requestURI.path) {
                "/sets/new.json" -> WebStandIn.reply(ex, """{"play_token":"T1"}""")
                "/sets/T1/play.json" -> WebStandIn.reply(ex, track(1, "Pierwszy"))
                "/sets/T1/next.json" -> WebStandIn.reply(ex, track(2, "Drugi"))
                else -> WebStandIn.reply(ex, "", 404)
            }
        }.use { stoisko ->
            val serwis = Host.service(XenoAmpService::class.java).get()
            // The service must have a playback state before the play request is posted.
            Host.await { serwis.playbackState != null }
            // The query after the mix entry prefix is the mix id, 42, which every set request must
            // later carry as mix_id=42.
            EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(Playlist(Entry(FS8Tracks.FSDIR_8TRACKS_PENTRY + "?42")), true, 0))

            // The second track's url in the engine's list shows that next.json was answered and
            // queued.
            Host.await { XenoAmp.enginowa.any { it.path == "http://8tracks.com/t/2.mp3" } && serwis.metadata != null }
            assertEquals("Pierwszy", serwis.metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            assertEquals("http://8tracks.com/t/1.mp3", XenoAmp.enginowa.current?.path)
            val sety = stoisko.requests.filter { it.path.startsWith("/sets/T1/") }
            assertEquals(listOf("/sets/T1/play.json", "/sets/T1/next.json"), sety.take(2).map { it.path })
            assertTrue(sety.all { it.query == "mix_id=42" })
        }
    }

    // the same mix tapped again while its second track waits plays on in a new play session, as the first tap did
    @Test
    fun aMixTappedAgainPlaysOnAsTheFirstTime() {
        // Each new.json hands out the next token: T1, then T2.
        val sesje = AtomicInteger()
        WebStandIn("8tracks.com") { ex ->
            val ścieżka = ex.requestURI.path
            when {
                ścieżka == "/sets/new.json" -> WebStandIn.reply(ex, """{"play_token":"T${sesje.incrementAndGet()}"}""")
                // The track id comes from the token number: "/sets/T2/play.json" gives "2", so
                // 2*10+1 = 21, and next.json gives 22.
                ścieżka.endsWith("/play.json") -> WebStandIn.reply(ex, track(ścieżka.substringAfter("/T").substringBefore("/").toInt() * 10 + 1, "Pierwszy"))
                ścieżka.endsWith("/next.json") -> WebStandIn.reply(ex, track(ścieżka.substringAfter("/T").substringBefore("/").toInt() * 10 + 2, "Drugi"))
                else -> WebStandIn.reply(ex, "", 404)
            }
        }.use {
            Granie.serwis()
            val mix = Entry(FS8Tracks.FSDIR_8TRACKS_PENTRY + "?43")
            xenoOnIkonkaClick(PlaylistAnonymous(), mix)
            // Track 12 queued means the first session (T1) has finished play and next.
            Granie.czekaj { XenoAmp.enginowa.any { it.path == "http://8tracks.com/t/12.mp3" } }
            xenoOnIkonkaClick(PlaylistAnonymous(), mix)
            // A second tap must open session T2: 21 current and 22 queued, rather than carrying on
            // with T1's tracks.
            Granie.czekaj { XenoAmp.enginowa.current?.path == "http://8tracks.com/t/21.mp3" && XenoAmp.enginowa.any { it.path == "http://8tracks.com/t/22.mp3" } }
        }
    }

    @Test
    fun aRejectedLoginTellsTheUserAndListsNothing() {
        AdapterKredenszjali.addIfNew2(XenoFile(FS8Tracks.FSDIR_8TRACKS_ROOT), "ja", "złe", false)
        // Every path gets 401, including the login.
        WebStandIn("8tracks.com") { ex -> WebStandIn.reply(ex, """{"errors":"bad login"}""", 401) }.use { stoisko ->
            assertEquals(0, XenoFile(FS8Tracks.FSDIR_8TRACKS_FEED).newListFiles().list.size)
            assertTrue(R.string.error8TracksNotAuth in komunikaty.bledy)
            // single() also requires that exactly one request was made: after the refused login no
            // feed request follows.
            assertEquals("/sessions.json", stoisko.requests.single().path)
        }
    }

    @Test
    fun theFeedIsFetchedPageByPageWhenTheListIsScrolledToItsEnd() {
        AdapterKredenszjali.addIfNew2(XenoFile(FS8Tracks.FSDIR_8TRACKS_ROOT), "ja", "dobre", false)
        WebStandIn("8tracks.com") { ex ->
            val q = ex.requestURI.query ?: ""
            when {
                // The user id 9 from the login reply is what the feed path is built from.
                ex.requestURI.path == "/sessions.json" -> WebStandIn.reply(ex, """{"user_token":"U","current_user":{"id":"9"}}""")
                ex.requestURI.path == "/users/9/mixes.json" && "page=1" in q ->
                    WebStandIn.reply(ex, """{"mixes":[{"id":1,"name":"m1"},{"id":2,"name":"m2"}],"next_page":2}""")
                ex.requestURI.path == "/users/9/mixes.json" && "page=2" in q ->
                    WebStandIn.reply(ex, """{"mixes":[{"id":3,"name":"m3"}],"next_page":0}""")
                else -> WebStandIn.reply(ex, "", 404)
            }
        }.use {
            val lista = Playlist(Entry(FS8Tracks.FSDIR_8TRACKS_FEED))
            lista.fillWithContent()
            assertEquals(listOf("1", "2"), lista.map { it.justQuery })
            // The test expects two loaded rows plus one row standing for the unfetched next page.
            assertEquals(3, lista.extendedSize)

            lista[2]   // the row past the end asks for the next page
            // After page 2 arrives with next_page 0, no extra row remains: size and extendedSize
            // are both 3.
            Host.await { lista.size == 3 && lista.extendedSize == 3 }
            assertEquals("3", lista[2].justQuery)
        }
    }
}
