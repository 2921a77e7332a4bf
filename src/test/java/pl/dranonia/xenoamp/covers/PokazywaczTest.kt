package pl.dranonia.xenoamp.covers

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import pl.dranonia.io.XenoFile
import pl.dranonia.net.WebStandIn
import pl.dranonia.shaded.jaudiotagger.tag.FieldKey
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.Aplikacja
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlayableLocal
import pl.dranonia.xenoamp.xenotagger.Nagrania
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PokazywaczTest {
    @get:Rule val tmp = TemporaryFolder()
    private var sieć: WebStandIn? = null
    private var główna: NewMainActivity? = null

    @After fun koniec() { sieć?.close(); Aplikacja.sprzątnij() }

    private fun obraz(w: Int, h: Int, kolor: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray =
            ByteArrayOutputStream().also { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(kolor) }.compress(format, 90, it) }.toByteArray()

    private fun utwór(folder: File, album: String, okładka: ByteArray? = null, mbid: String? = null): PlayableLocal {
        val tagi = mutableMapOf(FieldKey.TITLE to listOf("Jeden"), FieldKey.ARTIST to listOf("Ala"), FieldKey.ALBUM_ARTIST to listOf("Ala"), FieldKey.ALBUM to listOf(album))
        if (mbid != null) tagi[FieldKey.MUSICBRAINZ_RELEASEID] = listOf(mbid)
        val f = Nagrania.mp3(File(folder, "a.mp3"), tagi, okładka)
        return (Entry(f.path) as PlayableLocal).apply { fullInit() }
    }

    /** Shows the query's cover in an ImageView as the app's list rows do (the main screen's loader); returns the cached PNG. */
    private fun pokaż(q: KwerendaGraficzna): Bitmap? {
        val a = główna ?: Aplikacja.uruchom().get().also { główna = it }
        val iv = ImageView(a)
        a.obtainer.displayIcon(null, iv, q)
        Aplikacja.czekaj(15000) { (iv.drawable as BitmapDrawable?)?.bitmap != null }
        return Pokazywacz.getIconPath(q.icon).path.let { File(it).readBytes() }.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    /** A track's embedded artwork is shown and cached as the album's cover PNG. */
    @Test
    fun embeddedArtworkIsShownAndCached() {
        sieć = WebStandIn { }
        val p = utwór(tmp.newFolder("m"), "Płyta", obraz(400, 400, Color.RED))
        val q = p.createXGQ()
        assertEquals("xeno!" + pl.dranonia.xenoamp.helper.XenoUtility.md5("PłytaAla"), q.icon)
        val b = pokaż(q)!!
        assertEquals(listOf(XenoAmp.baseCoverSize, XenoAmp.baseCoverSize, Color.RED), listOf(b.width, b.height, b.getPixel(5, 5)))
    }

    /** Covers found beside the track, on the web by rating, and by the library's album when the query has no file. */
    @Test
    fun coverSources() {
        // an image in the folder: the longer side is scaled to the cover size, keeping the aspect
        sieć = WebStandIn { }
        val folder = tmp.newFolder("z_obrazkiem")
        File(folder, "folder.jpg").writeBytes(obraz(600, 400, Color.BLUE, Bitmap.CompressFormat.JPEG))
        val b = pokaż(utwór(folder, "Z folderu").createXGQ())!!
        assertEquals(listOf(XenoAmp.baseCoverSize, XenoAmp.baseCoverSize * 2 / 3), listOf(b.width, b.height))
        sieć!!.close()

        // no local image: the web covers are tried best rated first, a failing one is skipped
        val mbid = "12345678-1234-1234-1234-123456789012"
        val zielony = obraz(100, 100, Color.GREEN); val czerwony = obraz(100, 100, Color.RED)
        sieć = WebStandIn("coverartarchive.org", "ws.audioscrobbler.com", "img.example") { ex ->
            val u = ex.requestURI.toString()
            when {
                u.contains("/release/$mbid") -> WebStandIn.reply(ex, """{"images":[{"front":false,"image":"http://img.example/tył.png"}]}""")
                u.contains("album.getinfo") -> WebStandIn.reply(ex, """{"album":{"name":"Płyta","image":[
                    {"size":"huge","#text":"http://img.example/huge.png"},{"size":"mega","#text":"http://img.example/brak.png"},
                    {"size":"extralarge","#text":"http://img.example/xl.png"}]}}""")
                u.endsWith("/huge.png") -> ex.sendResponseHeaders(200, czerwony.size.toLong()).also { ex.responseBody.write(czerwony) }
                u.endsWith("/xl.png") -> ex.sendResponseHeaders(200, zielony.size.toLong()).also { ex.responseBody.write(zielony) }
                else -> WebStandIn.reply(ex, "", 404)
            }
        }
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) // the network comes up
        val sieciowa = pokaż(utwór(tmp.newFolder("bez_obrazka"), "Z sieci", mbid = mbid).createXGQ())!!
        assertEquals(Color.GREEN, sieciowa.getPixel(5, 5))
        assertTrue(sieć!!.requests.any { it.toString().endsWith("/brak.png") })

        // a query without a file (a streamed track of an album the library has): the album's folder is searched
        val q = KwerendaGraficzna("icon!def_album", "xeno!x", XenoFile(), XenoFile(), true, "", Typ.ALBUM, "", "Z folderu", "Ala", "", "")
        val okładki = PluginOkladekLokalnych().runQuery(q)
        assertEquals(listOf(File(folder, "folder.jpg").path), okładki.map { it.url.path })
    }
}
