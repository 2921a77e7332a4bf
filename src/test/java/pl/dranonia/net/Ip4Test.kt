package pl.dranonia.net

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Ip4Test {
    // The LAN scan (sync/BIOSSynchronizer) takes the device's DHCP address and steps its last part.
    @Test
    fun dhcpAddressIsReadLowByteFirstAndItsHostPartStepped() {
        val ip = Ip4(0x0A01A8C0) // 192.168.1.10 as DhcpInfo.ipAddress holds it
        assertEquals("192.168.1.10", ip.toString())
        ip.set(3, 254)
        assertEquals("192.168.1.254", ip.toString())
        assertEquals(-2, ip.asByteArray()[3].toInt())
    }
}
