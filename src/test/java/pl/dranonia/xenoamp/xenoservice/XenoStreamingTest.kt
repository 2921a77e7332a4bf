/*
 * Exercises the app's HTTP daemon over real sockets on loopback while the playback service runs
 * under Robolectric. The tests follow links from the pages the daemon serves and then check the
 * engine, the playback state or ajax_info.xml. Setup starts XenoAmpService and XenoStreaming and
 * waits for a playback state, so each test begins with a service that can play; teardown ends
 * both. Requests go through get, which uses HttpURLConnection, or through surowo, which writes raw
 * HTTP/1.0 so exact status lines and bytes can be seen.
 */
package pl.dranonia.xenoamp.xenoservice

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import pl.dranonia.android.save
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.Biblioteka
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.database.RAlbum
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RTrack
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.net.URLDecoder

// The daemon listens on its fixed port 41075; the test talks to it on 127.0.0.1 like a browser or the app's own player.
@RunWith(RobolectricTestRunner::class)
class XenoStreamingTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var serwis: XenoAmpService

    @Before fun przed() {
        Host.endLeftovers()
        // With a duration of 600000 ms and no preparation delay, the 64-byte files written by the
        // tests play as full-length tracks.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(600000, 0) }
        Host.prepare()
        serwis = Host.service(XenoAmpService::class.java).get()
        Host.service(XenoStreaming::class.java)
        Host.await { serwis.playbackState != null }
    }

    @After fun po() {
        Host.endServices()
    }

    private fun get(ścieżka: String, vararg nagłówki: Pair<String, String>): Triple<Int, String, HttpURLConnection> {
        // NO_PROXY keeps any system proxy settings out of these loopback requests.
        val c = URL("http://127.0.0.1:41075$ścieżka").openConnection(Proxy.NO_PROXY) as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 10000
        nagłówki.forEach { c.setRequestProperty(it.first, it.second) }
        val kod = c.responseCode
        // For status 400 and above the body comes from errorStream, since reading inputStream
        // would throw; if neither stream is available the body is "". The connection is returned
        // so callers can read headers such as ETag and Content-Type.
        val treść = (if (kod >= 400) c.errorStream else c.inputStream)?.use { String(it.readBytes()) } ?: ""
        return Triple(kod, treść, c)
    }

    /**
     * The prefix goes into the regex unescaped; the prefixes used here hold no regex signs. The
     * links are returned exactly as the page wrote them, still URL-encoded, and are requested that
     * way.
     */
    private fun link(strona: String, początek: String) =
        Regex("href=\"($początek[^\"]+)\"").findAll(strona).map { it.groupValues[1] }.toList()

    @Test
    fun aTrackPlayedFromItsFolderPageIsShownAsNowPlaying() {
        val katalog = tmp.newFolder("Muzyka")
        val utwór = File(katalog, "intro.mp3").apply { writeBytes(ByteArray(64)) }

        val (kod, strona) = get("/media/${katalog.path}/")
        assertEquals(200, kod)
        get(link(strona, "/cgi/play/").single())
        // Playback starts asynchronously after the play request returns, so the test waits for the
        // player rather than checking at once.
        Host.await { serwis.pierwszyMp.player?.isPlaying == true }
        assertEquals(utwór.path, serwis.pierwszyMp.playable!!.path)

        val tytuł = serwis.metadata!!.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        // The title is HTML-escaped inside the XML, so the escaped form is searched for, and the
        // test waits because the info can lag behind the track change.
        Host.await { get("/ajax_info.xml").second.contains("<title>${TextUtils.htmlEncode(tytuł)}</title>") }
        assertTrue(get("/ajax_info.xml").second.contains("<cover>/covers/"))
    }

    @Test
    fun theControlLinksPauseResumeAndSkip() {
        val katalog = tmp.newFolder("Album")
        val a = File(katalog, "a.mp3").apply { writeBytes(ByteArray(64)) }
        val b = File(katalog, "b.mp3").apply { writeBytes(ByteArray(64)) }
        get(link(get("/media/${katalog.path}/").second, "/cgi/play/").first { it.endsWith("a.mp3") })
        Host.await { serwis.pierwszyMp.player?.isPlaying == true && serwis.pierwszyMp.playable?.path == a.path }

        assertEquals(200, get("/cgi/ac_playpause").first)
        // Checked with no wait, so the pause must take effect before the daemon answers 200.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, serwis.playbackState!!.state)
        get("/cgi/ac_playpause")
        assertEquals(PlaybackStateCompat.STATE_PLAYING, serwis.playbackState!!.state)
        get("/cgi/ac_next")
        Host.await { serwis.pierwszyMp.player?.isPlaying == true && serwis.pierwszyMp.playable?.path == b.path }
    }

    @Test
    fun foldersAndTracksWithSpacesInTheirNamesCanBeOpenedFromThePages() {
        val katalog = tmp.newFolder("Moja muzyka")
        val utwór = File(katalog, "a b.mp3").apply { writeBytes(ByteArray(64)) }

        val korzeń = get("/media/${tmp.root.path}/").second
        // The root page lists "Moja muzyka" among the folder's entries; its link is requested with
        // the space encoded as the page gives it.
        val (kod, strona) = get(link(korzeń, "/media/").single { it.endsWith("muzyka") })
        assertEquals(200, kod)
        get(link(strona, "/cgi/play/").single())
        Host.await { serwis.pierwszyMp.player?.isPlaying == true }
        assertEquals(utwór.path, serwis.pierwszyMp.playable!!.path)
    }

    // a playlist page that lists a share's track keeps the share's stored login out of its links
    @Test
    fun aSharesLoginStaysOutOfThePages() {
        val udział = XenoFile("smb://127.0.0.1/muzyka/")
        // The share gets a stored login, and the finally block removes it again so later tests do
        // not see it.
        AdapterKredenszjali.addIfNew2(udział, "jan", "tajne", false)
        try {
            val lista = tmp.newFile("lista.m3u").apply { writeText("smb://127.0.0.1/muzyka/a.mp3\n") }
            val (kod, strona) = get("/media/${lista.path}")
            assertEquals(200, kod)
            assertFalse(strona, strona.contains("tajne"))
            // Decoded, the link is the bare share path, with no login part in it.
            assertEquals("/cgi/play/smb://127.0.0.1/muzyka/a.mp3", URLDecoder.decode(link(strona, "/cgi/play/").single(), "UTF-8"))
        } finally {
            AdapterKredenszjali.remove2(AdapterKredenszjali.find(udział))
        }
    }

    private fun surowo(żądanie: String): Pair<String, ByteArray> =
        Socket("127.0.0.1", 41075).use { s ->
            s.soTimeout = 10000
            s.getOutputStream().write(żądanie.toByteArray())
            val b = s.getInputStream().readBytes()
            // Splits at the first blank line: the status line and headers come before it, the body
            // after. readBytes returns only when the server closes the connection, which an
            // HTTP/1.0 request leads to.
            val koniec = String(b, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
            Pair(String(b, 0, koniec, Charsets.ISO_8859_1), b.copyOfRange(koniec + 4, b.size))
        }

    @Test
    fun homeFilesAreServedInRangesAndRevalidatedByTheirTag() {
        File(XenoAmp.dataDir(), "t.mp3").writeBytes(ByteArray(100) { it.toByte() })

        // The range 2-5 is inclusive, so it gives four bytes; because byte i of the file equals i,
        // they are 2, 3, 4 and 5, and the total length is 100.
        val (nagłówek, treść) = surowo("GET /t.mp3 HTTP/1.0\r\nRange: bytes=2-5\r\n\r\n")
        assertTrue(nagłówek, nagłówek.startsWith("HTTP/1.0 206 "))
        assertTrue(nagłówek, nagłówek.contains("Content-Range: bytes 2-5/100"))
        assertArrayEquals(byteArrayOf(2, 3, 4, 5), treść)

        // The open range 2- returns 100 − 2 = 98 bytes. A start of 100 equals the file's length,
        // so nothing is satisfiable and the answer is 416.
        assertEquals(98, surowo("GET /t.mp3 HTTP/1.0\r\nRange: bytes=2-\r\n\r\n").second.size)
        assertEquals(416, get("/t.mp3", "Range" to "bytes=100-").first)

        val (kod, całość, c) = get("/t.mp3")
        assertEquals(200, kod)
        assertEquals(100, całość.length)
        assertEquals("audio/mpeg", c.contentType)
        // Sending back the ETag of the full response must give 304 with no body.
        assertEquals(304, get("/t.mp3", "If-None-Match" to c.getHeaderField("ETag")).first)
    }

    @Test
    fun requestsOutsideWhatTheDaemonServesAreRefused() {
        File(XenoAmp.dataDir(), "notatki.txt").writeText("x")
        File(XenoAmp.dataDir(), "t.mp3").writeBytes(ByteArray(10))
        val plik = tmp.newFile("x.mp3")

        // The .txt file exists but is refused with 404, and the ".." under /covers/ does not reach
        // t.mp3. Unknown /cgi/ paths, /media/ on a track and smb paths give 500. The final 200
        // shows the daemon still answers after these requests.
        assertEquals(404, get("/notatki.txt").first)
        assertEquals(404, get("/brak.mp3").first)
        assertEquals(404, get("/covers/../t.mp3").first)
        assertEquals(500, get("/secrets.xml").first)
        assertEquals(500, get("/cgi/nic").first)
        assertEquals(500, get("/media/${plik.path}").first)
        assertEquals(500, get("/smb://serwer/udzial/notatki.txt").first)
        assertEquals(200, get("/t.mp3").first)
    }

    // the library page shows the library's rows (artists) with their columns (albums).
    @Test
    fun theLibraryPageShowsTheLibrarysRows() {
        // Empties the library, so the page lists only the two tracks saved here: one artist with
        // two albums.
        Biblioteka.pusta()
        RTrack(path = "/m/a.mp3", title = "Jeden", artist = RealmList(RArtist("a:Ala", "Ala")), album = RAlbum("Kolory/m", "Kolory")).save()
        RTrack(path = "/m/b.mp3", title = "Dwa", artist = RealmList(RArtist("a:Ala", "Ala")), album = RAlbum("100% Rock+Roll/m", "100% Rock+Roll")).save()
        val strona = get("/music/").second
        assertTrue(strona, strona.contains("row-header-style\">Ala</p>") && strona.contains("tile-title-style\">Kolory</p>"))
        // a tile opens its album, whatever signs its name holds
        get(link(strona, "/cgi/play/").single { it.contains("Rock") })
        Host.await { XenoAmp.enginowa.any { it.path == "/m/b.mp3" } }
    }
}
