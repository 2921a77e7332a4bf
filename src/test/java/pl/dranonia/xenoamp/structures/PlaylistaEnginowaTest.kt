package pl.dranonia.xenoamp.structures

import android.os.Environment
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import de.greenrobot.event.EventBus
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pl.dranonia.android.find
import pl.dranonia.android.save
import pl.dranonia.io.FSXeno
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.Palec
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterTrackowDlaPlaylistNew
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.fragment.DraggablePlaylistPageFragmentNew
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlaylistaEnginowaTest {
    private val en get() = XenoAmp.enginowa

    @After fun po() = Palec.sprzątnij()

    /** Tracks on the device's storage that the shadow player "plays" for 10 minutes each. */
    private fun utwory(vararg nazwy: String): List<Playable<*>> = nazwy.map {
        val f = File(Environment.getExternalStorageDirectory(), "Kolejka/$it.mp3")
        f.parentFile!!.mkdirs()
        f.writeText("")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.path), ShadowMediaPlayer.MediaInfo(600000, 0))
        Entry(f.path) as Playable<*>
    }

    private fun czekaj(warunek: () -> Boolean) {
        for (i in 0 until 1000) {
            if (warunek()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun serwis() = Host.service(XenoAmpService::class.java).get()

    /** The launched app playing [u] from [od]. */
    private fun gra(u: List<Playable<*>>, od: Int): NewMainActivity {
        val a = Palec.uruchom()
        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(PlaylistAnonymous().apply { u.forEach { add(it) } }, true, od))
        czekaj { serwis().playbackState?.state == PlaybackStateCompat.STATE_PLAYING && serwis().pierwszyMp.playable === u[od] && en.size == u.size }
        return a
    }

    private fun nazwy() = en.map { it.name.removeSuffix(".mp3") }

    /** The playing track runs to its end (seeked close to it, as with the progress bar). */
    private fun dograj() {
        serwis().actionSeek(599900)
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
    }

    // dragging rows of the queue in the drawer (across the playing one) and swiping rows away keep the
    // cursor on the playing track
    @Test
    fun przeciąganieIUsuwanieWierszyTrzymaKursorNaGranym() {
        val (a, b, c, d) = utwory("a", "b", "c", "d")
        val ekran = gra(listOf(a, b, c, d), 1)
        ekran.otwórzSzufladę()
        Host.run(300)
        val wiersze = ekran.supportFragmentManager.fragments.filterIsInstance<DraggablePlaylistPageFragmentNew>()
                .first { it.ście == FSXeno.dirMetaEngine }.view!!.find<RecyclerView>(R.id.playlistWidget)!!
        czekaj { wiersze.adapter?.itemCount == 4 }
        val przeciągnij = wiersze.adapter as AdapterTrackowDlaPlaylistNew

        przeciągnij.onItemMove(3, 0)
        assertEquals(listOf("d", "a", "b", "c"), nazwy())
        assertEquals(b, en.current)
        przeciągnij.onItemMove(0, 3)
        przeciągnij.onItemMove(2, 1)
        assertEquals(listOf("a", "c", "b", "d"), nazwy())
        assertEquals(b, en.current)
        przeciągnij.onItemMove(1, 2)
        przeciągnij.onItemMove(0, 1)
        assertEquals(listOf("b", "a", "c", "d"), nazwy())
        assertEquals(b, en.current)
        przeciągnij.onItemDismiss(1)
        przeciągnij.onItemDismiss(0)
        assertEquals(listOf("c", "d"), nazwy())
        assertEquals(c, en.current)
        // a tap on a row that moved up after the swipes acts on the row it shows
        Host.run(300)
        wiersze.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.contents).performClick()
    }

    // the side menu's shuffle reorders the queue and the cursor stays on the playing track
    @Test
    fun tasowanieZostawiaKursorNaGranymUtworze() {
        val u = utwory("a", "b", "c", "d", "e", "f", "g", "h", "i", "j")
        val ekran = gra(u, 5)

        for (i in 1..2) {
            val przed = nazwy()
            Palec.menuBoczne(ekran, ekran.getString(R.string.playlistShuffle))
            czekaj { nazwy() != przed && en.current === u[5] }
            assertEquals(przed.sorted(), nazwy().sorted())
        }
    }

    // "loop playlist" goes back to the first track after the last; "stop" set on the playing track stops there
    @Test
    fun pętlaListyWracaNaPoczątekAStopZatrzymuje() {
        val (a, b) = utwory("a", "b")
        val ekran = gra(listOf(a, b), 0)
        ekran.find<Toolbar>(R.id.playlistAB)!!.menu.performIdentifierAction(R.id.menu_loop_playlist, 0)
        assertEquals(XenoEntry.TrackActions.LOOPLIST, en[1].action)

        dograj()
        czekaj { en.cursor == 1 && serwis().pierwszyMp.playable === b }
        dograj()
        czekaj { en.cursor == 0 && serwis().pierwszyMp.playable === a && serwis().playbackState?.state == PlaybackStateCompat.STATE_PLAYING }

        a.obróbMenu(en, ekran, R.id.trackStop)
        dograj()
        czekaj { serwis().playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        assertEquals(0, en.cursor)
        assertEquals(a, en.current)
    }

    // after the queue is sorted from the playlist menu, the preloaded track is the queue's new next one,
    // and it is the one that plays on
    @Test
    fun poSortowaniuGraNowyNastępny() {
        val (a, c, b) = utwory("a", "c", "b")
        val ekran = gra(listOf(a, c, b), 0)
        czekaj { serwis().drugiMp.playable === c }
        ekran.find<Toolbar>(R.id.playlistAB)!!.menu.performIdentifierAction(R.id.menu_sort_title, 0)
        czekaj { nazwy() == listOf("a", "b", "c") && serwis().drugiMp.playable === b }
        dograj()
        czekaj { en.cursor == 1 && serwis().pierwszyMp.playable === b && serwis().pierwszyMp.player?.isPlaying == true }
    }

    // "continue" on the last track: when it plays, tracks of its artist from the library are appended
    // and the mark moves to the new last one
    @Test
    fun kontynuacjaPrzenosiZnacznikNaNowyOstatni() = WebStandIn().use {
        listOf("a", "b", "c").forEach {
            RTrack(path = File(Environment.getExternalStorageDirectory(), "Kolejka/$it.mp3").path, title = it,
                    artist = RealmList(RArtist("kontynuacja", "Kontynuacja"))).save()
        }
        val (a, b) = utwory("a", "b", "c")
        val ekran = gra(listOf(a, b), 0)
        ekran.otwórzSzufladę()
        Host.run(300)
        ekran.find<Toolbar>(R.id.playlistAB)!!.menu.performIdentifierAction(R.id.menu_continue, 0)
        assertEquals(XenoEntry.TrackActions.CONT, en[1].action)
        dograj()
        czekaj { en.size == 3 && en[2].action == XenoEntry.TrackActions.CONT }
        assertEquals(listOf("a", "b", "c"), nazwy())
        assertEquals(XenoEntry.TrackActions.NONE, en[1].action)
    }
}
