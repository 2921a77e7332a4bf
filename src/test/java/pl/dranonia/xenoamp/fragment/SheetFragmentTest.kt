/*
 * Saves three tracks on two albums that share one album artist, and opens the music sheet from now
 * playing's context menu. It checks that the sheet shows one row with two album tiles. Tapping the
 * leftmost tile with a synthesized touch must open the row fragment at its first page, with one
 * page per album. That first page must list the album's two tracks.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Looper
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.android.save
import pl.dranonia.xenoamp.Biblioteka
import pl.dranonia.xenoamp.Biblioteka.czekaj
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.database.RAlbum
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.xenowidget.XenoMatrixLayout
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SheetFragmentTest {
    @Before
    fun pustaBaza() = Biblioteka.pusta()

    /**
     * Every track has the track artist X but its album is credited to "Zespół", so the row value
     * asserted below must come from the album artist. The album id is built from the album name,
     * so tracks saved with the same name share an album.
     */
    private fun utwór(p: String, album: String, nr: Int) =
        RTrack(path = p, title = p, trackNo = nr, artist = RealmList(RArtist("a:X", "X")),
            album = RAlbum("al:$album", album, artist = RealmList(RArtist("b:Zespół", "Zespół")), year = 2001)).save()

    /**
     * Synthesizes a down/up pair at the view's centre, in its parent's coordinates, and dispatches
     * it to the parent. The parent's own touch handling then decides which child was hit.
     */
    private fun View.tap() {
        val xy = IntArray(2).also { getLocationInWindow(it) }
        val rodzic = parent as View
        val r = IntArray(2).also { rodzic.getLocationInWindow(it) }
        // The view's window position minus the parent's gives the view's offset in the parent, and
        // half the size is added to reach the centre. For example, a view at x 120 in a parent at
        // x 20 with width 100 gives x = 150.
        val x = (xy[0] - r[0] + width / 2).toFloat(); val y = (xy[1] - r[1] + height / 2).toFloat()
        val t = SystemClock.uptimeMillis()
        rodzic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The up event comes 50 ms after the down, well below the platform's long-press timeout,
        // so it counts as a tap.
        rodzic.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Advances the main looper by 500 ms so that delayed click handling and the fragment
        // change run.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
    }

    // the music sheet (circle menu zone 4) has a row per album artist and a tile per album; a tap opens the row
    // with a page per album, each listing that album's tracks
    @Test
    fun arkuszIRządek() {
        // Album A gets tracks 2 and 1, saved in that order, and album B gets one track.
        utwór("/m/a/2.mp3", "A", 2); utwór("/m/a/1.mp3", "A", 1); utwór("/m/b/1.mp3", "B", 1)

        val a = Biblioteka.uruchom()
        (a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as WPSFragment).onContextMenuSelect(4)
        Biblioteka.czekaj { a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is SheetFragment }
        val macierz = a.findViewById<XenoMatrixLayout>(R.id.szit)
        // Re-read on each call. Only children tagged with a SheetViewHolder count as album tiles,
        // and any other child of the matrix is skipped.
        val kafle = { (0 until macierz.childCount).map { macierz.getChildAt(it) }.filter { it.tag?.javaClass?.simpleName == "SheetViewHolder" } }
        czekaj { kafle().size == 2 }
        // Both albums share the album artist Zespół, which gives one row.
        assertEquals(1, macierz.adapter!!.getRowCount())
        assertEquals("Zespół", macierz.adapter!!.getRowValue(0))

        // The leftmost tile has to be album A, because the page it opens must list two tracks.
        kafle().minByOrNull { it.left }!!.tap()
        val rządek = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as NewSheetRowFragment
        val strony = rządek.view!!.findViewById<ViewPager>(R.id.rowpager)
        // The row has one page per album and opens at the first.
        assertEquals(2, strony.adapter!!.count)
        assertEquals(0, strony.currentItem)
        // Takes the first PlaylistPageFragment and is re-evaluated until its list has an adapter,
        // since the page builds it asynchronously.
        val lista = { rządek.childFragmentManager.fragments.filterIsInstance<PlaylistPageFragment>().firstOrNull()?.view?.findViewById<RecyclerView>(R.id.playlistWidget)?.adapter }
        czekaj { lista() != null }
        assertEquals(2, lista()!!.itemCount)
    }
}
