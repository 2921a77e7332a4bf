package pl.dranonia.xenoamp

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    @After fun po() = Palec.sprzątnij()

    // another app's link to an audio file on the web is offered to the app.
    @Test
    fun webLinksToAudioOpenTheApp() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        for (schemat in listOf("http", "https")) {
            val link = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("$schemat://radio.example/a.mp3"), "audio/mpeg")
            assertEquals(NewMainActivity::class.java.name, pm.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name)
        }
    }

    // the first start of this version shows what's new in it, from the app's change log.
    @Test
    fun theFirstStartShowsWhatIsNew() {
        Palec.uruchom()
        val dialogi = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().map { shadowOf(it).title.toString() to shadowOf(it).message.toString() }
        assertTrue("$dialogi", ("XenoAmp 1.0" to "1.0\n• First release.") in dialogi)
    }
}
