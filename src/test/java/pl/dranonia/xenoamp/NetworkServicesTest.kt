/*
 * Checks how the app reacts to networks. Its settings switches and connectivity changes start and
 * stop XenoStreaming, XenoUpnpService and XenoSyncService, and network file paths become reachable
 * or not. tylko replaces Robolectric's networks with a single connected one of a given type.
 * usługi drains the start and stop intents queued since its last call. Teardown ends the services
 * and broadcasts that no network is left.
 */
package pl.dranonia.xenoamp

import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.fragment.NewPrefsFragment
import pl.dranonia.xenoamp.xenoservice.XenoAmpService

@RunWith(RobolectricTestRunner::class)
class NetworkServicesTest {
    /**
     * These are getters rather than stored values because each test runs with a new application,
     * and the shadow must wrap that application's ConnectivityManager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val sieci get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    private fun tylko(typ: Int) {
        sieci.clearAllNetworks()
        // The network id only has to differ per type. The NetworkInfo marks the network as
        // connected and available.
        sieci.addNetwork(ShadowNetwork.newInstance(typ + 100),
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, typ, 0, true, NetworkInfo.State.CONNECTED))
    }

    private fun usługi(): Pair<Set<String>, Set<String>> {
        val a = shadowOf(app)
        // Each nextStartedService call removes the intent it returns, so the sequence stops at the
        // first null and leaves the queue empty. Names are reduced to the simple class name, and
        // repeated names collapse into one.
        val start = generateSequence { a.nextStartedService }.map { it.component!!.shortClassName.substringAfterLast('.') }.toSet()
        val stop = generateSequence { a.nextStoppedService }.map { it.component!!.shortClassName.substringAfterLast('.') }.toSet()
        return Pair(start, stop)
    }

    @After fun po() {
        Host.endLeftovers()
        Host.network(none = true)
    }

    @Test
    fun theSettingsStartTheDaemonAndUpnpOnlyOnALocalNetworkAndWhenEnabled() {
        val ustawienia = Robolectric.buildActivity(Preferences11::class.java).setup().get()
        val prefs = ustawienia.supportFragmentManager.findFragmentById(R.id.content) as NewPrefsFragment
        // This discards the starts and stops caused by opening the settings screen, so the next
        // comparison sees only the effects of the click.
        usługi()

        tylko(ConnectivityManager.TYPE_WIFI)
        prefs.findPreference("dlnaPref").performClick()       // DLNA off
        // On Wi-Fi, turning DLNA off stops UPnP, while start intents go to the daemon and the sync
        // service.
        assertEquals(Pair(setOf("XenoStreaming", "XenoSyncService"), setOf("XenoUpnpService")), usługi())

        tylko(ConnectivityManager.TYPE_MOBILE)
        prefs.findPreference("dlnaPref").performClick()       // DLNA on, but no local network
        // On mobile data nothing is started and both network services are stopped, even though
        // DLNA is now on.
        assertEquals(Pair(emptySet<String>(), setOf("XenoStreaming", "XenoUpnpService")), usługi())

        tylko(ConnectivityManager.TYPE_ETHERNET)
        prefs.findPreference("streamingPref").performClick()  // share streaming off
        // Ethernet counts as a local network, so UPnP starts again and only the daemon is stopped.
        assertEquals(Pair(setOf("XenoUpnpService"), setOf("XenoStreaming")), usługi())
    }

    // The app's receiver takes each connectivity change: network paths follow whether any network is there.
    @Test
    fun aConnectivityChangeDecidesWhetherNetworkPathsCanBeReached() {
        val smb = XenoFile("smb://serwer/muzyka/")
        tylko(ConnectivityManager.TYPE_MOBILE)
        Host.network()
        // On mobile data network paths are reachable, even though no local network exists.
        assertTrue(smb.isAccessible())
        assertFalse(XenoAmp.localNetworkAvailable())

        Host.network(none = true)
        assertFalse(smb.isAccessible())
        // A local path stays accessible with no network at all.
        assertTrue(XenoFile("/").isAccessible())

        tylko(ConnectivityManager.TYPE_WIFI)                  // no change broadcast: the app's start reads the network
        // The first creation of the service in this application reads the current networks itself.
        Host.service(XenoAmpService::class.java)
        assertTrue(smb.isAccessible())
    }

    // the web remote and UPnP start with the app on a local network and follow each connectivity change.
    @Test
    fun theDaemonAndUpnpFollowTheNetworkFromTheAppsStart() {
        val obie = setOf("XenoStreaming", "XenoUpnpService")
        tylko(ConnectivityManager.TYPE_WIFI)
        Host.service(XenoAmpService::class.java)              // the app starts on Wi-Fi
        // XenoSyncService is removed because it may also be among the starts, and only the two
        // network services are checked.
        assertEquals(obie, usługi().first - "XenoSyncService")

        tylko(ConnectivityManager.TYPE_MOBILE)
        Host.network()
        // Moving to mobile data stops both services and starts none.
        assertEquals(Pair(emptySet<String>(), obie), usługi())

        tylko(ConnectivityManager.TYPE_ETHERNET)
        Host.network()
        assertEquals(obie, usługi().first - "XenoSyncService")
    }
}
