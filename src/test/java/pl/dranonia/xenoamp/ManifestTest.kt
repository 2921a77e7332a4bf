package pl.dranonia.xenoamp

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    // Job 3: another app's link to an audio file on the web is offered to the app.
    @Test
    fun webLinksToAudioOpenTheApp() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        for (schemat in listOf("http", "https")) {
            val link = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("$schemat://radio.example/a.mp3"), "audio/mpeg")
            assertEquals(NewMainActivity::class.java.name, pm.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name)
        }
    }
}
