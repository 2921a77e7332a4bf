/*
 * Checks library-backed xeno folders: search, the DJ lists and the similar-artists radio. Each
 * test starts from an empty library, adds tracks with utwór and reads folder contents as path
 * lists through lista. The last test also drives a track menu in a running activity and waits for
 * the browser fragment to show the result. sieć holds the test's WebStandIn, which bezSieci
 * closes.
 */
package pl.dranonia.io

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.android.save
import pl.dranonia.xenoamp.Biblioteka
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.database.RAlbum
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RGenre
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.fragment.BrowserFragment
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.structures.PlaylistQueried

@RunWith(RobolectricTestRunner::class)
class FSXenoTest {
    private var sieć: WebStandIn? = null

    @Before
    fun pustaBaza() = Biblioteka.pusta()

    @After
    fun bezSieci() { sieć?.close() }

    /**
     * Artist ids are "a:" plus the name, so one name shares one id; album ids include the track's
     * path, so tracks with the same album title still get separate album records. A null album
     * artist becomes an empty list.
     */
    private fun utwór(path: String, tytuł: String, artysta: String, album: String, albArt: String?, ocena: Int = 0, odsłuchy: Int = 0, gatunek: String = "Rock") =
        RTrack(path = path, title = tytuł, rating10 = ocena, playCount = odsłuchy, artist = RealmList(RArtist("a:$artysta", artysta)),
            album = RAlbum("$album@$path", album, artist = if (albArt == null) RealmList() else RealmList(RArtist("a:$albArt", albArt))),
            genres = RealmList(RGenre(gatunek))).apply { save() }

    /**
     * Only paths are kept, in listing order.
     */
    private fun lista(ścieżka: String) = Entry(ścieżka).newListFiles().list.map { it.path }

    // search and DJ rules: an album without an album artist is still found and drawn; star lists hold only their
    // rating, sorted by title (descending); "surprise" holds only tracks never played
    @Test
    fun regułyWyszukiwaniaIListDj() {
        // A WebStandIn with no host given and an empty handler.
        sieć = WebStandIn { }
        // Three tracks are rated 10 and one 8, none with an album artist, and only Alfa has been
        // played.
        utwór("/m/1.mp3", "Beta", "X", "Bez", null, ocena = 10)
        utwór("/m/2.mp3", "Alfa", "X", "Bez", null, ocena = 10, odsłuchy = 3)
        utwór("/m/3.mp3", "Gamma", "X", "Bez", null, ocena = 10)
        utwór("/m/4.mp3", "Delta", "X", "Bez", null, ocena = 8)

        // The album is found even with no album artist, as one folder whose artist is empty.
        assertEquals(setOf(PlaylistQueried.getPath(TagType.ALBUM, "Bez", TagType.ARTIST, "", "").path), lista("xeno:/search/album?Bez").toSet())
        assertEquals(setOf(PlaylistQueried.getPath(TagType.ARTIST, "", TagType.ALBUM, "Bez").path), lista(FSXeno.dirDj10A).toSet())
        // Rating 10 only, sorted by title descending: Gamma, Beta, Alfa.
        assertEquals(listOf("/m/3.mp3", "/m/1.mp3", "/m/2.mp3"), lista(FSXeno.dirDj5Star))
        // Rating 8 alone lands in the four-star list.
        assertEquals(listOf("/m/4.mp3"), lista(FSXeno.dirDj4Star))
        // Alfa is the only track ever played, so it is the only one left out.
        assertEquals(setOf("/m/1.mp3", "/m/3.mp3", "/m/4.mp3"), lista(FSXeno.dirDjSurprise).toSet())
    }

    // "play similar" in a track's menu: Last.fm names the artist's similar artists, the browser lists theirs
    @Test
    fun radioPodobnychArtystów() {
        sieć = WebStandIn("ws.audioscrobbler.com") { ex ->
            WebStandIn.reply(ex, """{"artist":{"name":"Moby","similar":{"artist":[{"name":"Air"},{"name":"Nikt"}]}}}""")
        }
        utwór("/p/1.mp3", "Sexy Boy", "Air", "Moon Safari", "Air")
        utwór("/p/2.mp3", "Porcelain", "Moby", "Play", "Moby")
        Biblioteka.zalogowany()
        val a = Biblioteka.uruchom()
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

        (Entry("/p/2.mp3") as Playable<*>).obróbMenu(PlaylistAnonymous(), a, R.id.findSimilar)
        // Runs the queued main-thread work so the menu's fragment change takes effect.
        shadowOf(Looper.getMainLooper()).idle()
        val b = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BrowserFragment
        // The first lambda gathers location, rows and recorded requests as a picture of the state;
        // the wait ends once the similar folder for Moby is shown and holds rows.
        Biblioteka.czekaj({ b.lista.location.path + b.lista.map { it.path } + sieć!!.requests }) { b.lista.location.path == FSXeno.dirDjSimilar + "?Moby" && b.lista.size > 0 }
        // Air is in the library and Nikt is not, so only Air's track is listed; Moby's own track
        // is not.
        assertEquals(setOf("/p/1.mp3"), b.lista.map { it.path }.toSet())
        val zapytanie = sieć!!.requests.first().toString()
        // The one request checked went to artist.getinfo for Moby; the similar artists come from
        // that answer.
        assertTrue(zapytanie, zapytanie.contains("method=artist.getinfo") && zapytanie.contains("artist=Moby"))
    }
}
