package pl.dranonia.xenoamp.fragment

import android.support.v4.media.MediaMetadataCompat
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.net.WebStandIn
import pl.dranonia.shaded.jaudiotagger.tag.FieldKey
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.Aplikacja
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.xenotagger.Nagrania
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LyricsFragmentTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Nullable, so `koniec` can close it even when a test failed before creating it.
     */
    private var sieć: WebStandIn? = null

    @After fun koniec() { sieć?.close(); Aplikacja.sprzątnij() }

    /** The lyrics screen, opened as the side menu opens it. */
    private fun ekran(): LyricsFragment = Aplikacja.otwórz(Aplikacja.uruchom().get(), LyricsFragment::class.java).also { Host.run(100) }

    /** The playing track's lyrics tag, handed on by the service, is shown. */
    @Test
    fun lyricsOfThePlayingTrackAreShown() {
        sieć = WebStandIn { }
        val f = ekran()
        val folder = tmp.newFolder("m")
        // The only file in the folder, tagged with title, artist and lyrics.
        Nagrania.mp3(File(folder, "a.mp3"), mapOf(FieldKey.TITLE to listOf("Jeden"), FieldKey.ARTIST to listOf("Ala"), FieldKey.LYRICS to listOf("Ala ma kota")))
        // A playlist of the folder, started at index 0, so a.mp3 is the track whose tags the
        // service passes on.
        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(Playlist(Entry(folder.path)), false, 0))
        val tekst = f.view!!.findViewById<TextView>(R.id.tekst)!!
        // The text is filled in asynchronously, so the test waits until it is no longer empty.
        Aplikacja.czekaj { tekst.text.isNotEmpty() }
        assertEquals(listOf("Ala ma kota", "Jeden", "Ala"), listOf(R.id.tekst, R.id.title, R.id.artist).map { f.view!!.findViewById<TextView>(it)!!.text.toString() })
    }

    /** Without lyrics in the tags, the lyrics site is asked: a found song opens its page, an unknown one ends the search on a blank page. */
    @Test
    fun lyricsAreLookedUpOnline() {
        // Gives the real song only when the query names both song "Jeden" and artist "Ala". Any
        // other query gets a reply whose lyrics are "Not found".
        sieć = WebStandIn("lyrics.wikia.com") { ex ->
            val q = ex.requestURI.rawQuery
            // The reply is a `song = {…}` assignment rather than bare JSON.
            WebStandIn.reply(ex, if (q.contains("song=Jeden") && q.contains("artist=Ala"))
                """song = {"artist":"Ala","song":"Jeden","lyrics":"Ala ma...","url":"http://lyrics.wikia.com/wiki/Ala:Jeden"}"""
            else """song = {"artist":"X","song":"Nic","lyrics":"Not found","url":"http://lyrics.wikia.com/wiki/X:Nic"}""")
        }
        val f = ekran()
        // The shadow records the last URL loaded into the WebView.
        val web = shadowOf(f.view!!.findViewById<WebView>(R.id.webView)!!)
        val postęp = f.view!!.findViewById<View>(R.id.progress)!!
        // Posts the track's metadata on the EventBus in place of the playing service.
        fun utwór(tytuł: String, wykonawca: String) = EventBus.getDefault().post(MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, tytuł).putString(MediaMetadataCompat.METADATA_KEY_ARTIST, wykonawca).build())

        utwór("Nic", "X")
        // A hidden progress view marks the end of the search.
        Aplikacja.czekaj { postęp.visibility == View.GONE }
        // The unknown song leaves a blank page.
        assertEquals("about:blank", web.lastLoadedUrl)

        utwór("Jeden", "Ala")
        Aplikacja.czekaj { web.lastLoadedUrl?.startsWith("http") == true }
        // The found song's page opens with "?useskin=wikiamobile" added to the URL the site
        // returned.
        assertEquals("http://lyrics.wikia.com/wiki/Ala:Jeden?useskin=wikiamobile", web.lastLoadedUrl)
    }

    /** A new track's search clears the previous track's lyrics text and page. */
    @Test
    fun newSearchClearsThePreviousLyrics() {
        // "Jeden" is found; every other title gets "Not found".
        sieć = WebStandIn("lyrics.wikia.com") { ex -> WebStandIn.reply(ex, if (ex.requestURI.rawQuery.contains("song=Jeden"))
            """song = {"lyrics":"Ala ma...","url":"http://lyrics.wikia.com/wiki/Ala:Jeden"}""" else """song = {"lyrics":"Not found"}""") }
        val f = ekran()
        val tekst = f.view!!.findViewById<TextView>(R.id.tekst)!!
        val web = shadowOf(f.view!!.findViewById<WebView>(R.id.webView)!!)
        // `słowa` goes in as DISPLAY_SUBTITLE; null puts no lyrics text in the metadata.
        fun utwór(tytuł: String, słowa: String? = null) = EventBus.getDefault().post(MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, tytuł)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Ala").putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, słowa).build())

        // "Zero" comes with its own text, so the text view shows it before the next track.
        utwór("Zero", "Ala ma kota")
        utwór("Jeden")
        Aplikacja.czekaj { web.lastLoadedUrl?.startsWith("http") == true }
        // "Jeden" has no text of its own, so once its page is loaded the text view must be empty,
        // not still showing "Zero"'s lyrics.
        assertEquals("", tekst.text.toString())
        utwór("Nic")
        // "Nic" is not found, so the page goes back to blank in place of "Jeden"'s page.
        Aplikacja.czekaj { web.lastLoadedUrl == "about:blank" }
        assertEquals("about:blank", web.lastLoadedUrl)
    }
}
