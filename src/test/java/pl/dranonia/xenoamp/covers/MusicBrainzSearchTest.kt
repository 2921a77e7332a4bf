/*
 * Tests that a local track with no release id and no embedded artwork gets its cover through a
 * MusicBrainz release search. A WebStandIn answers for the MusicBrainz, Cover Art Archive and
 * image hosts by request path. The test starts the app, asks the main screen's loader to show the
 * track's cover in an ImageView, and waits until the view shows the served green picture.
 */
package pl.dranonia.xenoamp.covers

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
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
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlayableLocal
import pl.dranonia.xenoamp.xenotagger.Nagrania
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MusicBrainzSearchTest {
    @get:Rule val tmp = TemporaryFolder()
    private var sieć: WebStandIn? = null

    @After fun koniec() { sieć?.close(); Aplikacja.sprzątnij() }

    /** A track without an id or artwork gets the cover of the release MusicBrainz's search scores best (ns2:score in its usual XML). */
    @Test
    fun scoredReleaseGivesTheCover() {
        // One id ties the search result to the release lookup and to the Cover Art Archive path.
        val mbid = "12345678-1234-1234-1234-123456789012"
        // A 100x100 all-green PNG; any pixel of the shown cover can then be checked against
        // Color.GREEN.
        val zielony = ByteArrayOutputStream().also { Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 90, it) }.toByteArray()
        // Opening element shared by both MusicBrainz replies; `ns2` is bound so the search result
        // can carry `ns2:score`.
        val mb = """<metadata xmlns="http://musicbrainz.org/ns/mmd-2.0#" xmlns:ns2="http://musicbrainz.org/ns/ext#-2.0">"""
        // Routes: the release search, the lookup of the found release, its Cover Art Archive
        // listing with one front image, and that image. Anything else gets a 404, so an unexpected
        // request finds no cover.
        sieć = WebStandIn("www.musicbrainz.org", "coverartarchive.org", "img.example") { ex ->
            when (ex.requestURI.path) {
                "/ws/2/release" -> WebStandIn.reply(ex, """$mb<release-list count="1" offset="0"><release id="$mbid" ns2:score="100"><title>Szukana</title></release></release-list></metadata>""")
                "/ws/2/release/$mbid" -> WebStandIn.reply(ex, """$mb<release id="$mbid"><title>Szukana</title></release></metadata>""")
                "/release/$mbid" -> WebStandIn.reply(ex, """{"images":[{"front":true,"image":"http://img.example/front.png"}]}""")
                "/front.png" -> ex.sendResponseHeaders(200, zielony.size.toLong()).also { ex.responseBody.write(zielony) }
                else -> WebStandIn.reply(ex, "", 404)
            }
        }
        val a = Aplikacja.uruchom().get()
        Host.network()
        // The tags give album artist and album "Szukana" but no release id and no picture, so a
        // release search by these tags is what can find a cover.
        val f = Nagrania.mp3(File(tmp.newFolder("m"), "a.mp3"), mapOf(FieldKey.TITLE to listOf("Jeden"), FieldKey.ARTIST to listOf("Ala"), FieldKey.ALBUM_ARTIST to listOf("Ala"), FieldKey.ALBUM to listOf("Szukana")))
        val iv = ImageView(a)
        a.obtainer.displayIcon(null, iv, (Entry(f.path) as PlayableLocal).apply { fullInit() }.createXGQ())
        // Yields null until the ImageView holds a bitmap drawable.
        val piksel = { (iv.drawable as BitmapDrawable?)?.bitmap?.getPixel(5, 5) }
        Aplikacja.czekaj(15000) { piksel() == Color.GREEN }
        // Checked again after the wait, so the test fails if the wait ran out without seeing
        // green.
        assertEquals(Color.GREEN, piksel())
    }
}
