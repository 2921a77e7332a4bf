/*
 * Runs the SMB browsing code against a minimal SMB1 server on a loopback socket. SerwerSmb accepts
 * connections on a daemon thread, handles each one on its own thread, reads length-framed requests
 * and answers by command byte: negotiate, session setup (optionally with a chained tree connect),
 * tree connect and the Transaction2 file search. Only the configured user gets past session setup;
 * any other name is refused, which the second test expects to surface as a CredentialsException
 * for the share. The first test stores that user's login beforehand and removes it in finally.
 */
package pl.dranonia.io

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.exception.CredentialsException
import pl.dranonia.xenoamp.structures.EnterableContainerSambaDirectory
import pl.dranonia.xenoamp.structures.PlayableSamba
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class FSSambaTest {
    /**
     * An SMB1 server on 127.0.0.1 (dialect NT LM 0.12, OEM strings, no signing) with one share that lists
     * the given names (true: a folder); it lets in only the given user.
     */
    private class SerwerSmb(private val użytkownik: String, private val pliki: List<Pair<String, Boolean>>) : AutoCloseable {
        private val gniazdo = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        val port get() = gniazdo.localPort

        init {
            thread(isDaemon = true) {
                while (!gniazdo.isClosed) {
                    // Closing the socket makes accept throw, which ends this loop; close is the
                    // only way out of it.
                    val s = try { gniazdo.accept() } catch (e: Exception) { break }
                    // Any failure on a connection, including the client hanging up mid-read, just
                    // closes that connection.
                    thread(isDaemon = true) { try { obsłuż(s) } catch (e: Exception) { s.close() } }
                }
            }
        }

        private fun obsłuż(s: Socket) = s.use {
            val wej = DataInputStream(s.getInputStream())
            while (true) {
                val nagłówek = ByteArray(4).also { wej.readFully(it) }
                // The request length is big-endian in header bytes 2 and 3, so bytes 01 2C give
                // 300.
                val żądanie = ByteArray(((nagłówek[2].toInt() and 0xff) shl 8) or (nagłówek[3].toInt() and 0xff)).also { wej.readFully(it) }
                val o = odpowiedź(ByteBuffer.wrap(żądanie).order(ByteOrder.LITTLE_ENDIAN))
                // The reply is framed the same way; the 4096-byte reply buffer keeps its size
                // within the two length bytes.
                s.getOutputStream().write(byteArrayOf(0, 0, (o.size shr 8).toByte(), o.size.toByte()) + o)
            }
        }

        private fun odpowiedź(ż: ByteBuffer): ByteArray {
            val o = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
            // The reply begins as a copy of the request's 32-byte header, so every id field in it
            // matches the request.
            o.put(ż.array(), 0, 32)
            // Byte 9 gets the 0x80 bit set and bytes 10, 24 and 28 fixed values; the rest of the
            // header is the request's.
            o.put(9, (ż.get(9).toInt() or 0x80).toByte()).putShort(10, 0x4001).putShort(24, 1).putShort(28, 100)
            // Byte 4 of the header is the command code.
            when (ż.get(4).toInt() and 0xff) {
                0x72 -> { // negotiate: user-level security, challenge of 8 bytes
                    o.put(17).putShort(0).put(3).putShort(10).putShort(1).putInt(65535).putInt(65536).putInt(0).putInt(0x50)
                    o.putLong(0).putShort(0).put(8).putShort(8).put(ByteArray(8))
                }
                0x73 -> { // session setup, perhaps with a tree connect chained
                    // The account name follows two variable-length fields whose lengths sit at
                    // offsets 47 and 49: with 24 and 24 it starts at 61 + 24 + 24 = 109. It ends
                    // at the first zero byte; a name with none runs off the buffer, and the
                    // exception closes the connection.
                    val konto = ż.position(61 + ż.getShort(47) + ż.getShort(49)).let { generateSequence { ż.get() }.takeWhile { it != 0.toByte() }.toList().toByteArray() }
                    // The comparison ignores case, so "JAN" also passes; any other name gets a
                    // non-zero status in the four bytes at offset 5 and an empty body.
                    if (!String(konto).equals(użytkownik, true)) return o.putInt(5, 0xC000006D.toInt()).put(0).putShort(0).wynik()
                    // Byte 33 names the chained command; when it is a tree connect, its answer is
                    // appended and 44 is written as its offset.
                    val drzewo = ż.get(33).toInt() == 0x75
                    o.put(3).put((if (drzewo) 0x75 else 0xFF).toByte()).put(0).putShort((if (drzewo) 44 else 0).toShort()).putShort(0).putShort(3).put(ByteArray(3))
                    if (drzewo) drzewo(o)
                }
                0x75 -> drzewo(o)
                0x32 -> lista(o)
                else -> o.put(0).putShort(0)
            }
            return o.wynik()
        }

        /**
         * The share name in the request is never read, so any share gets the same answer.
         */
        private fun drzewo(o: ByteBuffer) { o.put(3).put(0xFF.toByte()).put(0).putShort(0).putShort(1).putShort(4).put("A:".toByteArray()).putShort(0) }

        // Transaction2 answer to FIND_FIRST2: parameters (search id, count, end of search, offset of the last name), then the entries.
        private fun lista(o: ByteBuffer) {
            val dane = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN)
            var ostatni = 0
            pliki.forEachIndexed { i, (nazwa, katalog) ->
                ostatni = dane.position()
                val n = nazwa.toByteArray() + 0.toByte()
                // Each entry is 94 fixed bytes plus the name and its zero byte, and its first
                // field is the offset of the next entry, 0 for the last: "a.mp3" gives 94 + 6 =
                // 100.
                dane.putInt(if (i == pliki.size - 1) 0 else 94 + n.size).putInt(i).put(ByteArray(32)).putLong(1000).putLong(1000)
                // The attribute is 0x10 for a folder and 0x80 for a file.
                dane.putInt(if (katalog) 0x10 else 0x80).putInt(n.size).putInt(0).put(0).put(0).put(ByteArray(24)).put(n)
            }
            val d = dane.position()
            o.put(10).putShort(10).putShort(d.toShort()).putShort(0).putShort(10).putShort(56).putShort(0).putShort(d.toShort()).putShort(68).putShort(0).putShort(0)
            o.putShort((1 + 10 + 2 + d).toShort()).put(0)
            // The last field points at the last entry's name: the first test's four names take
            // 100, 98, 104 and 106 bytes, so the last entry starts at 302 and its name at 396.
            o.putShort(1).putShort(pliki.size.toShort()).putShort(1).putShort(0).putShort((ostatni + 94).toShort()).putShort(0)
            o.put(dane.array(), 0, d)
        }

        /**
         * Only the bytes written so far become the reply.
         */
        private fun ByteBuffer.wynik() = array().copyOf(position())

        override fun close() = gniazdo.close()
    }

    @Test
    fun listsTheAudioFilesAndFoldersOfAShareWithItsStoredLogin() {
        SerwerSmb("jan", listOf("a.mp3" to false, "sub" to true, "notes.txt" to false, ".ukryty.mp3" to false)).use { smb ->
            val udział = "smb://127.0.0.1:${smb.port}/muzyka/"
            AdapterKredenszjali.addIfNew2(XenoFile(udział), "jan", "sekret", false)
            try {
                val lista = XenoFile(udział).newListFiles().list
                // notes.txt and the dot-named .ukryty.mp3 are served but must be left out, and the
                // folder's path must end in a slash.
                assertEquals(listOf(udział + "a.mp3", udział + "sub/"), lista.map { it.path })
                assertEquals(listOf(PlayableSamba::class.java, EnterableContainerSambaDirectory::class.java), lista.map { it.javaClass })
            } finally {
                // The stored login is removed even when an assert fails, so later tests start
                // without it.
                AdapterKredenszjali.remove2(AdapterKredenszjali.find(XenoFile(udział)))
            }
        }
    }

    // A refused login comes back as a request for the share's password.
    @Test
    fun aRefusedLoginBecomesAPasswordRequestForThatFolder() {
        SerwerSmb("jan", emptyList()).use { smb ->
            val udział = XenoFile("smb://127.0.0.1:${smb.port}/muzyka/")
            // No login is stored, so the server refuses whatever account is sent; if nothing is
            // thrown, e is null and the cast fails the test.
            val e = runCatching { udział.newListFiles() }.exceptionOrNull()
            assertEquals(udział.path, (e as CredentialsException).path.path)
        }
    }
}
