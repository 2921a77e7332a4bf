package pl.dranonia.xenoamp.sync

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.xenoamp.structures.PlaylistFactory
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BIOSSynchronizerTest {
    /** A Samba host on a loopback address: its session port takes connections, its name service tells its names. */
    private class HostNetBIOS(adres: String, private val nazwy: List<Pair<String, Boolean>>) : AutoCloseable {
        /**
         * accept is never called; with a backlog of 5, connection attempts still complete, which
         * is all the scan needs.
         */
        private val sesje = ServerSocket(139, 5, InetAddress.getByName(adres))
        private val nazwowe = DatagramSocket(InetSocketAddress(adres, 137))
        /**
         * The loop ends when close() shuts the datagram socket: receive then throws and the catch
         * breaks out.
         */
        private val wątek = thread(isDaemon = true) {
            val bufor = ByteArray(576)
            while (!nazwowe.isClosed) {
                val p = DatagramPacket(bufor, bufor.size)
                try { nazwowe.receive(p) } catch (e: Exception) { break }
                // The buffer is reused for each packet, so only the received length is copied
                // before building the answer.
                val o = odpowiedź(bufor.copyOf(p.length))
                nazwowe.send(DatagramPacket(o, o.size, p.socketAddress))
            }
        }

        // Node status answer: the question's name, then the names (15 chars, type, flags) and 46 bytes of statistics.
        private fun odpowiedź(pytanie: ByteArray): ByteArray {
            // Each name takes 15 padded characters, a zero byte, a flag byte that differs for
            // group names, and a zero: 18 bytes. With two names, 1 + 2 × 18 + 46 = 83 bytes.
            val dane = java.io.ByteArrayOutputStream().apply {
                write(nazwy.size)
                for ((nazwa, grupa) in nazwy) {
                    // padEnd never cuts, so a name longer than 15 characters would shift every
                    // byte after it.
                    write(nazwa.padEnd(15).toByteArray()); write(0x00)
                    write(if (grupa) 0x84 else 0x04); write(0)
                }
                write(ByteArray(46))
            }.toByteArray()
            return java.io.ByteArrayOutputStream().apply {
                // The answer starts with the question's first two bytes echoed back.
                write(pytanie, 0, 2)
                write(byteArrayOf(0x84.toByte(), 0, 0, 0, 0, 1, 0, 0, 0, 0))
                // This copies 34 bytes from offset 12, so a question shorter than 46 bytes makes
                // write throw and ends the thread.
                write(pytanie, 12, 34)
                // The last two bytes give the data length, high byte first; for 83 bytes that is 0
                // and 83.
                write(byteArrayOf(0, 0x21, 0, 1, 0, 0, 0, 0, (dane.size shr 8).toByte(), dane.size.toByte()))
                write(dane)
            }.toByteArray()
        }

        /**
         * The datagram socket is closed first so the thread's receive fails; join then waits up to
         * one second for it.
         */
        override fun close() { nazwowe.close(); sesje.close(); wątek.join(1000) }
    }

    // The scan steps over the Wi-Fi network's addresses: here the DHCP address is on loopback, so it stays on this machine.
    @Test
    fun lanScanAddsTheSambaHostsItFindsToTheNetworkNodes() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007F })
        // The last octet is drawn from 2 to 254; GRUPA is announced with the group flag and
        // XENOSRV without it.
        HostNetBIOS("127.0.0.${(2..254).random()}", listOf("XENOSRV" to false, "GRUPA" to true)).use { BIOSSynchronizer().execute() }

        val węzły = PlaylistFactory.getNodesList()
        val znalezione = węzły.filter { it.path.startsWith("smb://") }
        węzły.removeAll(znalezione)
        // Exactly one smb node is expected, named from XENOSRV; the group name must not show up.
        assertEquals(listOf("smb://XENOSRV/"), znalezione.map { it.path })
    }
}
