package pl.dranonia.io

import android.content.Intent
import android.net.Uri
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlayableHttp
import pl.dranonia.xenoamp.structures.PlayableMms
import pl.dranonia.xenoamp.structures.PlayableRtmp
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FSHttpTest {
    private val serwer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val adres get() = "http://127.0.0.1:${serwer.address.port}"

    /**
     * Content-Type is set first and the extra headers after, so an extra pair with the same name
     * replaces it; the body length is sent up front, so "ID3" goes out with a Content-Length of 3.
     */
    private fun podaj(ścieżka: String, typ: String, treść: String, vararg nagłówki: Pair<String, String>) =
        serwer.createContext(ścieżka) { ex: HttpExchange ->
            ex.responseHeaders.set("Content-Type", typ)
            nagłówki.forEach { ex.responseHeaders.set(it.first, it.second) }
            val b = treść.toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }

    @Before fun przed() {
        serwer.start()
        Host.endLeftovers()
        // Every data source the shadow player gets reports a duration of 600000 ms, ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(600000, 0) }
    }

    @After fun po() {
        // Teardown runs in reverse of setup: network off, services ended, then the server stopped
        // with no grace delay.
        Host.network(none = true)
        Host.endServices()
        serwer.stop(0)
    }

    @Test
    fun openingARadioLinkPlaysTheStreamItsPlaylistNames() {
        podaj("/radio", "audio/x-mpegurl", "#EXTM3U\n$adres/na-zywo\n")
        podaj("/na-zywo", "audio/mpeg", "ID3")
        Host.network()
        Host.prepare()
        val serwis = Host.service(XenoAmpService::class.java).get()

        // The playlist URL arrives as a VIEW intent carrying the address.
        val okno = Robolectric.buildActivity(NewMainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("$adres/radio"))).setup()
        Host.await { serwis.pierwszyMp.player?.isPlaying == true }
        // The window is torn down before the asserts; the player they read belongs to the service,
        // not the activity.
        okno.pause().stop().destroy()

        assertTrue(serwis.pierwszyMp.playable is PlayableHttp)
        // The data source must be the stream the M3U names, not the /radio playlist address.
        assertEquals(DataSource.toDataSource("$adres/na-zywo"),
                (Shadow.extract(serwis.pierwszyMp.player!!.andMp!!) as ShadowMediaPlayer).dataSource)
    }

    @Test
    fun streamAddressesOfEachKindAreShownByTheirHost() {
        podaj("/s", "audio/mpeg", "ID3")
        val http = Entry("$adres/s")
        val mms = Entry("mms://radio.example/live")
        val mmsh = Entry("mmsh://radio.example/live")
        val rtmp = Entry("rtmp://media.example/app/stream")
        assertTrue(http is PlayableHttp && mms is PlayableMms && mmsh is PlayableMms && rtmp is PlayableRtmp)
        // Each first line is scheme and host only, with the path dropped; mmsh keeps its own
        // scheme though the entry is a PlayableMms.
        assertEquals(listOf(adres, "mms://radio.example", "mmsh://radio.example", "rtmp://media.example"),
            listOf(http, mms, mmsh, rtmp).map { it.firstLine() })
    }

    @Test
    fun aServersFileNameGivesTheNameAndTypeOfAnAddress() {
        // The octet-stream type gives no name or type, so both must come from the
        // Content-Disposition filename.
        podaj("/pobierz", "application/octet-stream", "ID3", "Content-Disposition" to "attachment; filename=\"Utwor.mp3\"")
        podaj("/lista", "audio/x-scpls", "[playlist]\n")
        Host.network()
        val plik = XenoFile("$adres/pobierz?id=5")
        assertEquals("Utwor.mp3", plik.name)
        assertTrue(plik.isAudio())
        // Length 3 is the byte count of the "ID3" body, sent as Content-Length.
        assertEquals(3L, plik.length)
        // The /lista path has no extension, so "pls" can only come from the audio/x-scpls type.
        assertEquals("pls", XenoFile("$adres/lista").extension)
    }
}
