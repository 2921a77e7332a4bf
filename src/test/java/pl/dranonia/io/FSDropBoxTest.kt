package pl.dranonia.io

import com.dropbox.core.android.AuthActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.android.bundleOf
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Aplikacja
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.Palec
import pl.dranonia.xenoamp.fragment.BrowserFragment
import pl.dranonia.xenoamp.structures.PlaylistFactory

@RunWith(RobolectricTestRunner::class)
class FSDropBoxTest {
    /** Listings are cached by path for the process. */
    @Before fun przed() = PlaylistFactory.flush(XenoFile("dropbox:/"))
    @After fun po() = Palec.sprzątnij()

    // with no token stored, opening Dropbox starts its sign-in screen once, and no listing goes out with
    // an empty token (the stand-in would refuse it as Dropbox does).
    @Test
    fun withoutAStoredTokenOpeningDropboxStartsItsSignInOnce() {
        WebStandIn("api.dropboxapi.com") { ex ->
            WebStandIn.reply(ex, """{"error_summary":"invalid_access_token/...","error":{".tag":"invalid_access_token"}}""", 401)
        }.use { sieć ->
            val a = Palec.uruchom()
            val app = shadowOf(RuntimeEnvironment.getApplication())
            generateSequence { app.nextStartedActivity }.count()   // the first run's own screens
            Aplikacja.otwórz(a, BrowserFragment::class.java, bundleOf("dir" to "dropbox:/"))
            Palec.czekaj { app.peekNextStartedActivity()?.component?.className == AuthActivity::class.java.name }
            Host.run(1000)   // time for a second start, had the listing gone out and been refused
            assertEquals(1, generateSequence { app.nextStartedActivity }.count { it.component?.className == AuthActivity::class.java.name })
            assertEquals(0, sieć.requests.size)
        }
    }
}
