package pl.dranonia.io

import com.dropbox.core.android.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.clients.DropBoxClient
import pl.dranonia.net.WebStandIn

@RunWith(RobolectricTestRunner::class)
class FSDropBoxTest {
    // The SDK's API host is fixed, so only the part before the network runs: with no token stored,
    // opening Dropbox starts Dropbox's sign-in screen and the listing fails (every host is refused here).
    @Test
    fun withoutAStoredTokenOpeningDropboxStartsItsSignIn() {
        WebStandIn().use {
            assertNotNull(runCatching { XenoFile("dropbox:/").newListFiles() }.exceptionOrNull())
        }
        val ekran = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, ekran.component?.className)
        assertFalse(DropBoxClient.isBound())
    }
}
