/*
 * Seeds an empty library with two tracks, one played twice today and one rated five stars. It then
 * opens the Flow screen from now playing's context menu and checks each of its four tabs. The
 * helpers switch the outer pager to a tab and idle the main looper so that tab's fragment exists.
 * They then read item counts from the inner pager or grid of that tab.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.Biblioteka
import pl.dranonia.xenoamp.Biblioteka.mp3
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QueryFragmentTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun pustaBaza() = Biblioteka.pusta()

    /**
     * Runs pending main-looper tasks. Each pager or menu change needs this before its fragments
     * can be found.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Fragment.pager(id: Int) = view!!.findViewById<ViewPager>(id)

    /**
     * Setting currentItem only schedules the fragment work, so the looper is idled before
     * childFragmentManager is searched. first() throws if no fragment of type F is present.
     */
    private inline fun <reified F : Fragment> zakładka(przepływ: QueryFragment, i: Int): F {
        przepływ.pager(R.id.queryPager).currentItem = i
        idle()
        return przepływ.childFragmentManager.fragments.filterIsInstance<F>().first()
    }

    /** The track list of the page the pager shows. */
    private fun ViewPager.utwory(): Int {
        // Reads the playlist size from the fragment the adapter returns for the current position.
        // That fragment's view must already exist, or the !! fails.
        val strona = (adapter as android.support.v4.app.FragmentStatePagerAdapter).getItem(currentItem)
        return strona.view!!.findViewById<RecyclerView>(R.id.playlistWidget).adapter!!.itemCount
    }

    // the "Flow" screen (circle menu zone 2 of now playing): added today, played today, most played, rated 5 stars
    @Test
    fun przepływPokazujeDodaneOdsłuchaneNajczęstszeIOcenione() {
        // Both tracks are added today, so the added tab must list two.
        val grany = Entry(mp3(File(tmp.root, "1.mp3"), "Grany", "A")) as Playable<*>
        val oceniony = Entry(mp3(File(tmp.root, "2.mp3"), "Oceniony", "B")) as Playable<*>
        grany.fullInit(); oceniony.fullInit()
        // Only grany gets a last-play time and a play count of 2, so the played tab and the
        // most-played tab each expect one item.
        grany.updateLastPlay(); grany.incPlayCount(); grany.incPlayCount()
        // Only oceniony is rated 5, which gives the rated tab its single track.
        oceniony.updateStarRating(5f)

        val a = Biblioteka.uruchom()
        (a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as WPSFragment).onContextMenuSelect(2)
        // Context menu zone 2 replaces the fragment with QueryFragment. Idling lets that
        // replacement commit before the lookup on the next line.
        idle()
        val przepływ = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as QueryFragment

        val dodane = zakładka<QueryAddFragment>(przepływ, 0).pager(R.id.qapager)
        // The added tab's pager has one page, and that page's list holds both tracks.
        assertEquals(1, dodane.adapter!!.count)
        assertEquals(2, dodane.utwory())

        val grane = zakładka<QueryPlayFragment>(przepływ, 1).pager(R.id.qapager)
        assertEquals(1, grane.adapter!!.count)
        assertEquals(1, grane.utwory())

        // The most-played tab shows a grid, not a pager, so its count is read from the
        // galeriaOkladek RecyclerView.
        assertEquals(1, zakładka<QueryCountFragment>(przepływ, 2).view!!.findViewById<RecyclerView>(R.id.galeriaOkladek).adapter!!.itemCount)

        assertEquals(1, zakładka<QueryRatingFragment>(przepływ, 3).pager(R.id.qapager).utwory())
    }
}
