/*
 * Saves three tracks straight into the database and launches with a system search intent for
 * "sun". It then checks two pages of the search screen. Two titles and one artist name contain
 * "sun" without regard to case, so the track page must list two items and the artist page one.
 * Each page's list is found by its xeno:/search path for that kind and query.
 */
package pl.dranonia.xenoamp.fragment

import android.app.SearchManager
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.android.save
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Biblioteka
import pl.dranonia.xenoamp.Biblioteka.czekaj
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.database.RAlbum
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RTrack

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    @Before
    fun pustaBaza() = Biblioteka.pusta()

    // a system search opens the search screen; its pages list the library's matching tracks and artists
    @Test
    fun wyszukiwanieSystemowePokazujeTrafienia() = WebStandIn { }.use {
        // "Sunrise" and "Sunset" match "sun" only if case is ignored. "Sunny" is the one matching
        // artist, and its track title "Rain" does not match.
        for ((p, t, a) in listOf(Triple("/m/1.mp3", "Sunrise", "Moby"), Triple("/m/2.mp3", "Sunset", "Kate"), Triple("/m/3.mp3", "Rain", "Sunny")))
            // Artist and album ids come from the name and the path, so each track has its own
            // album and the artists stay distinct.
            RTrack(path = p, title = t, artist = RealmList(RArtist("a:$a", a)), album = RAlbum("al:$p", "Album")).save()

        val a = Biblioteka.uruchom(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "sun"))
        val szukaj = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as SearchFragment
        val strony = szukaj.view!!.findViewById<ViewPager>(R.id.searchPager)
        // Selects a pager page and waits for the PlaylistPageFragment whose path names both the
        // result kind and the query. Pages are matched by path rather than position because
        // several may be alive at once.
        fun trafienia(strona: Int, rodzaj: String): Int {
            strony.currentItem = strona
            val lista = { szukaj.childFragmentManager.fragments.filterIsInstance<PlaylistPageFragment>().firstOrNull { it.ścieżka.path == "xeno:/search/$rodzaj?sun" }?.view?.findViewById<RecyclerView>(R.id.playlistWidget)?.adapter }
            czekaj { lista() != null }
            return lista()!!.itemCount
        }
        // Page 0 is tracks and page 2 is artists; page 1 is not checked.
        assertEquals(2, trafienia(0, "track"))
        assertEquals(1, trafienia(2, "artist"))
    }
}
