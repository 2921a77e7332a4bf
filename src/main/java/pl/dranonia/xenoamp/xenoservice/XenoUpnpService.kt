/*
 * Runs the Cling UPnP stack as an Android service and copies each discovered remote device into
 * the node list from PlaylistFactory. On start it adds the devices already in the registry,
 * registers a listener for later arrivals, and then starts a search. The companion object keeps
 * the running instance, so other code can read the registry without binding to the service. That
 * instance is set in onCreate and cleared in onDestroy, so outside that window the companion
 * accessors give null or an empty collection.
 */
package pl.dranonia.xenoamp.xenoservice

import android.content.Intent

import com.orhanobut.logger.Logger

import org.fourthline.cling.UpnpService
import org.fourthline.cling.android.AndroidNetworkAddressFactory
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration
import org.fourthline.cling.android.AndroidUpnpServiceImpl
import org.fourthline.cling.model.meta.LocalDevice
import org.fourthline.cling.model.meta.RemoteDevice
import org.fourthline.cling.registry.Registry
import org.fourthline.cling.registry.RegistryListener
import org.fourthline.cling.transport.spi.NetworkAddressFactory

import pl.dranonia.xenoamp.structures.EnterableContainerClingServer
import pl.dranonia.xenoamp.structures.PlaylistFactory

class XenoUpnpService : AndroidUpnpServiceImpl() {

    companion object {
        /**
         * Points to the live service between onCreate and onDestroy, and is null at any other
         * time.
         */
        private var instance : XenoUpnpService? = null

        /**
         * Logs the descriptor URL, friendly name and display string of each remote device in the
         * registry, and does nothing when no service is running.
         */
        fun dump() {
            (instance?.upnpService?.registry?.devices)?.let {

                it.filter {
                    // Keeps only remote devices, which is what lets the cast below succeed.
                    it is RemoteDevice
                }.forEach {

                    val protocol = (it as RemoteDevice).identity.descriptorURL.protocol
                    val address = it.identity.descriptorURL.host
                    val port = it.identity.descriptorURL.port

                    Logger.d("[UPnP] ${protocol}://${address}:${port}")

                    val details = it.details
                    Logger.d("[UPnP] ${details.friendlyName}")

                    Logger.d("[UPnP] ${it.displayString}")
                }
            }
        }

        val service: UpnpService? get() {

            return instance?.upnpService
        }

        val remoteDevices: Collection<RemoteDevice> get() {

            // With no running service this returns a new empty list rather than null.
            return instance?.upnpService?.registry?.remoteDevices ?: arrayListOf()
        }

        /**
         * Returns the first registry device whose UDN identifier string equals u, or null if there
         * is none.
         */
        fun getDeviceByUID(u: String): RemoteDevice? {

            return instance?.upnpService?.registry?.devices?.firstOrNull {
                it.identity.udn.identifierString == u
            } as RemoteDevice?
        }
    }

    override fun onCreate() {

        super.onCreate()

        Logger.d("XenoAmp UPnP service started!")

        XenoUpnpService.instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val ret = super.onStartCommand(intent, flags, startId)

        // Devices found before the listener exists would get no callback, so they are added here
        // first. The search runs only after the listener is registered, so its responses reach it.
        upnpService.registry.remoteDevices.let {
            it.forEach {
                addClingDevice(it)
            }
        }

        upnpService.registry.addListener(registryListener)

        upnpService.controlPoint.search()


        return ret
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null

        // Unregistering stops further devices being added after the service is gone.
        upnpService?.registry?.removeListener(registryListener)

        Logger.d("XenoAmp UPnP service finished!")
    }

    override fun createConfiguration(): AndroidUpnpServiceConfiguration {
        return object : AndroidUpnpServiceConfiguration() {
            override fun createNetworkAddressFactory(streamListenPort: Int): NetworkAddressFactory {
                return AndroidNetworkAddressFactory(streamListenPort)
            }

            override fun getRegistryMaintenanceIntervalMillis(): Int {

                // 5 * 60 * 1000 = 300000 ms, so registry maintenance runs every five minutes.
                return 5 * 60 * 1000
            }
        }
    }

    private var registryListener: RegistryListener = object : RegistryListener {

        override fun remoteDeviceDiscoveryStarted(registry: Registry, device: RemoteDevice) {

        }

        override fun remoteDeviceUpdated(registry: Registry, device: RemoteDevice) {

        }

        override fun remoteDeviceDiscoveryFailed(registry: Registry, device: RemoteDevice, exception: Exception) {

        }
        //TODO  update already added, remove already deleted
        override fun remoteDeviceAdded(registry: Registry, device: RemoteDevice) {

            // Additions are the only registry event this listener acts on.
            addClingDevice(device)
        }

        override fun remoteDeviceRemoved(registry: Registry, device: RemoteDevice) {

        }

        override fun localDeviceAdded(registry: Registry, device: LocalDevice) {

        }

        override fun localDeviceRemoved(registry: Registry, device: LocalDevice) {

        }

        override fun beforeShutdown(registry: Registry) {
        }

        override fun afterShutdown() {
        }

    }

    /**
     * Wraps the device as an EnterableContainerClingServer, adds it to the node list through
     * addIfNew, then asks the list to save.
     */
    private fun addClingDevice(device: RemoteDevice) {

        val cling = EnterableContainerClingServer(device)

        val nodesList = PlaylistFactory.getNodesList()

        nodesList.addIfNew(cling)

        nodesList.requestSave()
    }
}
