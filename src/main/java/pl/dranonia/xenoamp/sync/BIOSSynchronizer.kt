package pl.dranonia.xenoamp.sync

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import com.orhanobut.logger.Logger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import jcifs.Config
import jcifs.netbios.NbtAddress
import pl.dranonia.io.XenoFile
import pl.dranonia.net.Ip4
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistFactory

class BIOSSynchronizer : XenoSynchronizer("NODES", XenoFile(PATH)) {
    companion object {
        /**
         * Shared by all instances, so the guard in execute() holds across synchronizer objects,
         * not just within one.
         */
        var running = false
        var PATH = "xeno:/sync/nodes"
    }

    override fun canRun(): Boolean {
        if (!XenoAmp.localNetworkAvailable()) return false
        return true
    }

    /**
     * Reports false, so this synchronizer does not ask to be started on its own schedule.
     */
    override fun shouldStart() = false

    override fun services(p: String) = false;

    override fun exists(p: String) = true;

    override fun execute() {
        if (XenoAmp.blockInternet || XenoAmp.noSamba) {
            failed(XenoAmp.s(R.string.errorNetTimeout))
            return
        }
        // Returns before started() is called, so an overlapping call reports nothing.
        if (running) return
        started()
        running = true

        Logger.d("[SYNCS] BIOS synchronizer =========================================")

        try {
            // Timeouts are set before the scan, so they apply to the NetBIOS lookups made in the
            // loop.
            setTimeouts()
            val wifiManager = XenoAmp.context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo: DhcpInfo = wifiManager.dhcpInfo
            val ip = Ip4(wifiInfo.ipAddress);
            // Values 0 and 255 are skipped; each value is written into position 3 of the DHCP
            // address before probing.
            for (i in 1..254) {
                // A return here still runs the finally block, which calls finished() and clears
                // running.
                if (isCancelled()) return
                // Progress is i out of 255, for example i = 128 gives 128 / 255 * 100 = 50.2,
                // shown as "50%".
                setMessage(((i / 255.toFloat()) * 100).toInt().toString() + "%");
                ip.set(3, i);
                val reachable = try {
                    val addr = InetAddress.getByAddress(null, ip.asByteArray())
                    // Any lookup or probe error counts as unreachable, so the address is skipped
                    // instead of ending the scan.
                    addr.isReachable(500);
                } catch (e: Exception) {
                    false;
                }
                if (!reachable) continue
                // NetBIOS session service port
                var open139 = false
                try {
                    Socket().use {
                        // A connection failure or the 3000 ms timeout leaves open139 false; the
                        // socket is closed by use either way.
                        it.connect(InetSocketAddress(ip.toString(), 139), 3000)
                        open139 = true
                    }
                } catch (e: Exception) {
                }
                if (open139) {
                    if (isCancelled()) return
                    val addr = try {
                        NbtAddress.getAllByAddress(ip.toString());
                    } catch (e: Exception) {
                        null;
                    }
                    if (addr != null && addr.size > 0) {
                        Logger.d("Samba pod adresem" + ip.toString());
                        var host = "";
                        var workgroup = "";
                        for (a in addr) {
                            if (isCancelled()) return
                            // Under the NetBIOS convention, a unique name of type 0x00 is the
                            // machine name and a group name of type 0x00 is the workgroup; if
                            // several match, the last one wins.
                            if (a.getNameType() == 0x00 && a.isGroupAddress() == false)
                                host = a.getHostName();
                            if (a.getNameType() == 0x00 && a.isGroupAddress() == true)
                                workgroup = a.getHostName();
                        }
                        if (host.isEmpty()) continue
                        val list = PlaylistFactory.getNodesList();
                        // addIfNew keeps repeated scans from duplicating a host already on the
                        // list.
                        list.addIfNew(Entry("smb://${host}/"));
                        list.requestSave()
                        setMessage(workgroup + "\\" + host);
                        Logger.d("Mamy hosta:" + workgroup + "\\" + host);
                    }

                }
            }
        } catch (e: Exception) {
            failed(XenoAmp.s(R.string.error) + ":" + e.message)
            Logger.d("[SYNCS] BIOS sync problem:", e)
        } finally {
            finished()
            running = false
        }
    }

    /**
     * Errors thrown while setting jcifs properties are swallowed, so the scan still runs with the
     * library's existing settings.
     */
    private fun setTimeouts() {
        try {
            Config.setProperty("jcifs.netbios.retryCount", "2");
            Config.setProperty("jcifs.netbios.retryTimeout", "2000");
            Config.setProperty("jcifs.netbios.soTimeout", "3000");
            Config.setProperty("jcifs.smb.client.responseTimeout", "2000");
            Config.setProperty("jcifs.smb.client.soTimeout", "3000");
        } catch (e: Error) {

        }
    }
}
