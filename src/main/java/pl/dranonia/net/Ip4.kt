/*
 * Unpacks an Int into four address bytes, lowest byte first, allows overwriting one byte, and
 * prints them as dotted decimal.
 */
package pl.dranonia.net

class Ip4(ipAddress: Int) {
    var adr: ByteArray;

    init {
        adr = ByteArray(4)
        // For example 0x0100A8C0 yields bytes C0, A8, 00, 01, printed as 192.168.0.1.
        adr[0] = (ipAddress and 0xFF).toByte()
        adr[1] = (ipAddress shr 8 and 0xFF).toByte()
        adr[2] = (ipAddress shr 16 and 0xFF).toByte()
        adr[3] = (ipAddress shr 24 and 0xFF).toByte()
    }

    fun set(który: Int, naIle: Int) {
        adr[który] = naIle.toByte()
    }

    fun asByteArray():ByteArray{
        return adr
    }

    override fun toString(): String {
        return (adr[0].toInt() and 0xFF).toString() + "." + (adr[1].toInt() and 0xFF) + "." +
                (adr[2].toInt() and 0xFF) + "." + (adr[3].toInt() and 0xFF)
    }
}
