/*
 * Taps the side menu's Share entry while a real track plays and inspects the chooser it starts. A
 * temporary mp3 is saved as an RTrack with one RArtist, so the title and artist come from the
 * database record, and it is played through the service before the share templates are stored. The
 * templates use positional format arguments: title first, artist second.
 */
package pl.dranonia.xenoamp

import android.content.Intent
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.android.save
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.xenoservice.Granie

@RunWith(RobolectricTestRunner::class)
class ShareTellTest {
    @get:Rule val tmp = TemporaryFolder()
    @After fun po() = Palec.sprzątnij()

    // with a track playing, the side menu's Share offers a chooser for ACTION_SEND whose subject
    // and text are the share templates filled with the track's title and artist
    @Test
    fun shareSendsPlayingTrackByTemplates() {
        Granie.przygotuj()
        val u = Granie.utwór(tmp, "a.mp3", 60000)
        RTrack(path = u, title = "Arahja", artist = RealmList(RArtist(id = "k", name = "Kult"))).save()
        val a = Palec.uruchom()
        Granie.zagraj(Granie.serwis(), u)
        // commit writes at once, so the templates are in place before Share is tapped; "%2$s:
        // %1$s" with title Arahja and artist Kult gives "Kult: Arahja".
        XenoAmp.commonPreferences.edit().putString("shareSubjectPref", "%2\$s: %1\$s").putString("shareBodyPref", "Gra mi %1\$s (%2\$s)").commit()
        // Empties the activities started during setup, so the next one read is the chooser that
        // Share starts.
        while (shadowOf(a).nextStartedActivity != null) Unit

        Palec.menuBoczne(a, a.getString(R.string.buttShare))
        val wybór = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, wybór.action)
        // The chooser wraps the real request in EXTRA_INTENT; the !! fails the test if it is
        // absent.
        val wysyłka = wybór.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, wysyłka.action)
        assertEquals("Kult: Arahja", wysyłka.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Gra mi Arahja (Kult)", wysyłka.getStringExtra(Intent.EXTRA_TEXT))
    }
}
