/*
 * Runs a real UPnP exchange over loopback. The test registers its own MediaRenderer device in a
 * separate Cling service, starts the app's streaming and UPnP services through Host, and waits
 * until the app lists that renderer. It then drives ClingMediaPlayer. Every setAVTransportURI call
 * the renderer receives is appended to the shared otrzymane list, which the assertions read in
 * arrival order. Finally the playlist address the renderer was given is fetched from the app's
 * HTTP daemon and its track lines are checked.
 */
package pl.dranonia.mediaplayer.Cling

import org.fourthline.cling.UpnpServiceImpl
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder
import org.fourthline.cling.binding.annotations.UpnpAction
import org.fourthline.cling.binding.annotations.UpnpInputArgument
import org.fourthline.cling.binding.annotations.UpnpService
import org.fourthline.cling.binding.annotations.UpnpServiceId
import org.fourthline.cling.binding.annotations.UpnpServiceType
import org.fourthline.cling.binding.annotations.UpnpStateVariable
import org.fourthline.cling.binding.annotations.UpnpStateVariables
import org.fourthline.cling.model.DefaultServiceManager
import org.fourthline.cling.model.meta.DeviceDetails
import org.fourthline.cling.model.meta.DeviceIdentity
import org.fourthline.cling.model.meta.LocalDevice
import org.fourthline.cling.model.meta.LocalService
import org.fourthline.cling.model.types.UDADeviceType
import org.fourthline.cling.model.types.UDN
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.xenoservice.Granie
import pl.dranonia.xenoamp.xenoservice.Granie.czekaj
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import pl.dranonia.xenoamp.xenoservice.XenoStreaming
import pl.dranonia.xenoamp.xenoservice.XenoUpnpService
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ClingMediaPlayerTest {
    /** The test's renderer: an AVTransport that notes each URI it is given. */
    @UpnpService(serviceId = UpnpServiceId("AVTransport"), serviceType = UpnpServiceType("AVTransport"))
    @UpnpStateVariables(
            UpnpStateVariable(name = "A_ARG_TYPE_InstanceID", datatype = "ui4", sendEvents = false),
            UpnpStateVariable(name = "AVTransportURI", datatype = "string", sendEvents = false),
            UpnpStateVariable(name = "AVTransportURIMetaData", datatype = "string", sendEvents = false))
    /**
     * Cling builds this service from its annotations. The test never holds an instance of it,
     * because the service manager is given only the class.
     */
    class Odbiornik {
        @UpnpAction
        fun setAVTransportURI(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") id: UnsignedIntegerFourBytes,
                              @UpnpInputArgument(name = "CurrentURI", stateVariable = "AVTransportURI") uri: String,
                              @UpnpInputArgument(name = "CurrentURIMetaData", stateVariable = "AVTransportURIMetaData") meta: String?) {
            // A null metadata argument is stored as "", so the first push compares equal to a to
            // "".
            otrzymane += uri to (meta ?: "")
        }
    }

    /**
     * It sits in the companion because the test cannot reach the object Cling calls into. It is a
     * CopyOnWriteArrayList because the action runs on Cling's threads while the test polls the
     * list.
     */
    companion object { val otrzymane = CopyOnWriteArrayList<Pair<String, String>>() }

    @get:Rule val tmp = TemporaryFolder()
    private var odbiornik: UpnpServiceImpl? = null

    @Before fun przed() {
        // This is set before either UPnP stack starts, so the renderer and the app's service both
        // bind only to loopback and can find each other there.
        System.setProperty("org.fourthline.cling.network.useInterfaces", "lo")   // the LAN here is loopback alone
        Granie.przygotuj()
        // The list lives as long as the JVM, so entries left by an earlier run would satisfy the
        // waits below.
        otrzymane.clear()
    }

    @After fun po() {
        Granie.sprzątnij()
        // This is null if the test failed before the renderer's UPnP service was created.
        odbiornik?.shutdown()
        // Removing the property lets later tests use Cling's default interfaces again.
        System.clearProperty("org.fourthline.cling.network.useInterfaces")
    }

    // the queue is pushed to a UPnP renderer found on the network: its first track at once,
    // then the address of the list, which the renderer fetches from the app's HTTP daemon.
    @Suppress("UNCHECKED_CAST")
    @Test
    fun pushesListToRendererWhichFetchesItFromTheDaemon() {
        // Empty files are enough, because only their paths travel to the renderer and back.
        val a = tmp.newFile("a.mp3").path
        val b = tmp.newFile("b.mp3").path
        // The binder returns an untyped LocalService, hence the unchecked cast and its
        // suppression.
        val av = AnnotationLocalServiceBinder().read(Odbiornik::class.java) as LocalService<Odbiornik>
        av.setManager(DefaultServiceManager(av, Odbiornik::class.java))
        // A fresh UDN on each run lets the wait below pick out this renderer among any other
        // remote devices the app knows.
        val udn = UDN(UUID.randomUUID())
        odbiornik = UpnpServiceImpl(AndroidUpnpServiceConfiguration()).apply { startup() }
        odbiornik!!.registry.addDevice(LocalDevice(DeviceIdentity(udn), UDADeviceType("MediaRenderer", 1), DeviceDetails("Odbiornik"), av))

        Host.prepare()
        Host.service(XenoStreaming::class.java)
        // XenoStreaming is only created, but XenoUpnpService is also given a start command, as the
        // system would deliver it.
        Host.service(XenoUpnpService::class.java).startCommand(0, 1)
        czekaj { XenoUpnpService.remoteDevices.any { it.identity.udn == udn } }

        // The first track must reach the renderer at once, with empty metadata.
        ClingMediaPlayer.listowanie(PlaylistAnonymous().apply { add(Entry(a)); add(Entry(b)) })
        czekaj { otrzymane.isNotEmpty() }
        assertEquals(a to "", otrzymane[0])

        // This points the list address at the loopback port the daemon serves. The renderer must
        // then receive exactly this string, with "Playlist" as its metadata.
        ClingMediaPlayer.UPNPLISTURL = "http://127.0.0.1:41075/upnp.m3u8"
        ClingMediaPlayer.wyślijListęDoRenderera()
        czekaj { otrzymane.size == 2 }
        assertEquals(ClingMediaPlayer.UPNPLISTURL to "Playlist", otrzymane[1])
        czekaj {
            // NO_PROXY means no default ProxySelector that another test installed can reroute the
            // request. The timeouts keep a stalled daemon from blocking the retry loop.
            val c = URL(otrzymane[1].first).openConnection(Proxy.NO_PROXY) as HttpURLConnection
            c.connectTimeout = 2000; c.readTimeout = 5000
            // Only lines starting with "/" are kept, which are the absolute temp-file paths. The
            // two paths must appear in queue order.
            c.inputStream.bufferedReader().readText().lines().filter { it.startsWith("/") } == listOf(a, b)
        }
    }
}
