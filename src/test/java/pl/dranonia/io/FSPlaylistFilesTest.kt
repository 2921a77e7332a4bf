/*
 * Checks that M3U8, M3U, PLS and CUE files on Robolectric's external storage open as lists of
 * playable entries. Each test writes playlist text with plik into a Music folder and lists it
 * through otwórz; relative paths are expected to resolve against that folder. The radio server
 * answers every path with audio/mpeg and no body, so a PLS entry pointing at it can be probed and
 * classed as an HTTP stream. JUnit builds a new instance per test, so each test gets its own
 * server, which po stops.
 */
package pl.dranonia.io

import android.os.Environment
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.xenoamp.Biblioteka
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.structures.PlayableCue
import pl.dranonia.xenoamp.structures.PlayableHttp
import pl.dranonia.xenoamp.structures.PlayableLocal
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FSPlaylistFilesTest {
    /** The radio stream the PLS names (the app asks it what it is). */
    private val radio = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A length of -1 tells the JDK server that no body follows; the handler then closes the
        // exchange itself.
        createContext("/") { ex -> ex.responseHeaders.add("Content-Type", "audio/mpeg"); ex.sendResponseHeaders(200, -1); ex.close() }
        start()
    }

    @After fun po() = radio.stop(0)

    private val katalog = File(Environment.getExternalStorageDirectory(), "Music").apply { mkdirs() }

    /**
     * The parent folder is created too, so names such as "sub/b.mp3" can be written.
     */
    private fun plik(nazwa: String, treść: String) = File(katalog, nazwa).apply { parentFile!!.mkdirs(); writeText(treść) }

    /** What the browser lists when the playlist file is opened. */
    private fun otwórz(f: File): PlaylistFiled = Host.list(XenoFile(f.path), PlaylistFiled.SortType.TITLE)

    // M3U8 (relative and absolute paths, #EXTTRACK action), PLS (FileN/TitleN, streams) and CUE tracks
    @Test
    fun playlistyM3uPlsICueListująSwojeUtwory() {
        val a = plik("a.mp3", "").path
        plik("sub/b.mp3", "")
        // The first line is an absolute path and the second a relative one; the #EXTTRACK line
        // carries action 4, which the asserts expect as STOP, while the entry with no such line
        // gets NONE.
        val m3u = otwórz(plik("lista.m3u8", "#EXTM3U\n#EXTINF:10,X - A\n$a\n#EXTINF:10,Y - B\n#EXTTRACK:{\"action\":4}\nsub/b.mp3\n"))
        assertEquals(listOf(a, "${katalog.path}/sub/b.mp3"), m3u.map { it.path })
        assertEquals(listOf(XenoEntry.TrackActions.NONE, XenoEntry.TrackActions.STOP), m3u.map { it.action })
        assertEquals(listOf(true, true), m3u.map { it is PlayableLocal })

        val stream = "http://127.0.0.1:${radio.address.port}/stream"
        // File1 is the stream on the local server and File2 a relative local name; the asserts
        // expect them in File-number order.
        val pls = otwórz(plik("radio.pls", "[playlist]\nFile1=$stream\nTitle1=(#1) Radio\nFile2=a.mp3\nNumberOfEntries=2\n"))
        assertEquals(listOf(stream, a), pls.map { it.path })
        // The exact class is compared, so a subclass of PlayableHttp would not pass.
        assertEquals(PlayableHttp::class.java, pls[0].javaClass)

        val cue = otwórz(plik("album.cue", "PERFORMER \"Band\"\nTITLE \"Album\"\nFILE \"album.flac\" WAVE\n  TRACK 01 AUDIO\n" +
                "    TITLE \"One\"\n    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    TITLE \"Two\"\n    INDEX 00 03:08:00\n    INDEX 01 03:10:00\n"))
        // Each CUE track is addressed as the cue file's path, "?" and its track number.
        assertEquals(listOf("${katalog.path}/album.cue?1", "${katalog.path}/album.cue?2"), cue.map { it.path })
        val dwa = cue[1] as PlayableCue
        // fullInit must run before title, album, start and media path are read.
        dwa.fullInit()
        assertEquals("Two", dwa.firstLine())
        assertEquals("Album", dwa.album)
        // The start comes from INDEX 01, not INDEX 00: 03:10:00 is 3 min 10 s, 190000 ms, where
        // 03:08:00 would give 188000.
        assertEquals(190000, dwa.początek)
        assertEquals("${katalog.path}/album.flac", dwa.mediaPath)
        (cue[0] as PlayableCue).fullInit()
        // Track one ends where track two's INDEX 01 begins, so its duration is 190000 - 0 = 190000
        // ms.
        assertEquals(190000, (cue[0] as PlayableCue).duration)
    }

    // "./name" entries resolve against the playlist's folder; an empty PLS title does not stop the listing
    @Test
    fun ścieżkiZKropkąIPustyTytułPls() {
        val a = plik("a.mp3", "").path
        // "./a.mp3" must resolve to the same file as the plain "a.mp3".
        assertEquals(listOf(a), otwórz(plik("kropka.m3u", "./a.mp3\n")).map { it.path })
        // Title1 is empty and no NumberOfEntries line is present, yet both entries are listed.
        assertEquals(listOf(a, a), otwórz(plik("pusty.pls", "[playlist]\nFile1=a.mp3\nTitle1=\nFile2=./a.mp3\n")).map { it.path })
    }

    // a PLS entry's title is what its row shows, not the file's name or tag
    @Test
    fun tytułZPlsZostaje() {
        // The tagged file's own title is "Z tagu", which the PLS title must override.
        Biblioteka.mp3(File(katalog, "tytuł.mp3"), "Z tagu", "A")
        assertEquals("Z listy", otwórz(plik("tytuły.pls", "[playlist]\nFile1=tytuł.mp3\nTitle1=Z listy\n"))[0].firstLine())
        val lista = otwórz(plik("nawiasy.pls", "[playlist]\nFile1=tytuł.mp3\nTitle1=(#1)\nFile2=tytuł.mp3\nTitle2=Z listy\nFile3=tytuł.mp3\n"))
        assertEquals(3, lista.size)
        // Entry 3 has no title of its own and must not take entry 2's "Z listy".
        assertNotEquals("Z listy", lista[2].firstLine())
    }
}
