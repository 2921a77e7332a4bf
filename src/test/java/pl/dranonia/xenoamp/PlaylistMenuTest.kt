/*
 * Each test here checks what the toolbar actions write to the .m3u8 files in XenoAmp.dataDir(),
 * not just the state in memory. zLista launches the app, creates a list, adds one entry and waits
 * until that list's file contains the entry, so each test starts from a list already on disk.
 * Tests then read the file through plik, or through Host.list. Before each test, przed runs
 * Granie.przygotuj and Biblioteka.pusta; po runs Palec.sprzątnij afterwards.
 */
package pl.dranonia.xenoamp

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.dranonia.android.find
import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry
import pl.dranonia.xenoamp.xenoservice.Granie
import java.io.File

/** The drawer's playlist toolbar: rename, save as, clear, delete, sorting and download of a list. */
@RunWith(RobolectricTestRunner::class)
class PlaylistMenuTest {
    @Before fun przed() { Granie.przygotuj(); Biblioteka.pusta() }
    @After fun po() = Palec.sprzątnij()

    /**
     * Tracks default to artist "A", album "Płyta" and number "1".
     */
    private fun utwór(nazwa: String, artysta: String = "A", album: String = "Płyta", nr: String = "1") =
            Entry(Biblioteka.mp3(File(Environment.getExternalStorageDirectory(), "Menu/$nazwa.mp3"), nazwa, artysta, album, nr = nr))

    private fun plik(nazwa: String) = File(XenoAmp.dataDir(), "$nazwa.m3u8")

    private fun menu(a: NewMainActivity, id: Int) {
        a.find<Toolbar>(R.id.playlistAB)!!.menu.performIdentifierAction(id, 0)
        Host.run(300)
    }

    private fun wpisz(tekst: String) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.findViewById<EditText>(R.id.cont)!!.setText(tekst)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.run(300)
    }

    /** The launched app with a new list [nazwa] holding [x], saved. */
    private fun zLista(nazwa: String, x: XenoEntry): NewMainActivity {
        val a = Palec.uruchom()
        menu(a, R.id.playlistManNew)
        wpisz(nazwa)
        PlaylistIndex.activePlaylist.add(x)
        // Waiting for the file's text as well as for its existence makes sure the entry was
        // written, not just an empty file.
        Palec.czekaj { plik(nazwa).exists() && plik(nazwa).readText().contains(x.path) }
        return a
    }

    // a renamed list keeps its entries, and the next add keeps them too
    @Test
    fun zmianaNazwyZachowujeWpisy() {
        val x = utwór("x"); val y = utwór("y")
        val a = zLista("Przed", x)
        menu(a, R.id.playlistManRename)
        wpisz("Po")
        // After the rename, the in-memory list still holds x.
        assertEquals(listOf(x.path), PlaylistIndex.activePlaylist.map { it.path })
        PlaylistIndex.activePlaylist.add(y)
        // The next add is saved into the renamed file, and that file still holds x.
        Palec.czekaj { plik("Po").exists() && plik("Po").readText().contains(y.path) }
        assertTrue(plik("Po").readText().contains(x.path))
    }

    // save as keeps the original list and writes its entries under the new name
    @Test
    fun zapiszJakoZostawiaOryginał() {
        val x = utwór("x")
        val a = zLista("Oryginał", x)
        menu(a, R.id.playlistManSave)
        wpisz("Kopia")
        Palec.czekaj { plik("Kopia").exists() && plik("Kopia").readText().contains(x.path) }
        assertTrue(plik("Oryginał").readText().contains(x.path))
        // Both lists get pages at positive indexes.
        assertTrue(PlaylistIndex.find(plik("Oryginał").path) > 0 && PlaylistIndex.find(plik("Kopia").path) > 0)
    }

    // save as onto an existing list's name leaves that list holding just the saved entries
    @Test
    fun zapiszJakoNaIstniejącąListęZastępujeJą() {
        val x = utwór("x"); val y = utwór("y")
        val a = zLista("Ccc", x)
        menu(a, R.id.playlistManNew)
        wpisz("Ddd")
        PlaylistIndex.activePlaylist.add(y)
        menu(a, R.id.playlistManSave)
        // Saving Ddd as "Ccc" overwrites Ccc.
        wpisz("Ccc")
        Palec.czekaj { plik("Ccc").readText().contains(y.path) }
        assertFalse(plik("Ccc").readText().contains(x.path))
        // Reading the file back with SortType.NONE shows only y, in file order.
        assertEquals(listOf(y.path), Host.list(XenoFile(plik("Ccc").path), PlaylistFiled.SortType.NONE).map { it.path })
    }

    // a cleared list is saved empty
    @Test
    fun wyczyszczonaListaZapisanaPusta() {
        val x = utwór("x")
        val a = zLista("Czyszczona", x)
        menu(a, R.id.playlistManClear)
        Palec.czekaj { !plik("Czyszczona").readText().contains(x.path) }
    }

    // deleting the active list (not the last page) makes the queue the active list
    @Test
    fun usunięcieListyUaktywniaKolejkę() {
        // A second list is made, so the deleted list is not the last page.
        val a = zLista("Usuwana", utwór("x"))
        menu(a, R.id.playlistManNew)
        wpisz("Zostaje")
        // This switches the pager to Usuwana, so that it is the list being deleted.
        a.find<ViewPager>(R.id.pager)!!.currentItem = PlaylistIndex.find(plik("Usuwana").path)
        Host.run(300)
        menu(a, R.id.playlistManDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Palec.czekaj { !plik("Usuwana").exists() }
        assertEquals(FSXeno.dirMetaEngine, PlaylistIndex.activePath.path)
    }

    // the queue sorts by artist and by album names when the files have no sort tags
    @Test
    fun sortowaniePoWykonawcyIAlbumie() {
        // Worked through: by artist, "Artysta" < "Zespół" gives q, p; by album, "Alfa" < "Beta"
        // gives p, q. The two orders differ, so each sort is seen to act.
        val p = utwór("p", "Zespół", "Alfa", "2"); val q = utwór("q", "Artysta", "Beta", "1")
        val a = Palec.uruchom()
        // The queue is made the active list, so the toolbar acts on it.
        PlaylistIndex.activePath = XenoFile(FSXeno.dirMetaEngine)
        XenoAmp.enginowa.addAll(listOf(p, q))
        menu(a, R.id.menu_sort_artist)
        Palec.czekaj { XenoAmp.enginowa.map { it.path } == listOf(q.path, p.path) }
        menu(a, R.id.menu_sort_album)
        Palec.czekaj { XenoAmp.enginowa.map { it.path } == listOf(p.path, q.path) }
    }

    // Download on the whole queue queues each of its entries
    @Test
    fun pobranieKolejkiKolejkujeJejUtwory() {
        XenoAmp.downloadDir = File(Environment.getExternalStorageDirectory(), "Offline").path
        val u = listOf("http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3")
        val a = Palec.uruchom()
        PlaylistIndex.activePath = XenoFile(FSXeno.dirMetaEngine)
        XenoAmp.enginowa.addAll(u.map { Entry(it) })
        menu(a, R.id.menu_download)
        val cień = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Both entries must reach the shadow DownloadManager.
        Palec.czekaj { cień.requestCount == 2 }
        // Request ids 0 to 10 are probed, and their URIs are compared as a set, so the order does
        // not matter.
        assertEquals(u.toSet(), (0L..10L).mapNotNull { cień.getRequest(it) }.map { shadowOf(it).uri.toString() }.toSet())
    }
}
