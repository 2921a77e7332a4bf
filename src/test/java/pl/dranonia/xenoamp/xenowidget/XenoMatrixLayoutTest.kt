/*
 * Checks that a library sheet tile shows the cover embedded in a track's tag and keeps the same
 * drawable afterwards. The test writes an MP3 with a red PNG as its artwork and saves a matching
 * RTrack. It then starts the app, switches to the sheet and waits for a tile bitmap. After
 * Host.run it compares the drawable's identity and one pixel.
 */
package pl.dranonia.xenoamp.xenowidget

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.dranonia.android.save
import pl.dranonia.net.WebStandIn
import pl.dranonia.shaded.jaudiotagger.tag.FieldKey
import pl.dranonia.xenoamp.Aplikacja
import pl.dranonia.xenoamp.Biblioteka
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.database.RAlbum
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.fragment.SheetFragment
import pl.dranonia.xenoamp.fragment.WPSFragment
import pl.dranonia.xenoamp.xenotagger.Nagrania
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Native graphics mode keeps real pixels in the decoded bitmap, so getPixel can be checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class XenoMatrixLayoutTest {
    @get:Rule val tmp = TemporaryFolder()
    private var sieć: WebStandIn? = null

    @Before fun pusta() = Biblioteka.pusta()
    @After fun koniec() { sieć?.close(); Aplikacja.sprzątnij() }

    /** The library sheet's tile shows its album's cover (the track's artwork) and keeps it; later layout passes do not bind it again. */
    @Test
    fun tileKeepsItsCover() {
        sieć = WebStandIn { }
        // A 300 × 300 red bitmap encoded as PNG; the lossless PNG encoder ignores the quality of
        // 90.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 90, it) }.toByteArray()
        val mp3 = Nagrania.mp3(File(tmp.newFolder("m"), "1.mp3"), mapOf(FieldKey.TITLE to listOf("Jeden"), FieldKey.ALBUM to listOf("Okładkowa")), png)
        RTrack(path = mp3.path, title = "Jeden", trackNo = 1, artist = RealmList(RArtist("a:X", "X")),
            album = RAlbum("al:Okładkowa", "Okładkowa", artist = RealmList(RArtist("b:Zespół", "Zespół")), year = 2001)).save()

        val a = Biblioteka.uruchom()
        (a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as WPSFragment).onContextMenuSelect(4)
        Biblioteka.czekaj { a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is SheetFragment }
        val macierz = a.findViewById<XenoMatrixLayout>(R.id.szit)
        // Looks up anew on each call the first child holding an ImageView with a bitmap drawable,
        // so it also sees tiles created later; a null drawable is skipped.
        val okładka = { (0 until macierz.childCount).mapNotNull { macierz.getChildAt(it).findViewById<ImageView>(R.id.ikonka)?.drawable as BitmapDrawable? }.firstOrNull() }
        Biblioteka.czekaj { okładka()?.bitmap != null }
        val pokazana = okładka()!!
        Host.run(1000)
        // assertSame demands the very same drawable object, so a second bind that made an
        // equal-looking copy would fail.
        assertSame(pokazana, okładka())
        assertEquals(Color.RED, pokazana.bitmap.getPixel(5, 5))
    }
}
