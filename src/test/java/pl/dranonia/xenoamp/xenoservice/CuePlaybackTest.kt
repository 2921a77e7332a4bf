package pl.dranonia.xenoamp.xenoservice

import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.io.XenoFile
import pl.dranonia.android.save
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.database.RAlbum
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.helper.xenoOnIkonkaClick
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.xenoservice.Granie.czekaj
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CuePlaybackTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun przed() = Granie.przygotuj()
    @After fun po() = Granie.sprzątnij()

    /** A cue sheet of three tracks over a minute of [plik], track 2 from [drugi] and track 3 ("Third" by "Other") from [trzeci]. */
    private fun arkusz(plik: String, drugi: String, trzeci: String): String {
        Granie.utwór(tmp, plik, 60000)
        return tmp.newFile("album.cue").apply { writeText("PERFORMER \"Cue Artist\"\nFILE \"$plik\" WAVE\n  TRACK 01 AUDIO\n    INDEX 01 00:00:00\n" +
                "  TRACK 02 AUDIO\n    INDEX 01 $drugi\n  TRACK 03 AUDIO\n    TITLE \"Third\"\n    PERFORMER \"Other\"\n    INDEX 01 $trzeci\n") }.path
    }

    /** Track 2 of [arkusz], played from the opened sheet, once track 3 waits prepared. */
    private fun grajDrugi(plik: String, drugi: String, trzeci: String): Pair<XenoAmpService, String> {
        val cue = arkusz(plik, drugi, trzeci)
        val s = Granie.serwis()
        val lista = Host.list(XenoFile(cue), PlaylistFiled.SortType.NONE)
        xenoOnIkonkaClick(lista, lista[1])
        czekaj { Granie.gra(s, "$cue?2") }
        Granie.czekajNaKolejny(s)
        return s to cue
    }

    // track 2 of a cue sheet, played from the opened sheet, starts at its own INDEX 01 while track 3 waits
    // prepared, and track 3 takes over where it begins
    @Test
    fun utwórCueGraOdSwojegoPoczątkuDoNastępnego() {
        val (s, cue) = grajDrugi("album.flac", "00:10:00", "00:20:00")
        assertTrue(s.pierwszyMp.player!!.currentPosition in 10000 until 20000)

        shadowOf(Looper.getMainLooper()).idleFor(11000, TimeUnit.MILLISECONDS)
        czekaj { Granie.gra(s, "$cue?3") }
        assertTrue(s.pierwszyMp.player!!.currentPosition in 20000 until 30000)
    }

    // the ring's seek to the middle of track 2 (its own time) lands in track 2's audio, and the position told
    // to the screens is the track's own
    @Test
    fun przewinięcieIPozycjaWCzasieUtworuCue() {
        val (s, _) = grajDrugi("album.wav", "00:06:00", "00:12:37")
        s.actionSeek(3246)
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS)   // the seek is done and the state's tick has read the position
        assertTrue(s.pierwszyMp.player!!.currentPosition in 10246 until 11000)
        assertTrue(s.playbackState!!.position in 4246 until 5000)
    }

    // a queued cue track that the library holds (it was played: its play count) plays from its own
    // start after a restart, and its library row stays
    @Test
    fun utwórCueZBibliotekiGraPoRestarcie() {
        val cue = arkusz("album.wav", "00:06:00", "00:12:37")
        RTrack(path = "$cue?2", playCount = 3).save()
        val s = Granie.wznów("$cue?2", graj = true)
        czekaj { Granie.gra(s, "$cue?2") }
        assertTrue(s.pierwszyMp.player!!.currentPosition in 6000 until 12000)
        assertEquals(3, s.pierwszyMp.playable!!.playCount)
    }

    // a cue track left at 3.4 s of its own time (saved in its audio file's time) stands there after a restart
    @Test
    fun utwórCueWznawiaSięTamGdzieStanął() {
        val cue = arkusz("album.wav", "00:06:00", "00:12:37")
        val s = Granie.wznów("$cue?2", graj = false, pozycja = 9400)
        czekaj { XenoAmp.lastTrackPosition == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(9400, s.pierwszyMp.player!!.currentPosition)
    }

    // a cue track whose library row holds one "" artist record as its own and its album's (as the app saves
    // it) shows its own performer after a restart
    @Test
    fun utwórCueZBibliotekiMaSwojegoWykonawcę() {
        val cue = arkusz("album.wav", "00:06:00", "00:12:37")
        RArtist().let { RTrack(path = "$cue?3", playCount = 2, artist = RealmList(it), album = RAlbum(artist = RealmList(it))).save() }
        val s = Granie.wznów("$cue?3", graj = true)
        czekaj { Granie.gra(s, "$cue?3") }
        assertEquals("Other", s.metadata!!.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals(2, s.pierwszyMp.playable!!.playCount)
    }
}
