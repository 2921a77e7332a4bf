package pl.dranonia.xenoamp.xenoservice

import android.content.Intent
import android.os.Looper
import android.widget.Button
import de.greenrobot.event.EventBus
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.Preferences11
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.Biblioteka
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.Biblioteka.czekaj
import pl.dranonia.xenoamp.Biblioteka.mp3
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.database.ZrodelkoDanych
import pl.dranonia.xenoamp.event.EventKomunikatuSynchronizacji
import pl.dranonia.xenoamp.fragment.DialogFragmentCredentialEditor
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class XenoSyncServiceTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun pustaBaza() = Biblioteka.pusta()

    /** Asks the service as the credential editor does and waits until the synchronizer of [ścieżka] reports its end. */
    private fun synchronizuj(ścieżka: String, pełna: Boolean) {
        val flaga = "sync_$ścieżka"
        XenoAmp.commonPreferences.edit().putBoolean(flaga, true).commit()
        XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_BYTAG, ścieżka, pełna)
        czekaj { !XenoAmp.commonPreferences.getBoolean(flaga, true) }
    }

    private fun tytuł(path: String) = Realm.getDefaultInstance().use { it.where(RTrack::class.java).equalTo("path", path).findFirst()?.title }

    /** The sync messages as the app sends them out: each sync's start. */
    inner class Początki {
        val widziane = CopyOnWriteArrayList<String>()
        fun onEvent(e: EventKomunikatuSynchronizacji) { if (e.data == XenoAmp.s(R.string.InfoSyncBegin)) widziane += e.mała }
    }

    // a second request for a folder whose sync is still queued or running starts no second sync of it
    @Test
    fun drugaProśbaOFolderWTrakcieNieSynchronizujeGoPonownie() {
        val dir = tmp.newFolder("raz").canonicalPath
        val p = mp3(File(dir, "1.mp3"), "Jeden", "A")
        val początki = Początki()
        EventBus.getDefault().register(początki)
        try {
            repeat(2) { XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_BYTAG, dir, true) }
            czekaj { ZrodelkoDanych.exists(p) && !XenoAmp.commonPreferences.getBoolean("sync_$dir", true) }
            Host.run(1000)
            assertEquals(1, początki.widziane.size)
        } finally {
            EventBus.getDefault().unregister(początki)
        }
    }

    // "sync into DB" on a folder reads the tags of every audio file below it into the library
    @Test
    fun synchronizacjaFolderuWypełniaBibliotekę() {
        val dir = tmp.newFolder("muzyka").canonicalPath
        val p1 = mp3(File(dir, "a/1.mp3"), "Pierwszy", "Artysta", "Płyta", "Rock", "2001")
        val p2 = mp3(File(dir, "b/c/2.mp3"), "Drugi", "Inny", "Druga", "Jazz", "1999")

        Entry(dir).obróbMenu(PlaylistAnonymous(), XenoAmp.context, R.id.syncIntoDB)
        czekaj { ZrodelkoDanych.exists(p1) && ZrodelkoDanych.exists(p2) }

        assertEquals("Pierwszy", tytuł(p1))
        assertEquals(listOf("Artysta", "Inny"), ZrodelkoDanych.rowsCursor(TagType.ARTIST, dir))
        assertEquals(listOf("1999", "2001"), ZrodelkoDanych.rowsCursor(TagType.YEAR, dir))
        assertEquals(listOf(p2), ZrodelkoDanych.queryTracksTwoTags(TagType.GENRE, "Jazz", TagType.ALBUM, "Druga", dir).map { it.path })
    }

    // the credential editor's "purge" drops the tracks whose files are gone, and keeps the rest
    @Test
    fun purgeUsuwaZnikniętePliki() {
        val dir = tmp.newFolder("zbiór").canonicalPath
        val zostaje = mp3(File(dir, "1.mp3"), "Zostaje", "A")
        val znika = mp3(File(dir, "2.mp3"), "Znika", "A")
        AdapterKredenszjali.addIfNew2(XenoFile(dir), "", "", true)
        synchronizuj("$dir/", false)
        assertTrue(ZrodelkoDanych.exists(znika))
        File(znika).delete()

        val ustawienia = Robolectric.buildActivity(Preferences11::class.java).setup().get()
        DialogFragmentCredentialEditor.newInstace(AdapterKredenszjali.find(XenoFile("$dir/"))).show(ustawienia.supportFragmentManager, DialogFragmentCredentialEditor.TAG)
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.purgeButton).performClick()
        czekaj { !ZrodelkoDanych.exists(znika) }
        assertTrue(ZrodelkoDanych.exists(zostaje))
    }

    // a plain sync leaves known files alone; the full one ("retag") reads their changed tags again
    @Test
    fun zwykłaSynchronizacjaNieCzytaPonownieAPełnaTak() {
        val dir = tmp.newFolder("tagi").canonicalPath
        val p = mp3(File(dir, "1.mp3"), "Stary", "A")
        synchronizuj(dir, false)
        assertEquals("Stary", tytuł(p))

        mp3(File(p), "Nowy", "A")
        synchronizuj(dir, false)
        assertEquals("Stary", tytuł(p))
        synchronizuj(dir, true)
        assertEquals("Nowy", tytuł(p))
    }

    // "exclude from scanning" puts .nomedia in the folder and a sync skips it; "include" takes it away again
    @Test
    fun wykluczenieFolderuZeSkanowania() {
        val dir = tmp.newFolder("kolekcja").canonicalPath
        val jest = mp3(File(dir, "a/1.mp3"), "Jest", "A")
        val ukryty = mp3(File(dir, "b/2.mp3"), "Ukryty", "B")
        val b = Entry("$dir/b")

        b.obróbMenu(PlaylistAnonymous(), XenoAmp.context, R.id.trackNoMedia)
        czekaj { File(dir, "b/.nomedia").exists() }
        synchronizuj(dir, false)
        assertTrue(ZrodelkoDanych.exists(jest))
        assertFalse(ZrodelkoDanych.exists(ukryty))

        b.obróbMenu(PlaylistAnonymous(), XenoAmp.context, R.id.trackNoMedia)
        czekaj { !File(dir, "b/.nomedia").exists() }
        synchronizuj(dir, false)
        assertTrue(ZrodelkoDanych.exists(ukryty))
    }

    // purge rules: a track in a folder excluded by .nomedia, or under no synced root, leaves the library; its file stays
    @Test
    fun purgeUsuwaWykluczoneINiczyje() {
        val dir = tmp.newFolder("korzeń").canonicalPath
        val jest = mp3(File(dir, "a/1.mp3"), "Jest", "A")
        val wykluczony = mp3(File(dir, "b/2.mp3"), "Wykluczony", "B")
        val niczyj = mp3(File(tmp.root, "obce/3.mp3"), "Niczyj", "C")
        AdapterKredenszjali.addIfNew2(XenoFile(dir), "", "", true)
        synchronizuj("$dir/", false)
        synchronizuj(File(niczyj).parent, false)
        assertTrue(ZrodelkoDanych.exists(niczyj))
        XenoFile("$dir/b").setScanned(false)

        XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_PURGE, "$dir/", false)
        czekaj { !ZrodelkoDanych.exists(wykluczony) && !ZrodelkoDanych.exists(niczyj) }
        assertTrue(ZrodelkoDanych.exists(jest))
        assertTrue(File(wykluczony).exists() && File(niczyj).exists())
    }

    // the system's media scan makes the app sync and purge its local sources again, also one synced before
    @Test
    fun poSkanieSystemuŹródłoLokalneOdświeżone() {
        val dir = tmp.newFolder("skan").canonicalPath
        val stary = mp3(File(dir, "1.mp3"), "Stary", "A")
        AdapterKredenszjali.addIfNew2(XenoFile(dir), "", "", true)
        synchronizuj("$dir/", false)
        val nowy = mp3(File(dir, "2.mp3"), "Nowy", "A")
        File(stary).delete()

        // Robolectric registers the manifest's receivers by their actions alone, so the broadcast comes without its file: data
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED))
        czekaj { ZrodelkoDanych.exists(nowy) && !ZrodelkoDanych.exists(stary) }
    }
}
