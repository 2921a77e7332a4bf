package pl.dranonia.xenoamp.fragment

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.DataSetObserver
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ProgressBar
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pl.dranonia.net.WebStandIn
import pl.dranonia.shaded.jaudiotagger.tag.FieldKey
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.Aplikacja
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.xenotagger.Nagrania
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TagEditFragmentTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set by each test; koniec closes whichever one was started.
     */
    private var sieć: WebStandIn? = null
    /**
     * Set by edytor and read by strona and the tests, so edytor must run before either is used.
     */
    private lateinit var ekran: ActivityController<NewMainActivity>

    @After fun koniec() { sieć?.close(); Aplikacja.sprzątnij() }

    /**
     * Looks up the stored track by file path. copyFromRealm detaches it, so it can still be read
     * after use closes the Realm. Returns null if the file was never stored.
     */
    private fun zapisany(f: File): RTrack? = Realm.getDefaultInstance().use { r ->
        r.where(RTrack::class.java).equalTo("path", f.path).findFirst()?.let { r.copyFromRealm(it) }
    }

    /** Opens the editor for a folder as the browser's menu does and waits for its pages. */
    private fun edytor(folder: File, multi: Boolean = false): TagEditFragment {
        ekran = Aplikacja.uruchom()
        // The "multi" flag selects the many-files template mode, and "path" is the folder to edit.
        val f = Aplikacja.otwórz(ekran.get(), TagEditFragment::class.java, Bundle().apply { putBoolean("multi", multi); putString("path", folder.path) })
        // Pages are created asynchronously, so this waits for a resumed one.
        Aplikacja.czekaj { strona() != null }
        return f
    }

    /**
     * Only a resumed TagPageFragment counts, so a page kept alive off screen is not picked.
     * Returns null while no page is resumed.
     */
    private fun strona() = (ekran.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer) as TagEditFragment)
            .childFragmentManager.fragments.filterIsInstance<TagPageFragment>().firstOrNull { it.isResumed }

    /**
     * The title "Pierwsz" and track 5 are the values the lookups must replace with the online
     * track "Pierwsza", number 1.
     */
    private fun utwór(folder: File) = Nagrania.mp3(File(folder, "a.mp3"), mapOf(FieldKey.TITLE to listOf("Pierwsz"), FieldKey.ARTIST to listOf("Zespol"),
            FieldKey.ALBUM to listOf("Płyta"), FieldKey.TRACK to listOf("5")))

    /** The page shows the file's tags; an edited title is stored in the library when the page pauses. */
    @Test
    fun editedTitleIsSaved() {
        sieć = WebStandIn { }
        val mp3 = utwór(tmp.newFolder("muzyka"))
        edytor(mp3.parentFile)
        val s = strona()!!
        // The page shows the fields in the order title, album, track; artist is not checked here.
        assertEquals(listOf("Pierwsz", "Płyta", "5"), listOf(s.tytul.text.toString(), s.album.text.toString(), s.track.text.toString()))
        s.tytul.setText("Nowy tytuł")
        // Pausing is what writes the page to the library, and the stored title is read only
        // afterwards.
        ekran.pause()
        assertEquals("Nowy tytuł", zapisany(mp3)?.title)
    }

    /** Many at once: the one template page's album goes into every file of the folder on pause; unedited fields stay each file's own. */
    @Test
    fun templateAlbumGoesToEveryFile() {
        sieć = WebStandIn { }
        val folder = tmp.newFolder("muzyka")
        // The second file differs in title, album and track, so template values can be told apart
        // from each file's own.
        val drugi = Nagrania.mp3(File(folder, "b.mp3"), mapOf(FieldKey.TITLE to listOf("Drugi"), FieldKey.ALBUM to listOf("Inna"), FieldKey.TRACK to listOf("7")))
        val pierwszy = utwór(folder)
        edytor(folder, multi = true)
        // In multi mode the template's album starts empty even though both files have albums
        // ("Płyta", "Inna").
        assertEquals("", strona()!!.album.text.toString())
        strona()!!.album.setText("Wspólna")
        ekran.pause()
        // Each file keeps its own title and track number, and only the edited album is shared.
        assertEquals(listOf(listOf("Pierwsz", "Wspólna", 5), listOf("Drugi", "Wspólna", 7)),
                listOf(pierwszy, drugi).map { zapisany(it)!!.let { t -> listOf(t.title, t.album?.title, t.trackNo) } })
    }

    /** The music databases' stand-in: a search finds the one release "Prawdziwa Płyta", of tracks "Pierwsza" (1 s) and "Druga". */
    private fun płytaWSieci(długośćDrugiej: Int = 200000) {
        // The Discogs search returns an empty result list. The MusicBrainz release search returns
        // the single release r1, and fetching r1 returns its full record with two tracks.
        sieć = WebStandIn("www.musicbrainz.org", "api.discogs.com") { ex ->
            val p = ex.requestURI.path
            WebStandIn.reply(ex, when {
                p == "/database/search" -> """{"results":[]}"""
                p == "/ws/2/release" -> """<metadata><release-list count="1"><release id="r1"><title>Płyta</title></release></release-list></metadata>"""
                // Track 1 lasts 1000 ms, and track 2 takes its length from the parameter.
                p == "/ws/2/release/r1" -> """<metadata><release id="r1"><title>Prawdziwa Płyta</title><date>1999-02-03</date>
                    <artist-credit><name-credit><artist id="a1"><name>Zespół</name></artist></name-credit></artist-credit><medium-list><medium><format>CD</format>
                    <track-list count="2"><track id="t1"><number>1</number><title>Pierwsza</title><length>1000</length></track>
                    <track id="t2"><number>2</number><title>Druga</title><length>$długośćDrugiej</length></track></track-list></medium></medium-list></release></metadata>"""
                else -> ""
            }, if (p.startsWith("/ws/2/release") || p == "/database/search") 200 else 404)
        }
    }

    /** Menu "MusicBrainz" finds one release; its best-matching track and credited artist fill the page and are saved. */
    @Test
    fun albumFoundOnlineUpdatesTheTrack() {
        // With the default, the second track lasts 200000 ms against the first track's 1000 ms.
        płytaWSieci()
        val mp3 = utwór(tmp.newFolder("muzyka"))
        edytor(mp3.parentFile)
        val toolbar = ekran.get().findViewById<Toolbar>(R.id.tagAB)!!
        toolbar.menu.performIdentifierAction(R.id.menu_musicbrainz, 0)
        // Waits until the lookup has replaced "Pierwsz" with the online title.
        Aplikacja.czekaj { strona()!!.tytul.text.toString() == "Pierwsza" }
        val s = strona()!!
        // The album title comes from the release and the album artist from its artist credit. The
        // track number comes from the matched track, and the year is the release date cut down to
        // its year.
        assertEquals(listOf("Pierwsza", "Prawdziwa Płyta", "Zespół", "1", "1999"),
                listOf(s.tytul, s.album, s.albumArtist, s.track, s.year).map { it.text.toString() })
        ekran.pause()
        // The file's track number 5 is replaced by the matched track's number 1.
        assertEquals(listOf("Pierwsza", 1), zapisany(mp3)!!.let { listOf(it.title, it.trackNo) })
    }

    /** Many at once: each file of the folder takes the title of the release's track that matches it. */
    @Test
    fun albumFoundOnlineGivesEachFileItsOwnTrack() {
        // Both online tracks now last 1000 ms. The expected result pairs "Pierwsz" with "Pierwsza"
        // and "Drug" with "Druga".
        płytaWSieci(długośćDrugiej = 1000)
        val folder = tmp.newFolder("muzyka")
        val drugi = Nagrania.mp3(File(folder, "b.mp3"), mapOf(FieldKey.TITLE to listOf("Drug"), FieldKey.ALBUM to listOf("Płyta"), FieldKey.TRACK to listOf("7")))
        val pierwszy = utwór(folder)
        edytor(folder, multi = true)
        ekran.get().findViewById<Toolbar>(R.id.tagAB)!!.menu.performIdentifierAction(R.id.menu_musicbrainz, 0)
        val kręciołek = ekran.get().findViewById<ProgressBar>(R.id.progress_spinner)!!
        // In multi mode there is no single page title to watch, so the spinner going GONE marks
        // the end of the lookup.
        Aplikacja.czekaj { kręciołek.visibility == View.GONE }
        // Pausing stores the looked-up titles for both files.
        ekran.pause()
        assertEquals(listOf("Pierwsza", "Druga"), listOf(pierwszy, drugi).map { zapisany(it)!!.title })
    }

    /** The album field suggests the library's albums once three letters are typed; its drop-down's list is told of them. */
    @Test
    fun albumFieldSuggestsLibraryAlbums() {
        sieć = WebStandIn { }
        val folder = tmp.newFolder("muzyka")
        Nagrania.mp3(File(folder, "b.mp3"), mapOf(FieldKey.TITLE to listOf("Inny"), FieldKey.ALBUM to listOf("Zupełnie inna")))
        edytor(utwór(folder).parentFile)
        val album = strona()!!.album
        var zmiany = 0
        // Counts change notifications, so the test checks that the drop-down was told of the new
        // data and not only that the adapter holds it.
        album.adapter.registerDataSetObserver(object : DataSetObserver() { override fun onChanged() { zmiany++ } })
        // "upeł" sits inside "Zupełnie inna", not at its start, so a suggestion can match on a
        // substring.
        album.setText("upeł")
        // The suggestions are read only after Host.run(300).
        Host.run(300)
        // Only the other file's album is suggested, because "Płyta" does not contain "upeł".
        assertEquals(listOf("Zupełnie inna"), (0 until album.adapter.count).map { album.adapter.getItem(it) })
        assertTrue(zmiany > 0)
    }

    /** By barcode: the scanner app's result reaches the editor, the album found for the code is applied and the hidden spinner leaves the screen (laid out again). */
    @Test
    fun scannedBarcodeFindsTheAlbum() {
        // Artist-credit XML shared by both releases: r2 gives it at release level, r3 only inside
        // the track's recording.
        val zespół = """<artist-credit><name-credit><artist id="a1"><name>Zespół</name></artist></name-credit></artist-credit>"""
        sieć = WebStandIn("www.musicbrainz.org", "api.discogs.com") { ex ->
            val u = ex.requestURI
            WebStandIn.reply(ex, when {
                u.path == "/database/search" -> """{"results":[]}"""
                // The first barcode gets a bare release element and the second a release-list.
                // Both lead to fetching the release by its id.
                u.path == "/ws/2/release" && u.query.contains("barcode:5901234123457") -> """<metadata><release id="r2"><title>Płyta</title></release></metadata>"""
                u.path == "/ws/2/release" && u.query.contains("barcode:5901234123464") ->
                    """<metadata><release-list count="1"><release id="r3"><title>Płyta</title></release></release-list></metadata>"""
                // r3 credits its artist on the track's recording alone
                u.path == "/ws/2/release/r2" || u.path == "/ws/2/release/r3" -> {
                    // r3 is titled "Z listy" and credits its artist only on the recording. r2 is
                    // titled "Z kodu" and has a release-level credit. Both have one track, number
                    // 3, titled "Pierwsza".
                    val r3 = u.path.endsWith("r3")
                    """<metadata><release id="r2"><title>${if (r3) "Z listy" else "Z kodu"}</title><date>2004</date>
                    ${if (r3) "" else zespół}<medium-list><medium><track-list count="1"><track id="t1"><number>3</number><title>Pierwsza</title>
                    <length>1000</length>${if (r3) "<recording id=\"n1\">$zespół</recording>" else ""}</track></track-list>
                    </medium></medium-list></release></metadata>"""
                }
                else -> "<metadata/>"
            })
        }
        // Registers an activity for the scanner intent in the shadow package manager, so that the
        // intent resolves.
        val skaner = Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(skaner,
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.google.zxing.client.android"; name = "CaptureActivity" } })
        val mp3 = utwór(tmp.newFolder("muzyka"))
        edytor(mp3.parentFile)
        ekran.get().findViewById<Toolbar>(R.id.tagAB)!!.menu.performIdentifierAction(R.id.menu_barcode, 0)
        // Takes the for-result start that the barcode menu made. Its intent is reused to route the
        // fake scan result back.
        val prośba = shadowOf(ekran.get()).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", prośba.intent.action)
        // Returns the scan with RESULT_OK, the code and its format.
        shadowOf(ekran.get()).receiveResult(prośba.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "5901234123457").putExtra("SCAN_RESULT_FORMAT", "EAN_13"))
        Aplikacja.czekaj { strona()!!.album.text.toString() == "Z kodu" }
        // The track number 3 and the year come from the release fetched for the code.
        assertEquals(listOf("Pierwsza", "Z kodu", "3", "2004"), listOf(strona()!!.tytul, strona()!!.album, strona()!!.track, strona()!!.year).map { it.text.toString() })
        val kręciołek = ekran.get().findViewById<ProgressBar>(R.id.progress_spinner)!!
        val pole = kręciołek.parent as View
        // Waits up to 3000 ms for the spinner's parent to finish layout, which checks that the
        // hidden spinner was laid out again.
        Aplikacja.czekaj(3000) { !pole.isLayoutRequested }
        assertEquals(listOf(View.GONE, false), listOf(kręciołek.visibility, pole.isLayoutRequested))

        // the search's usual answer, a release list, is read as well
        ekran.get().findViewById<Toolbar>(R.id.tagAB)!!.menu.performIdentifierAction(R.id.menu_barcode, 0)
        // Second scan, with the code whose search answer is a release-list.
        shadowOf(ekran.get()).receiveResult(shadowOf(ekran.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "5901234123464").putExtra("SCAN_RESULT_FORMAT", "EAN_13"))
        Aplikacja.czekaj { strona()!!.album.text.toString() == "Z listy" }
        // The artist field gets the name credited on the recording, since r3 has no release-level
        // credit.
        assertEquals(listOf("Z listy", "Zespół"), listOf(strona()!!.album, strona()!!.artist).map { it.text.toString() })
    }
}
