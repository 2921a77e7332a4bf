package pl.dranonia.xenoamp.fragment

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.dropbox.core.android.AuthActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pl.dranonia.android.bundleOf
import pl.dranonia.android.find
import pl.dranonia.clients.DropBoxClient
import pl.dranonia.io.FSSpotify
import pl.dranonia.io.XenoFile
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Aplikacja
import pl.dranonia.xenoamp.Biblioteka
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.Palec
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.structures.PlaylistFactory

/** Web sources in the browser: rows of pre-sorted listings, the next page of a paged one, Dropbox's sign-in. */
@RunWith(RobolectricTestRunner::class)
class WebListingsTest {
    /**
     * Set only by the Dropbox test, which launches through Aplikacja and so must tear its activity
     * down itself; when it stays null, the ?. chain in po does nothing.
     */
    private var kontroler: ActivityController<NewMainActivity>? = null

    /** Listings are cached by path for the process. */
    @Before fun przed() = PlaylistFactory.flush(XenoFile(FSSpotify.FSDIR_SPOTIFY_METRACKS))

    /**
     * AuthActivity.result is a static field, so it is cleared here before the controller's
     * activity is walked through pause, stop and destroy and Palec cleans up.
     */
    @After fun po() { AuthActivity.result = null; kontroler?.pause()?.stop()?.destroy(); Palec.sprzątnij() }

    private fun przeglądarka(a: NewMainActivity) = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BrowserFragment
    private fun lista(a: NewMainActivity) = przeglądarka(a).view!!.find<RecyclerView>(R.id.fileBrowserListView)!!
    /**
     * The fragment switch does not land at once, so the wait holds until the container shows a
     * BrowserFragment.
     */
    private fun otwórz(a: NewMainActivity, ścieżka: String) {
        a.newChangeToFragment(BrowserFragment::class.java.name, bundleOf("dir" to ścieżka), true)
        Palec.czekaj { a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is BrowserFragment }
    }
    private fun tytuł(a: NewMainActivity, i: Int) = Palec.wiersz(lista(a), i).findViewById<TextView>(R.id.trackName).text.toString()

    /**
     * Builds one saved-track item as JSON, with id and name put in unescaped, so neither may
     * contain a quote; the cover URL ends in /image/$id, which the first test waits to see
     * requested.
     */
    private fun utwór(id: String, nazwa: String) =
        """{"track":{"id":"$id","name":"$nazwa","album":{"name":"Płyta $id","images":[{"url":"https://i.scdn.co/image/$id"}]},"artists":[{"name":"Ktoś"}]}}"""

    /** "My tracks" of Spotify: t1, then (with [druga]) a next page holding t2. */
    private fun spotify(druga: Boolean) = WebStandIn("api.spotify.com", "i.scdn.co") { ex ->
        val dalej = ex.requestURI.query?.contains("offset=0") == true && druga
        // For any path other than /v1/me/tracks the body is empty. With druga, a query holding
        // offset=0 gets t1 plus a next link at offset 50, and any other query, such as offset=50,
        // gets t2 with next null. Without druga every request gets t1 alone. Paths under /image/
        // get status 404.
        WebStandIn.reply(ex, when {
            ex.requestURI.path != "/v1/me/tracks" -> ""
            dalej -> """{"items":[${utwór("t1", "Jeden")}],"next":"https://api.spotify.com/v1/me/tracks?offset=50&limit=50"}"""
            druga -> """{"items":[${utwór("t2", "Dwa")}],"next":null}"""
            else -> """{"items":[${utwór("t1", "Jeden")}],"next":null}"""
        }, if (ex.requestURI.path.startsWith("/image/")) 404 else 200)
    }

    // a pre-sorted listing loads the details of its rows' entries and looks up their covers
    @Test
    fun wierszListyPosortowanejPokazujeSzczegółyIOkładkę() {
        Biblioteka.zalogowany()
        spotify(false).use { sieć ->
            val a = Palec.uruchom()
            otwórz(a, FSSpotify.FSDIR_SPOTIFY_METRACKS)
            // Both conditions must hold: the listing sits at the Spotify path, and the adapter
            // holds exactly one row, t1.
            Palec.czekaj { przeglądarka(a).lista.location.path == FSSpotify.FSDIR_SPOTIFY_METRACKS && lista(a).adapter?.itemCount == 1 }
            Palec.czekaj { tytuł(a, 0) == "Jeden" }
            // Covers are only looked up and never served (404), so the check is that a request for
            // /image/t1 was made; the request list is read under its own lock.
            Palec.czekaj { synchronized(sieć.requests) { sieć.requests.any { it.path == "/image/t1" } } }
        }
    }

    // the next page of a paged listing takes the place of its "loading" row, and each row comes once
    @Test
    fun drugaStronaZastępujeWierszŁadowania() {
        Biblioteka.zalogowany()
        spotify(true).use {
            val a = Palec.uruchom()
            otwórz(a, FSSpotify.FSDIR_SPOTIFY_METRACKS)
            Palec.czekaj { przeglądarka(a).lista.location.path == FSSpotify.FSDIR_SPOTIFY_METRACKS }
            // Row 1 is the row after t1 on the first page; the wait below expects the second
            // page's t2 to take its place.
            Palec.wiersz(lista(a), 1)
            val l = przeglądarka(a).lista
            // The adapter count matching the listing size means no extra loading row is left; the
            // asserts then require t1 and t2 once each, in that order.
            Palec.czekaj { l.any { it.path.endsWith("?t2") } && lista(a).adapter?.itemCount == l.size }
            assertEquals(listOf("t1", "t2"), l.map { it.justQuery })
            assertEquals("Dwa", tytuł(a, l.size - 1))
        }
    }

    // Dropbox asks to sign in once; coming back with its token, the app keeps it and opens the folder
    @Test
    fun dropboxPoZalogowaniuOtwieraFolder() {
        // A single file entry; the final check expects its /a.mp3 to show as dropbox:/a.mp3.
        val plik = """{".tag":"file","name":"a.mp3","id":"id:1","client_modified":"2020-01-01T00:00:00Z","server_modified":"2020-01-01T00:00:00Z","rev":"0123456789a","size":1,"path_lower":"/a.mp3","path_display":"/a.mp3"}"""
        // Only a request whose Authorization carries the bearer value injected later gets the
        // listing; anything else gets 400, so the folder can open only after the sign-in result is
        // taken up.
        WebStandIn("api.dropboxapi.com") { ex ->
            if (ex.requestHeaders.getFirst("Authorization") == "Bearer zeton") WebStandIn.reply(ex, """{"entries":[$plik],"cursor":"c","has_more":false}""")
            else WebStandIn.reply(ex, "", 400)
        }.use {
            // Launched through Aplikacja so the test holds the controller and can pause and resume
            // the activity.
            val k = Aplikacja.uruchom().also { kontroler = it }
            val a = k.get()
            otwórz(a, "dropbox:/")
            val app = shadowOf(RuntimeEnvironment.getApplication())
            // The browser must start AuthActivity; nextStartedActivity then pops that start so the
            // last check sees only later ones.
            Palec.czekaj { app.peekNextStartedActivity()?.component?.className == AuthActivity::class.java.name }
            app.nextStartedActivity

            AuthActivity.result = Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:").putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "zeton")
                    .putExtra(AuthActivity.EXTRA_UID, "1")
            // Pausing and resuming returns to the activity as it would after the sign-in screen
            // closes.
            k.pause().resume()
            Palec.czekaj { przeglądarka(a).lista.map { it.path } == listOf("dropbox:/a.mp3") }
            assertEquals("zeton", DropBoxClient.accToken)
            // Drains every remaining started activity; none may be another AuthActivity, so
            // sign-in was asked for only once.
            assertTrue(generateSequence { app.nextStartedActivity }.none { it.component?.className == AuthActivity::class.java.name })
        }
    }
}
