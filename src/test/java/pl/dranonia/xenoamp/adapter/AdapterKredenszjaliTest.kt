/*
 * Tests that share logins stored through AdapterKredenszjali come back from the encrypted
 * credentials file, and that the right one goes into a path's SMB address. Three logins are added,
 * for a server, a share on it and the local root. The in-memory list is then cleared so the
 * lookups must read the file. The `finally` block removes all three whatever the assertions do.
 */
package pl.dranonia.xenoamp.adapter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.io.FSGoogle
import pl.dranonia.io.XenoFile
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdapterKredenszjaliTest {
    /**
     * Reads a private field of AdapterKredenszjali by reflection. `get(null)` and `set(null, …)`
     * only work because the fields used here are static.
     */
    private fun pole(nazwa: String) = AdapterKredenszjali::class.java.getDeclaredField(nazwa).apply { isAccessible = true }

    // Logins are kept RC4-encrypted in secrets.xml and read back from it; the longest stored address
    // covering a path gives the login that goes into the address jcifs opens.
    @Test
    fun shareLoginsSurviveTheEncryptedFileAndGoIntoTheSmbAddress() {
        // The parent folder is created first, because the file's folder may not exist yet in a
        // fresh Robolectric sandbox.
        val plik = pole("credFile").get(null) as File
        plik.parentFile!!.mkdirs()
        val serwer = XenoFile("smb://127.0.0.1/")
        val udział = XenoFile("smb://127.0.0.1/muzyka/")
        AdapterKredenszjali.addIfNew2(serwer, "gość", "x", false)
        AdapterKredenszjali.addIfNew2(udział, "jan@dom", "tajne hasło", true)
        AdapterKredenszjali.addIfNew2(XenoFile("/"), "", "", true)
        try {
            // ISO-8859-1 maps every byte to one char, so any file content can be searched for the
            // plaintext password.
            assertFalse(String(plik.readBytes(), Charsets.ISO_8859_1).contains("tajne"))
            pole("credentials").set(null, null)

            val utwór = XenoFile("smb://127.0.0.1/muzyka/a/b.mp3")
            // Both the server login and the share login cover this track; the share's address is
            // longer, so its login wins. "jan@dom" comes back split into user "jan" and domain
            // "dom".
            val login = AdapterKredenszjali.findLongestMatch(utwór)!!
            assertEquals(listOf("jan", "dom", "tajne hasło", true), listOf(login.user, login.domain, login.pass, login.sync))
            assertEquals("smb://dom%3Bjan%3Atajne%20has%C5%82o@127.0.0.1/muzyka/a/b.mp3", utwór.pathWithPassword)
            // "/inne/" is covered only by the server login, which has no domain, so the address
            // holds just the percent-encoded user and password.
            assertEquals("smb://go%C5%9B%C4%87%3Ax@127.0.0.1/inne/", XenoFile("smb://127.0.0.1/inne/").pathWithPassword)
            // An '@' in the file name after the host stays literal; only the login part before the
            // host is encoded.
            assertEquals("smb://dom%3Bjan%3Atajne%20has%C5%82o@127.0.0.1/muzyka/a@b.mp3", XenoFile("smb://127.0.0.1/muzyka/a@b.mp3").pathWithPassword)
            // the local library's login covers local paths, not the services'
            assertNull(AdapterKredenszjali.findLongestMatch(XenoFile(FSGoogle.dirServiceGoogle)))
        } finally {
            // `find` returns the stored entry for each path, so each login is removed again and
            // later tests start without them.
            AdapterKredenszjali.remove2(AdapterKredenszjali.find(XenoFile("/")))
            AdapterKredenszjali.remove2(AdapterKredenszjali.find(udział))
            AdapterKredenszjali.remove2(AdapterKredenszjali.find(serwer))
        }
    }
}
