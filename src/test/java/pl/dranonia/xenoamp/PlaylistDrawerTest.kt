/*
 * Robolectric tests of the playlist drawer: its queue page, switching pages, the list menu, and
 * copy and paste through the clipboard. utwory creates empty mp3 files and registers ten-minute
 * media info so that the shadow player can prepare them. zagraj posts a play request on the
 * EventBus and waits until the service plays the chosen entry. menu and wpisz tap the drawer
 * toolbar and fill in the name dialog, each followed by Host.run(300). Each test launches through
 * Palec.uruchom, and po closes everything with Palec.sprzątnij.
 */
package pl.dranonia.xenoamp

import android.content.DialogInterface
import android.os.Environment
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.EditText
import android.widget.Spinner
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pl.dranonia.android.find
import pl.dranonia.android.getClipboardManager
import pl.dranonia.io.FSXeno
import pl.dranonia.utility.getString
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.fragment.DraggablePlaylistPageFragmentNew
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.structures.XenoEntry
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaylistDrawerTest {
    @After fun po() = Palec.sprzątnij()

    private fun utwory(vararg nazwy: String): List<XenoEntry> = nazwy.map {
        val f = File(Environment.getExternalStorageDirectory(), "Szuflada/$it.mp3")
        f.parentFile!!.mkdirs()
        f.writeText("")
        // 600000 ms makes each track ten minutes long for ShadowMediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.path), ShadowMediaPlayer.MediaInfo(600000, 0))
        Entry(f.path)
    }

    private fun serwis() = Host.service(XenoAmpService::class.java).get()

    private fun zagraj(utwory: List<XenoEntry>, od: Int) {
        // The tracks go into a fresh PlaylistAnonymous. The event also carries true and the start
        // index.
        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(PlaylistAnonymous().apply { utwory.forEach { add(it) } }, true, od))
        // The check uses identity (===), so the service must hold this very entry object, not an
        // equal copy.
        Palec.czekaj { XenoAmp.enginowa.size == utwory.size && serwis().pierwszyMp.playable === utwory[od] }
    }

    private fun ścieżki(l: List<XenoEntry>) = l.map { it.path }

    /** The playlist toolbar of the drawer, as a tap on its menu item. */
    private fun menu(a: NewMainActivity, id: Int) {
        // performIdentifierAction fires the menu item as a tap would, without opening the
        // overflow.
        a.find<Toolbar>(R.id.playlistAB)!!.menu.performIdentifierAction(id, 0)
        Host.run(300)
    }

    /** Types into the name dialog and confirms it. */
    private fun wpisz(tekst: String) {
        // The name dialog is taken to be the most recent dialog shown.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.findViewById<EditText>(R.id.cont)!!.setText(tekst)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.run(300)
    }

    // the drawer's first page is the queue; tapping its row plays that track (the list stays);
    // swiping to another page makes that list the active one, and the spinner follows
    @Test
    fun szufladaPokazujeKolejkęIPrzełączaListy() {
        val u = utwory("a", "b", "c")
        val a = Palec.uruchom()
        zagraj(u, 0)
        a.otwórzSzufladę()
        Host.run(300)
        // The queue's page is the one whose ście is FSXeno.dirMetaEngine.
        val strona = a.supportFragmentManager.fragments.filterIsInstance<DraggablePlaylistPageFragmentNew>().first { it.ście == FSXeno.dirMetaEngine }
        val wiersze = strona.view!!.find<RecyclerView>(R.id.playlistWidget)!!
        Palec.czekaj { wiersze.adapter?.itemCount == 3 }

        Palec.wiersz(wiersze, 2).findViewById<android.view.View>(R.id.contents).performClick()
        Palec.czekaj { serwis().pierwszyMp.playable === u[2] }
        // Tapping a row only moves playback: the queue keeps its order, and its cursor moves to
        // index 2.
        assertEquals(ścieżki(u), ścieżki(XenoAmp.enginowa))
        assertEquals(2, XenoAmp.enginowa.cursor)

        menu(a, R.id.playlistManNew)
        wpisz("Jazz")
        val jazz = PlaylistIndex.find(File(XenoAmp.dataDir(), "Jazz.m3u8").path)
        val pager = a.find<ViewPager>(R.id.pager)!!
        // A newly created list becomes the pager's current page.
        assertEquals(jazz, pager.currentItem)
        pager.currentItem = PlaylistIndex.find(FSXeno.dirMetaEngine)
        Host.run(300)
        // Swiping back makes the queue object itself the active playlist.
        assertTrue(PlaylistIndex.activePlaylist === XenoAmp.enginowa)
        assertEquals(pager.currentItem, a.find<Spinner>(R.id.spinner_toolbar)!!.selectedItemPosition)
    }

    // new, rename, clear and delete (from disk) through the drawer's playlist menu
    @Test
    fun nowaZmianaNazwyCzyszczenieIUsunięcieListy() {
        // Destructuring takes the single entry from the list.
        val (x) = utwory("x")
        val a = Palec.uruchom()
        serwis()
        menu(a, R.id.playlistManNew)
        wpisz("Rock")
        val rock = File(XenoAmp.dataDir(), "Rock.m3u8")
        // The new list is active, and its path is <name>.m3u8 in XenoAmp.dataDir().
        assertEquals(rock.path, PlaylistIndex.activePath.path)
        PlaylistIndex.activePlaylist.add(x)
        // Adding an entry makes the list save its file.
        Palec.czekaj { rock.exists() }

        menu(a, R.id.playlistManRename)
        wpisz("Jazz")
        val jazz = File(XenoAmp.dataDir(), "Jazz.m3u8")
        Palec.czekaj { jazz.exists() && !rock.exists() }
        assertEquals(jazz.path, PlaylistIndex.activePath.path)
        // find returns −1 for a path that no page shows.
        assertEquals(-1, PlaylistIndex.find(rock.path))
        // The renamed list is at a positive index, so it is not the first page.
        assertTrue(PlaylistIndex.find(jazz.path) > 0)

        menu(a, R.id.playlistManClear)
        assertTrue(PlaylistIndex.activePlaylist.isEmpty())

        menu(a, R.id.playlistManDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Palec.czekaj { !jazz.exists() }
        assertEquals(-1, PlaylistIndex.find(jazz.path))
        // After the delete, the pager shows whichever list is now active.
        assertEquals(a.find<ViewPager>(R.id.pager)!!.currentItem, PlaylistIndex.find(PlaylistIndex.activePath))
    }

    // the drawer's page of a renamed list shows that list
    @Test
    fun stronaPrzemianowanejListyPokazujeJą() {
        val u = utwory("a", "b")
        val a = Palec.uruchom()
        menu(a, R.id.playlistManNew)
        wpisz("Aaa")
        PlaylistIndex.activePlaylist.addAll(u)
        Palec.czekaj { File(XenoAmp.dataDir(), "Aaa.m3u8").exists() }
        menu(a, R.id.playlistManRename)
        wpisz("Bbb")
        val bbb = File(XenoAmp.dataDir(), "Bbb.m3u8").path
        // The page's fragment tag is the list's path, so after the rename it must carry the new
        // one.
        val strona = a.supportFragmentManager.fragments.filterIsInstance<DraggablePlaylistPageFragmentNew>().first { it.tag == bbb }
        assertEquals(bbb, strona.ście)
        val wiersze = strona.view!!.find<RecyclerView>(R.id.playlistWidget)!!
        Palec.czekaj { wiersze.adapter?.itemCount == 2 }
    }

    // Copy puts the queue on the clipboard as M3U8 (with its play modes); Paste adds it to another list
    @Test
    fun kopiujIWklejListę() {
        val u = utwory("a", "b")
        val a = Palec.uruchom()
        zagraj(u, 0)
        // trackStop sets the second entry's action to STOP, which the copy must carry.
        u[1].obróbMenu(XenoAmp.enginowa, a, R.id.trackStop)
        menu(a, R.id.menu_copy)
        val schowek = a.getClipboardManager().getString()
        // The assertion message shows the clipboard text if the check fails.
        assertTrue(schowek, schowek.contains("#EXTM3U") && u.all { schowek.contains(it.path) })

        menu(a, R.id.playlistManNew)
        wpisz("Kopia")
        menu(a, R.id.menu_paste)
        Palec.czekaj { PlaylistIndex.activePlaylist.size == 2 }
        assertEquals(ścieżki(u), ścieżki(PlaylistIndex.activePlaylist))
        // The pasted copy keeps the STOP action on its second entry.
        assertEquals(XenoEntry.TrackActions.STOP, PlaylistIndex.activePlaylist[1].action)
    }

    // a track's "copy" puts its link on the clipboard and Paste adds that track; Paste of an empty clipboard adds nothing
    @Test
    fun wklejenieLinkuUtworuIPustegoSchowka() {
        val (x) = utwory("x")
        val a = Palec.uruchom()
        menu(a, R.id.playlistManNew)
        wpisz("Wklejone")
        val lista = PlaylistIndex.activePlaylist

        a.getClipboardManager().clearPrimaryClip()
        menu(a, R.id.menu_paste)
        // The extra run gives a late add time to show up before the list is checked.
        Host.run(300)
        assertTrue(ścieżki(lista).toString(), lista.isEmpty())

        x.obróbMenu(XenoAmp.enginowa, a, R.id.trackCopy)
        menu(a, R.id.menu_paste)
        Palec.czekaj { lista.isNotEmpty() }
        assertEquals(listOf(x.path), ścieżki(lista))
        // The list must hold no entry whose path is the literal text "null".
        assertFalse(lista.any { it.path == "null" })
    }
}
