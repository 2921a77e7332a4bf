package pl.dranonia.io

import android.os.Looper
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.clients.gmusic.PlayClient
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.WizardActivity
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.event.EventWybraniaKontaGoogle
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FSGoogleTest {
    @After fun po() {
        val i = AdapterKredenszjali.findLongestMatchPosition(XenoFile(FSGoogle.dirServiceGoogle))
        if (i != -1) AdapterKredenszjali.remove2(i)
    }

    // Play services give no token here, so the chosen account stays unauthorised and nothing is asked of the service.
    @Test
    fun aChosenAccountWithoutATokenListsNoMusicAndCallsNoService() {
        WebStandIn("mclients.googleapis.com") { ex -> WebStandIn.reply(ex, "{}") }.use { stoisko ->
            val kreator = Robolectric.buildActivity(WizardActivity::class.java).setup()
            EventBus.getDefault().post(EventWybraniaKontaGoogle("ktos@gmail.com"))
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            kreator.pause().stop().destroy()

            assertNotNull(AdapterKredenszjali.findLongestMatch(XenoFile(FSGoogle.dirServiceGoogle)))
            assertFalse(PlayClient.isAuthorized())
            assertEquals(listOf(FSGoogle.dirServiceGoogleTracks, FSGoogle.dirServiceGooglePlists),
                XenoFile(FSGoogle.dirServiceGoogleRoot).newListFiles().list.map { it.path })
            assertTrue(XenoFile(FSGoogle.dirServiceGoogleTracks).newListFiles().list.isEmpty())
            assertTrue(XenoFile(FSGoogle.dirServiceGooglePlists).newListFiles().list.isEmpty())
            assertTrue(stoisko.requests.isEmpty())
        }
    }
}
