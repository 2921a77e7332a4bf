/*
 * Checks that a playlist changed in memory is written by the started player service as an M3U8
 * file and is read back with the same entries and play modes once its cache entry is flushed.
 */
package pl.dranonia.xenoamp.structures

import android.os.Environment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaylistFiledTest {
    @After fun po() {
        // Stops the services started through Host, so the next test starts its own.
        Host.endServices()
    }

    // a changed playlist is saved by the player service as UTF-8 M3U8 (BOM, #EXTM3U, #EXTINF, #EXTTRACK
    // with the play mode, path) and reads back the same after a restart
    @Test
    fun zmienionaListaZapisanaIWczytanaPoRestarcie() {
        // Two empty files on external storage; their paths are what the playlist stores and what
        // the file must hold.
        val (a, b) = listOf("a.mp3", "b.mp3").map { File(Environment.getExternalStorageDirectory(), "Zapis/$it").apply { parentFile!!.mkdirs(); writeText("") }.path }
        Host.service(XenoAmpService::class.java)
        val lista = Playlist("Moja")
        lista.add(Entry(a))
        lista.add(Entry(b))
        lista.loopList()

        val plik = File(XenoAmp.dataDir(), "Moja.m3u8")
        // The save happens on the service's own schedule, so this polls up to 500 × 10 ms, about
        // five seconds, until the file holds the loop action and ends with b's path.
        for (i in 0 until 500) { if (plik.exists() && plik.readText().let { it.contains("\"action\":3") && it.endsWith("$b\n") }) break; Thread.sleep(10) }
        val bajty = plik.readBytes()
        assertEquals(listOf(0xEF, 0xBB, 0xBF), bajty.take(3).map { it.toInt() and 0xFF })
        val wiersze = String(bajty, 3, bajty.size - 3, Charsets.UTF_8).lines()
        assertEquals("#EXTM3U", wiersze[0])
        assertEquals(listOf("#EXTINF:0, - a.mp3", a, "#EXTINF:0, - b.mp3", b), wiersze.filter { !it.startsWith("#EXTTRACK:") && it.isNotEmpty() }.drop(1))
        // The line itself serves as the failure message, so a wrong line is shown in full.
        assertTrue(wiersze[5], wiersze[5].startsWith("#EXTTRACK:{") && wiersze[5].contains("\"action\":3"))

        // A new Entry for b is set to NONE before the read, so the LOOPLIST expected afterwards
        // must come from the file.
        Entry(b).action = XenoEntry.TrackActions.NONE
        // Listings are cached by path, so without this flush Host.list could return the in-memory
        // playlist instead of parsing the file.
        PlaylistFactory.flush(XenoFile(plik.path))
        val wczytana = Host.list(XenoFile(plik.path), PlaylistFiled.SortType.NONE)
        assertEquals(listOf(a, b), wczytana.map { it.path })
        assertEquals(listOf(XenoEntry.TrackActions.NONE, XenoEntry.TrackActions.LOOPLIST), wczytana.map { it.action })
    }
}
