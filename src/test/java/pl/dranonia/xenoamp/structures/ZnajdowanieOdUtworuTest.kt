/*
 * Tests the "find" entries of a track's menu, each of which opens the browser fragment on a path
 * built from the track's library record. The library is emptied before each test, two tracks are
 * saved, and the menu action is run directly on an Entry for the first one. The artist test waits
 * for the search listing to fill and checks its paths; the genre, album and folder test checks
 * only the dir argument the fragment was given.
 */
package pl.dranonia.xenoamp.structures

import android.os.Looper
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.android.save
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Biblioteka
import pl.dranonia.xenoamp.Biblioteka.czekaj
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.database.RAlbum
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RGenre
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.fragment.BrowserFragment

@RunWith(RobolectricTestRunner::class)
class ZnajdowanieOdUtworuTest {
    @Before
    fun pustaBaza() = Biblioteka.pusta()

    /**
     * Only the first track has an album and genre; the second, by another artist, gives the artist
     * search something it must leave out.
     */
    private fun utwór(): Playable<*> {
        RTrack(path = "/z/1.mp3", title = "Porcelain", artist = RealmList(RArtist("a:Moby", "Moby")),
            album = RAlbum("al:Play", "Play", artist = RealmList(RArtist("a:Moby", "Moby"))), genres = RealmList(RGenre("Electronic"))).save()
        RTrack(path = "/z/2.mp3", title = "Wuthering Heights", artist = RealmList(RArtist("a:Kate", "Kate"))).save()
        return Entry("/z/1.mp3") as Playable<*>
    }

    private fun przeglądarka(a: NewMainActivity): BrowserFragment {
        // Runs pending main-looper work first, so a fragment switch asked for by the menu is in
        // place before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        return a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BrowserFragment
    }

    // "find artist" in a track's menu opens the browser on the library's search for that artist
    @Test
    fun znajdźWykonawcę() = WebStandIn { }.use {
        val t = utwór()
        Biblioteka.zalogowany()
        val a = Biblioteka.uruchom()
        t.obróbMenu(PlaylistAnonymous(), a, R.id.menu_find_artist)
        val b = przeglądarka(a)
        // Polls until the fragment is at Moby's artist search and the listing holds at least one
        // entry.
        czekaj { b.lista.location.path == "xeno:/search/artist?Moby" && b.lista.size > 0 }
        // The set must be exactly the one queried path for artist Moby, with nothing from Kate's
        // track.
        assertEquals(setOf(PlaylistQueried.getPath(TagType.ARTIST, "Moby", TagType.NONE, "").path), b.lista.map { it.path }.toSet())
    }

    // the other finds: the track's genre, its album, its folder
    @Test
    fun znajdźGatunekAlbumFolder() = WebStandIn { }.use {
        val t = utwór()
        Biblioteka.zalogowany()
        val a = Biblioteka.uruchom()
        // Genre and album become search paths from the saved tags; showInFolder turns /z/1.mp3
        // into its parent, /z.
        for ((menu, katalog) in listOf(R.id.menu_find_genre to "xeno:/search/genre?Electronic", R.id.menu_find_album to "xeno:/search/album?Play", R.id.showInFolder to "/z")) {
            t.obróbMenu(PlaylistAnonymous(), a, menu)
            assertEquals(katalog, przeglądarka(a).arguments!!.getString("dir"))
        }
    }
}
