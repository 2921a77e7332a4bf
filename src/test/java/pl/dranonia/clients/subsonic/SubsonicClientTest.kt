/*
 * Exercises the Subsonic client against a local WebStandIn server on a free port. The server
 * records each request's decoded query parameters and answers with a musicFolders reply stamped
 * with the version in wersja. When błąd is non-empty, every call except ping gets a failed reply
 * carrying that error code instead. Each test stores credentials for this server's root before
 * building a client, and the teardown removes them and closes the server.
 */
package pl.dranonia.clients.subsonic

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.io.FSsubsonic
import pl.dranonia.io.XenoFile
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import java.math.BigInteger
import java.net.URLDecoder
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class SubsonicClientTest {
    /**
     * Volatile because the server's handler thread reads wersja and błąd while the test thread
     * changes them between calls.
     */
    @Volatile private var wersja = "1.16.1"
    @Volatile private var błąd = ""
    /**
     * One map per request, in arrival order; both the handler and the tests reach it, and the
     * handler appends under its lock.
     */
    private val zapytania = ArrayList<Map<String, String>>()
    private val serwer = WebStandIn { ex ->
        synchronized(zapytania) {
            // Only values are URL-decoded, and associate keeps the last value of a repeated key;
            // for example "p=enc%3A68" becomes p to "enc:68".
            zapytania.add(ex.requestURI.rawQuery.split("&").associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") })
        }
        // Ping is never failed, so a client's ping can succeed while its real call gets the error.
        val ping = ex.requestURI.path == "/rest/ping.view"
        WebStandIn.reply(ex, if (!ping && błąd.isNotEmpty())
            """<subsonic-response status="failed" version="$wersja"><error code="$błąd" message="nie"/></subsonic-response>"""
        else """<subsonic-response status="ok" version="$wersja"><musicFolders><musicFolder id="1" name="Muzyka"/></musicFolders></subsonic-response>""")
    }
    /**
     * Credentials are keyed by this root, which includes the port, so they match only this server.
     */
    private val korzeń = "${FSsubsonic.FSDIR_SUBSONIC_ROOT}127.0.0.1:${serwer.port}/"

    @After
    fun po() {
        AdapterKredenszjali.remove2(AdapterKredenszjali.find(XenoFile(korzeń)))
        serwer.close()
    }

    /**
     * BigInteger drops leading zero bytes, so %032x pads back to 32 digits; a digest starting 0x0a
     * prints "0a…", not "a…".
     */
    private fun md5(s: String) = String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())))

    // Servers before API 1.13 get the password hex-encoded; later ones a salted token, new salt each call.
    @Test
    fun authenticatesByHexPasswordBeforeApi113AndBySaltedTokenFrom113() {
        AdapterKredenszjali.addIfNew2(XenoFile(korzeń), "jan", "hasło1", false)
        wersja = "1.12.0"
        SubsonicClient(XenoFile(korzeń)).getMusicFolders()
        val stary = zapytania.last()
        // Each UTF-8 byte becomes two hex digits, including the two bytes of "ł", whose negative
        // values format unsigned as two digits.
        assertEquals("enc:" + "hasło1".toByteArray().joinToString("") { "%02x".format(it) }, stary["p"])
        assertEquals(listOf("jan", "XenoAmp", "xml"), listOf(stary["u"], stary["c"], stary["f"]))

        wersja = "1.16.1"
        val klient = SubsonicClient(XenoFile(korzeń))
        klient.getMusicFolders()
        klient.getMusicFolders()
        // The last two requests, from the two calls just made on the same client.
        val (a, b) = zapytania.takeLast(2)
        for (z in listOf(a, b)) {
            assertNull(z["p"])
            assertEquals(12, z["s"]!!.length)
            assertEquals(md5("hasło1" + z["s"]), z["t"])
        }
        assertNotEquals(a["s"], b["s"])
    }

    // An error answer (40: wrong user or password) raises its exception; the browser then shows the folder empty.
    @Test
    fun errorAnswersRaiseTheirExceptionAndLeaveTheListingEmpty() {
        AdapterKredenszjali.addIfNew2(XenoFile(korzeń), "jan", "hasło1", false)
        val klient = SubsonicClient(XenoFile(korzeń))
        błąd = "40"
        // Compares exact classes, so a subclass or a different exception fails the test.
        assertEquals(SubsonicCredentialsException::class.java, runCatching { klient.getMusicFolders() }.exceptionOrNull()?.javaClass)
        assertTrue(XenoFile(korzeń).newListFiles().list.isEmpty())
    }
}
