/*
 * Tests the 2x2 home-screen widget against a running playback service. Each test places a widget
 * through Robolectric's ShadowAppWidgetManager, starts playback with Granie and idles the main
 * looper, then inspects the widget's view. The first test checks the title, the artist and the
 * next button. The second checks the album cover, taken from the app's icon file. Granie.przygotuj
 * and Granie.sprzątnij wrap every test.
 */
package pl.dranonia.xenoamp.xenowidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.os.Looper
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.android.save
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.xenoservice.Granie
import io.realm.RealmList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.robolectric.annotation.GraphicsMode
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.database.RAlbum
import java.io.File

@RunWith(RobolectricTestRunner::class)
class XenoWidgetProviderTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun przed() = Granie.przygotuj()
    @After fun po() = Granie.sprzątnij()

    // the widget shows the playing track from the service's TrackUpdateInfo broadcast, and its
    // "next" button goes through the media-button receiver to the service.
    @Test
    fun widgetShowsPlayingTrackAndItsNextButtonPlaysNext() {
        val a = Granie.utwór(tmp, "a.mp3", 60000)
        val b = Granie.utwór(tmp, "b.mp3", 60000)
        // Only a has a database record, so the title and artist shown come from here; b is known
        // only by its path.
        RTrack(path = a, title = "Ala", artist = RealmList(RArtist(name = "Kot"))).save()
        val menedżer = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val id = menedżer.createWidget(XenoWidgetProvider2x2::class.java, R.layout.xenowidget)
        // What the system keeps for a placed widget (from xml/xenowidget_2x2)
        menedżer.putWidgetInfo(id, AppWidgetProviderInfo().apply {
            provider = ComponentName(RuntimeEnvironment.getApplication(), XenoWidgetProvider2x2::class.java)
            initialLayout = R.layout.xenowidget
        })

        val serwis = Granie.serwis()
        // a plays first, with b given after it, which the next button is expected to reach.
        Granie.zagraj(serwis, a, b)
        shadowOf(Looper.getMainLooper()).idle()
        val widok = menedżer.getViewFor(id)
        assertEquals("Ala", widok.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Kot", widok.findViewById<TextView>(R.id.artist).text.toString())

        widok.findViewById<android.view.View>(R.id.next).performClick()
        // The main looper is idled before Host.deliverStartedServices, so work posted by the click
        // runs before started services are handed on.
        shadowOf(Looper.getMainLooper()).idle()
        Host.deliverStartedServices()
        // Waits, through Granie.czekaj, for Granie.gra to hold for b on this service.
        Granie.czekaj { Granie.gra(serwis, b) }
    }

    // when a track starts, the widget shows its cover (the one the app keeps for its album).
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun widgetShowsPlayingTracksCover() {
        val a = Granie.utwór(tmp, "a.mp3", 60000)
        RTrack(path = a, title = "Ala", album = RAlbum(title = "Płyta", artist = RealmList(RArtist(name = "Kot")))).save()
        // The cover file goes to the path Pokazywacz.getIconPath gives for a name built from the
        // record's own album title and artist. mkdirs comes first because the output stream cannot
        // create missing folders.
        File(Pokazywacz.getIconPath(KwerendaGraficzna.getIconNameByAlbumArtist("Płyta", "Kot")).path).apply { parentFile.mkdirs() }.outputStream().use {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val menedżer = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val id = menedżer.createWidget(XenoWidgetProvider2x2::class.java, R.layout.xenowidget)
        menedżer.putWidgetInfo(id, AppWidgetProviderInfo().apply {
            provider = ComponentName(RuntimeEnvironment.getApplication(), XenoWidgetProvider2x2::class.java)
            initialLayout = R.layout.xenowidget
        })

        Granie.zagraj(Granie.serwis(), a)
        shadowOf(Looper.getMainLooper()).idle()
        val okładka = (menedżer.getViewFor(id).findViewById<ImageView>(R.id.logo).drawable as BitmapDrawable).bitmap
        // (15, 15) is the middle of the 30 × 30 bitmap; red shows that the icon file was used.
        assertEquals(Color.RED, okładka.getPixel(15, 15))
    }
}
