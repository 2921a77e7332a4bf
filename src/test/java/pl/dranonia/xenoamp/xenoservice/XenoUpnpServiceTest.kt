package pl.dranonia.xenoamp.xenoservice

import android.preference.PreferenceManager
import org.fourthline.cling.UpnpServiceImpl
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder
import org.fourthline.cling.model.DefaultServiceManager
import org.fourthline.cling.model.meta.DeviceDetails
import org.fourthline.cling.model.meta.DeviceIdentity
import org.fourthline.cling.model.meta.LocalDevice
import org.fourthline.cling.model.meta.LocalService
import org.fourthline.cling.model.types.UDADeviceType
import org.fourthline.cling.model.types.UDN
import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService
import org.fourthline.cling.support.contentdirectory.DIDLParser
import org.fourthline.cling.support.model.BrowseFlag
import org.fourthline.cling.support.model.BrowseResult
import org.fourthline.cling.support.model.DIDLContent
import org.fourthline.cling.support.model.Res
import org.fourthline.cling.support.model.SortCriterion
import org.fourthline.cling.support.model.container.MusicAlbum
import org.fourthline.cling.support.model.item.MusicTrack
import org.fourthline.cling.util.MimeType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.structures.EnterableContainerClingDirectory
import pl.dranonia.xenoamp.structures.EnterableContainerClingServer
import pl.dranonia.xenoamp.structures.PlayableCling
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class XenoUpnpServiceTest {
    /** The test's media server: one album and one track at its root, given a page at a time. */
    class Katalog : AbstractContentDirectoryService() {
        override fun browse(objectID: String?, browseFlag: BrowseFlag?, filter: String?, firstResult: Long, maxResults: Long,
                            orderby: Array<SortCriterion>?): BrowseResult {
            val didl = DIDLContent()
            val t1 = MusicTrack("t1", "0", "Arahja", "Kult", "Album", "Kult",
                    Res(MimeType.valueOf("audio/mpeg"), 1000L, "1:02:03.250", null, "http://127.0.0.1:1/t1.mp3"))
            if (objectID == "0" && firstResult == 0L) {
                didl.addContainer(MusicAlbum("a1", "0", "Album", "Kult", 1))
                didl.addItem(t1)
            }
            if (objectID == "t1" && browseFlag == BrowseFlag.METADATA) didl.addItem(t1)
            return BrowseResult(DIDLParser().generate(didl), didl.count, 2)
        }
    }

    private var serwer: UpnpServiceImpl? = null

    @Before
    fun przed() {
        // The LAN here is loopback alone: neither side sends anything on other interfaces.
        System.setProperty("org.fourthline.cling.network.useInterfaces", "lo")
        // The HTTP daemon's Samba part stays off; it is not part of this job.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("streamingPref", true).commit()
        Host.endLeftovers()
    }

    @After
    fun po() {
        węzeł?.let { PlaylistFactory.getNodesList().remove(it) }
        Host.endServices()
        serwer?.shutdown()
        System.clearProperty("org.fourthline.cling.network.useInterfaces")
    }

    private val udn = UDN(UUID.randomUUID())
    private var węzeł: XenoEntry? = null

    /** Starts the test's media server and the app's UPnP service; returns the server's entry in the network list. */
    @Suppress("UNCHECKED_CAST")
    private fun serwerWSieci(): XenoEntry {
        val cds = AnnotationLocalServiceBinder().read(AbstractContentDirectoryService::class.java) as LocalService<AbstractContentDirectoryService>
        cds.setManager(DefaultServiceManager(cds, Katalog::class.java as Class<AbstractContentDirectoryService>))
        serwer = UpnpServiceImpl(AndroidUpnpServiceConfiguration()).apply { startup() }
        serwer!!.registry.addDevice(LocalDevice(DeviceIdentity(udn), UDADeviceType("MediaServer", 1), DeviceDetails("Serwer Xeno"), cds))

        XenoAmp.startStopNetworkDependantServices(RuntimeEnvironment.getApplication())
        Host.deliverStartedServices()

        val ścieżka = "upnp:/${udn.identifierString}/0/"
        val koniec = System.currentTimeMillis() + 15000
        while (PlaylistFactory.getNodesList().none { it.path == ścieżka } && System.currentTimeMillis() < koniec) Host.run(100)
        węzeł = PlaylistFactory.getNodesList().first { it.path == ścieżka }
        return węzeł!!
    }

    @Test
    fun findsAMediaServerOnTheNetworkAndBrowsesIt() {
        val ścieżka = serwerWSieci().path
        assertEquals(EnterableContainerClingServer::class.java, węzeł!!.javaClass)

        val lista = XenoFile(ścieżka).newListFiles().list
        assertEquals(listOf("upnp:/${udn.identifierString}/a1/", "upnp:/${udn.identifierString}/t1"), lista.map { it.path })
        assertEquals(EnterableContainerClingDirectory::class.java, lista[0].javaClass)
        assertEquals("http://127.0.0.1:1/t1.mp3", (lista[1] as PlayableCling).mediaPath)
        // a track known by its path alone, as a saved queue gives it, finds its address on the server
        assertEquals("http://127.0.0.1:1/t1.mp3", PlayableCling(XenoFile("upnp:/${udn.identifierString}/t1")).mediaPath)
    }

    // the network list's row of a media server shows its friendly name
    @Test
    fun theServersRowShowsItsFriendlyName() = assertEquals("Serwer Xeno", serwerWSieci().firstLine())

    // a track's duration, which UPnP gives as H:MM:SS.F, shows on its row once the browser has listed it
    @Test
    fun aTracksDurationIsReadAsTheTimeItIs() {
        val lista = Host.list(XenoFile(serwerWSieci().path), PlaylistFiled.SortType.TITLE)
        Host.await { (0 until lista.size).any { lista[it].thirdLine() == "1:02:03" } }   // indices: the sort runs meanwhile
    }
}
