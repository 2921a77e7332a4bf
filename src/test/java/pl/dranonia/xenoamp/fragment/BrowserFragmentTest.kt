package pl.dranonia.xenoamp.fragment

import android.accounts.Account
import android.accounts.AccountManager
import android.content.DialogInterface
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pl.dranonia.android.bundleOf
import pl.dranonia.android.find
import pl.dranonia.android.save
import pl.dranonia.io.FS8Tracks
import pl.dranonia.io.FSFanburst
import pl.dranonia.io.FSSpotify
import pl.dranonia.io.FSXeno
import pl.dranonia.io.FSXenoRadio
import pl.dranonia.io.XenoFile
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.Palec
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.database.ZrodelkoDanych
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowserFragmentTest {
    /** No test reaches a real host (service folders name some). */
    private val sieć = WebStandIn { }

    @After fun po() { sieć.close(); Palec.sprzątnij() }

    /** Listings are cached by path for the process; the virtual folders have the same paths in every test. */
    @Before fun przed() = PlaylistFactory.flush(XenoFile(FSXeno.FSPATH_XENO_SERVICES))

    private val muzyka = File(Environment.getExternalStorageDirectory(), "Muzyka")

    private fun przeglądarka(a: NewMainActivity) = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BrowserFragment

    private fun lista(a: NewMainActivity) = przeglądarka(a).view!!.find<RecyclerView>(R.id.fileBrowserListView)!!

    /** Waits until the browser shows [ścieżka] and returns the paths it lists. */
    private fun pokazuje(a: NewMainActivity, ścieżka: String): List<String> {
        Palec.czekaj { przeglądarka(a).lista.location.path == ścieżka && lista(a).adapter?.itemCount == przeglądarka(a).lista.size }
        return przeglądarka(a).lista.map { it.path }
    }

    /** A tap on the row of the entry with this path. */
    private fun stuknij(a: NewMainActivity, ścieżka: String, część: Int = R.id.contents) =
        Palec.wiersz(lista(a), przeglądarka(a).lista.find(ścieżka)).findViewById<android.view.View>(część).performClick()

    // Files opens the virtual root; its music services folder lists the services (Dropbox with an account)
    @Test
    fun korzeńXenoIUsługiMuzyczne() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(Account("ja", "com.dropbox.android.account"))
        val a = Palec.uruchom()
        Palec.menuBoczne(a, a.getString(R.string.mainMenuFiles))

        val dane = XenoAmp.dataDir().path
        assertEquals(listOf("/", Environment.getExternalStorageDirectory().path, XenoAmp.downloadDir, "$dane/__NET__.m3u8",
                FSXeno.dirDj, FSXeno.FSPATH_XENO_SERVICES, FSXeno.dirMeta), pokazuje(a, "xeno:/"))

        stuknij(a, FSXeno.FSPATH_XENO_SERVICES)
        assertEquals(listOf(FS8Tracks.FSDIR_8TRACKS_ROOT, FSXenoRadio.FSDIR_RADIO_ROOT, "dropbox:/", FSSpotify.FSDIR_SPOTIFY_ME, FSFanburst.FSDIR_FANBURST_ROOT).sorted(),
                pokazuje(a, FSXeno.FSPATH_XENO_SERVICES).sorted())
        assertEquals(listOf("xeno:/", "service/"), przeglądarka(a).view!!.find<android.view.ViewGroup>(R.id.breadcrumbs)!!.let { b ->
            (0 until b.childCount).map { (b.getChildAt(it) as TextView).text.toString() } })
    }

    // a local folder lists its folders, playlists and audio (not other files); Back goes up the history,
    // which the next browser resumes from
    @Test
    fun folderLokalnyHistoriaIPowrót() {
        File(muzyka, "pod").mkdirs()
        listOf("a.mp3", "lista.m3u8", "notatki.txt", "pod/b.flac").forEach { File(muzyka, it).writeText("") }
        val a = Palec.uruchom()
        Palec.menuBoczne(a, a.getString(R.string.mainMenuFiles))
        pokazuje(a, "xeno:/")
        stuknij(a, Environment.getExternalStorageDirectory().path)
        pokazuje(a, Environment.getExternalStorageDirectory().path)
        stuknij(a, muzyka.path)
        assertEquals(listOf("${muzyka.path}/a.mp3", "${muzyka.path}/lista.m3u8", "${muzyka.path}/pod"), pokazuje(a, muzyka.path).sorted())

        stuknij(a, "${muzyka.path}/pod")
        assertEquals(listOf("${muzyka.path}/pod/b.flac"), pokazuje(a, "${muzyka.path}/pod"))
        a.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        pokazuje(a, muzyka.path)

        Palec.menuBoczne(a, a.getString(R.string.mainMenuFiles))
        pokazuje(a, muzyka.path)
    }

    // the play icon of a track in a folder with a subfolder (folders listed first) plays that track
    @Test
    fun ikonkaUtworuWFolderzeZPodfolderemGraTenUtwór() {
        File(muzyka, "pod").mkdirs()
        listOf("a.mp3", "b.mp3", "pod/z.mp3").map { File(muzyka, it) }.forEach {
            it.writeText("")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.path), ShadowMediaPlayer.MediaInfo(600000, 0))
        }
        val a = Palec.uruchom()
        otwórzFolder(a)
        assertEquals("${muzyka.path}/pod", pokazuje(a, muzyka.path).first())

        stuknij(a, "${muzyka.path}/a.mp3", R.id.ikonka)
        val serwis = Host.service(XenoAmpService::class.java).get()
        Palec.czekaj { serwis.pierwszyMp.playable?.name == "a.mp3" || serwis.pierwszyMp.playable?.name == "b.mp3" }
        assertEquals("a.mp3", serwis.pierwszyMp.playable?.name)
        assertEquals("a.mp3", XenoAmp.enginowa.current?.name)
    }

    private fun otwórzFolder(a: NewMainActivity) {
        a.newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment", bundleOf("dir" to muzyka.path), true)
        Host.run(300)
    }

    // tapping a track in a folder adds it to the active list (the queue); tapping it again takes it out
    @Test
    fun stuknięcieUtworuDodajeIUsuwaGoZAktywnejListy() {
        muzyka.mkdirs()
        val (x, y) = listOf("x.mp3", "y.mp3").map { File(muzyka, it).apply { writeText("") }.path }
        val a = Palec.uruchom()
        otwórzFolder(a)
        pokazuje(a, muzyka.path)

        stuknij(a, x)
        Palec.czekaj { XenoAmp.enginowa.find(x) != -1 }
        stuknij(a, y)
        Palec.czekaj { XenoAmp.enginowa.find(y) != -1 }
        stuknij(a, x)
        Palec.czekaj { XenoAmp.enginowa.find(x) == -1 }
        assertEquals(listOf(y), XenoAmp.enginowa.map { it.path }.filter { it.startsWith(muzyka.path) })
    }

    // "add to favourites" of a folder's browser saves it with the favourites and lists it in the side menu,
    // where a tap opens it
    @Test
    fun ulubionyFolderWMenuBocznym() {
        File(muzyka, "a.mp3").apply { parentFile!!.mkdirs(); writeText("") }
        val a = Palec.uruchom()
        otwórzFolder(a)
        pokazuje(a, muzyka.path)
        przeglądarka(a).view!!.find<Toolbar>(R.id.browserAB)!!.menu.performIdentifierAction(R.id.br_menu_addfav, 0)

        val ulubione = File(XenoAmp.dataDir(), "__FAV__.m3u8")
        var treść = ""   // read once: the service may be writing the file again (in place) meanwhile
        Palec.czekaj { ulubione.exists() && ulubione.readText().also { treść = it }.contains(muzyka.path) }
        assertTrue(treść.contains(FSXeno.FSDIR_XENOROOT))
        Palec.menuBoczne(a, "Muzyka")
        assertEquals(listOf("${muzyka.path}/a.mp3"), pokazuje(a, muzyka.path))
    }

    // a track's "delete" asks, then removes the file and its library entry; for a folder, its tracks
    @Test
    fun usunięciePlikuIUtworówFolderu() {
        File(muzyka, "pod").mkdirs()
        val (x, y, z) = listOf("x.mp3", "pod/y.mp3", "pod/z.ogg").map { File(muzyka, it).apply { writeText("") } }
        RTrack(path = x.path, title = "X").save()
        val a = Palec.uruchom()
        otwórzFolder(a)
        pokazuje(a, muzyka.path)

        val lista = przeglądarka(a).lista
        lista[lista.find(x.path)].obróbMenu(lista, a, R.id.menuDelete)
        Host.run(300)
        assertEquals(-1, lista.find(x.path))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Palec.czekaj { !x.exists() }
        assertFalse(ZrodelkoDanych.exists(x.path))

        DialogFragmentDeleteFile.newInstace(File(muzyka, "pod").path).show(a.supportFragmentManager, DialogFragmentDeleteFile.TAG)
        Host.run(300)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Palec.czekaj { !y.exists() && !z.exists() }
    }
}
