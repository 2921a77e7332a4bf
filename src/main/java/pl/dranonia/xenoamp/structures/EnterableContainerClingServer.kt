/*
 * Wraps a discovered UPnP server as an enterable container whose model is the device. Built from a
 * device, it derives its path from the device UDN and fills its lines from the device details.
 * Built from a path, obtainModel cuts the UDN out of that path and looks the device up in
 * XenoUpnpService. It opts out of database storage and hides three menu actions.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import org.fourthline.cling.model.meta.RemoteDevice
import pl.dranonia.io.FSupnp
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.xenoservice.XenoUpnpService

class EnterableContainerClingServer : XenoContainer<RemoteDevice> {
    override fun createXGQ(): KwerendaGraficzna =
            KwerendaGraficzna.forContainer(this, iconPath, "icon!folder", true)

    private val iconPath by LateinitNonplayableModel(this, { device ->
        if (device != null && device.findIcons()?.firstOrNull() != null) {
            XenoFile((device.identity.descriptorURL.protocol +
                    "://" +
                    device.identity.descriptorURL.host +
                    ":" +
                    device.identity.descriptorURL.port +
                    device.findIcons()?.firstOrNull()?.uri)
            )
        } else XenoFile()
    })

    override var fl: String = name

    override var sl: String = XenoAmp.s(R.string.plUPnPNode)

    override var tl = "UPnP"

    override var desc: String = ""

    override var model: RemoteDevice? = null

    override fun dajTypBazy(): XenoEntry.StorageType = XenoEntry.StorageType.NONE

    override fun menuCorrector(menu: Menu) {
        super.menuCorrector(menu)
        menu.removeItem(R.id.trackRecurs)
        menu.removeItem(R.id.syncIntoDB)
        menu.removeItem(R.id.playlistCache)
    }

    constructor(s: XenoFile) : super(s) {

    }

    /**
     * The path is root + UDN + "/0/", so obtainModel can recover the UDN as the first segment.
     */
    constructor(device: RemoteDevice) : this(XenoFile(FSupnp.FSDIR_UPNP_ROOT + device.identity.udn.identifierString + "/0/")) {
        model = device
        setLinesFromModel()
    }


    override fun setLinesFromModel() {
        model?.apply {
            fl = this.details.friendlyName ?: ""
            sl = this.displayString
            tl = "UPnP"
        }
    }

    override fun obtainModel() {
        // the device UDN is the first path segment after the UPnP root
        val s = path!!.substring(FSupnp.FSDIR_UPNP_ROOT.length).let { it.substring(0, it.indexOf("/")) }


        // Fails with IllegalStateException if the service no longer knows a device with that UDN.
        model =
                XenoUpnpService.getDeviceByUID(s) ?: throw IllegalStateException("inicjalizacja kontenera cling - brak urządzenia")


    }
}
