/*
 * Builds a library album whose one track carries red embedded art and whose folder holds a green
 * and a blue image, then drives the cover chooser for that album. One test checks that the three
 * candidates each show their own picture. It also checks that clicking the blue one writes it as
 * the album's cover before now playing returns. The other test holds the Last.fm reply on a latch
 * and recreates the activity mid-search, then checks that the recreated screen still gets all
 * three candidates. Each test sets sieć, which koniec closes.
 */
package pl.dranonia.xenoamp.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.GridView
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.dranonia.net.WebStandIn
import pl.dranonia.shaded.jaudiotagger.tag.FieldKey
import pl.dranonia.xenoamp.Aplikacja
import pl.dranonia.xenoamp.Biblioteka
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.covers.InternetowaOkladka
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.XenoEntry
import pl.dranonia.xenoamp.xenotagger.Nagrania
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewXenoCoverChooserFragmentTest {
    @get:Rule val tmp = TemporaryFolder()
    private var sieć: WebStandIn? = null

    @After fun koniec() { sieć?.close(); Aplikacja.sprzątnij() }

    /**
     * Encodes a 300×300 bitmap of one solid colour as PNG, so any single pixel of the decoded
     * image tells which candidate it came from.
     */
    private fun obraz(kolor: Int): ByteArray =
            ByteArrayOutputStream().also { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(kolor) }.compress(Bitmap.CompressFormat.PNG, 90, it) }.toByteArray()

    /**
     * Decodes a written file and samples pixel (5,5). Because each image is one solid colour, that
     * pixel is enough to tell red, green and blue apart.
     */
    private fun kolor(plik: File) = plik.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.getPixel(5, 5)

    /** The album "Wybór" of a library track with embedded art (red) and two images in its folder (green, blue); the sheet's album tile's query. */
    private fun płyta(): KwerendaGraficzna {
        // Starts from an empty library so that the query below finds only this album's track.
        Biblioteka.pusta()
        val folder = tmp.newFolder("m")
        val mp3 = Nagrania.mp3(File(folder, "a.mp3"), mapOf(FieldKey.TITLE to listOf("Jeden"), FieldKey.ARTIST to listOf("Ala"),
                FieldKey.ALBUM_ARTIST to listOf("Ala"), FieldKey.ALBUM to listOf("Wybór")), obraz(Color.RED))
        // These two folder images plus the embedded art make three candidates, the count both
        // tests wait for.
        File(folder, "a_przód.png").writeBytes(obraz(Color.GREEN))
        File(folder, "b_tył.png").writeBytes(obraz(Color.BLUE))
        (Entry(mp3.path) as XenoEntry).fullInit() // the track is in the library
        // The query matches album artist and album, so the ALBUM_ARTIST and ALBUM tags written
        // above must equal these values.
        return KwerendaGraficzna.forRowCol(TagType.ALBARTIST, "Ala", TagType.ALBUM, "Wybór")
    }

    /**
     * "change cover" on an album tile lists the album's candidates (embedded art, the folder's images),
     * each tile showing its own picture; the one picked becomes the album's cover and now playing comes back.
     */
    @Test
    fun pickedCandidateBecomesTheAlbumCover() {
        sieć = WebStandIn { }
        val q = płyta()
        val a = Aplikacja.uruchom().get()
        val f = Aplikacja.otwórz(a, NewXenoCoverChooserFragment::class.java, Bundle().apply { putParcelable("query", q) })
        val galeria = f.view!!.findViewById<GridView>(R.id.galeriaOkladek)!!
        // Waits for both the adapter count and the laid-out children, because the tiles are read
        // below by child index.
        Aplikacja.czekaj { galeria.adapter.count == 3 && galeria.childCount == 3 }
        val kafle = (0 until 3).map { galeria.getChildAt(it).findViewById<ImageView>(R.id.okladka)!! }
        // Pictures load asynchronously, so this waits up to 15000 ms until every tile's drawable
        // has a bitmap.
        Aplikacja.czekaj(15000) { kafle.all { (it.drawable as BitmapDrawable?)?.bitmap != null } }
        // Maps each candidate's file name to the colour sampled from the tile at the same
        // position. This checks that tile i shows candidate i's own image whatever order the
        // candidates come in.
        val widać = (0 until 3).associate { (galeria.adapter.getItem(it) as InternetowaOkladka).url.name to (kafle[it].drawable as BitmapDrawable).bitmap.getPixel(5, 5) }
        assertEquals(mapOf("a.mp3" to Color.RED, "a_przód.png" to Color.GREEN, "b_tył.png" to Color.BLUE), widać)

        // The blue candidate's position is found by file name because the adapter's order is never
        // asserted.
        val tył = (0 until 3).first { (galeria.adapter.getItem(it) as InternetowaOkladka).url.name == "b_tył.png" }
        // performItemClick takes the child view, the position and an id; the position doubles as
        // the id here.
        galeria.performItemClick(galeria.getChildAt(tył), tył, tył.toLong())
        // The pick ends by returning to WPSFragment, and the cover file is read only after that.
        Aplikacja.czekaj { a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is WPSFragment }
        // Pokazywacz.getIconPath gives the stored icon for the query's icon. Its pixel must be
        // blue, the colour of the clicked candidate.
        assertEquals(Color.BLUE, kolor(File(Pokazywacz.getIconPath(q.icon).path)))
    }

    /** The screen turns while the search waits for Last.fm: the turned screen gets the candidates. */
    @Test
    fun aSearchRunningWhileTheScreenTurnsFillsTheTurnedScreen() {
        // This latch is awaited by the Last.fm handler, so the search stays in flight while the
        // activity is recreated.
        val lastFm = CountDownLatch(1)
        // Each Last.fm request waits at most 2 seconds on the latch before replying with an empty
        // JSON object, so a missed countDown cannot hang the test.
        sieć = WebStandIn("ws.audioscrobbler.com") { lastFm.await(2, TimeUnit.SECONDS); WebStandIn.reply(it, "{}") }
        val q = płyta()
        val ekran = Aplikacja.uruchom()
        Aplikacja.otwórz(ekran.get(), NewXenoCoverChooserFragment::class.java, Bundle().apply { putParcelable("query", q) })
        Aplikacja.czekaj { sieć!!.requests.isNotEmpty() }
        // recreate destroys the first activity, so the search started there has to deliver its
        // results to the new one.
        ekran.recreate()
        // Releasing the latch only after recreation means the pending reply can arrive only on the
        // new screen.
        lastFm.countDown()
        // ekran.get() now returns the recreated activity, so the gallery is looked up again.
        val galeria = ekran.get().findViewById<GridView>(R.id.galeriaOkladek)!!
        Aplikacja.czekaj { galeria.adapter.count == 3 }
        assertEquals(3, galeria.adapter.count)
    }
}
