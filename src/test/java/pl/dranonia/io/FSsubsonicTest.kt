/*
 * Browses a Subsonic server that has a stored login and searches it, against a WebStandIn serving
 * the REST views the code calls. Each answer is wrapped in a subsonic-response element with status
 * ok, and unknown views get 404. Folders, artists and directory children become entries under the
 * server's root, and a song's media path points at stream.view.
 */
package pl.dranonia.io

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.structures.PlayableSubsonic
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class FSsubsonicTest {
    /**
     * Declared before korzeń, which reads its port; property initializers run in declaration
     * order.
     */
    private val serwer = WebStandIn { ex ->
        val treść = when (ex.requestURI.path) {
            "/rest/ping.view" -> ""
            "/rest/getMusicFolders.view" -> """<musicFolders><musicFolder id="1" name="Muzyka"/></musicFolders>"""
            "/rest/getIndexes.view" -> """<indexes lastModified="0"><index name="K"><artist id="ar1" name="Kult"/></index></indexes>"""
            "/rest/getMusicDirectory.view" -> """<directory id="ar1" name="Kult"><child id="al1" isDir="true" title="Spokojnie"/><child id="s1" isDir="false" title="Arahja" suffix="mp3"/></directory>"""
            "/rest/search2.view" -> """<searchResult2><album id="al1" isDir="true" title="Spokojnie"/><song id="s1" isDir="false" title="Arahja" suffix="mp3"/></searchResult2>"""
            else -> null
        }
        if (treść == null) WebStandIn.reply(ex, "", 404)
        else WebStandIn.reply(ex, """<subsonic-response xmlns="http://subsonic.org/restapi" status="ok" version="1.16.1">$treść</subsonic-response>""")
    }
    /**
     * The root carries host and port, so the stored login and every entry are tied to this server.
     */
    private val korzeń = "${FSsubsonic.FSDIR_SUBSONIC_ROOT}127.0.0.1:${serwer.port}/"

    @After
    fun po() {
        // The stored login is removed after every test, then the server is stopped.
        AdapterKredenszjali.remove2(AdapterKredenszjali.find(XenoFile(korzeń)))
        serwer.close()
    }

    @Test
    fun browsesFoldersArtistsAndSongsOfAStoredServerAndStreamsASong() {
        AdapterKredenszjali.addIfNew2(XenoFile(korzeń), "jan", "sekret", false)

        val foldery = XenoFile(korzeń).newListFiles().list
        // The music folder's id 1 becomes a "1/" subfolder.
        assertEquals(listOf(korzeń + "1/"), foldery.map { it.path })
        val artyści = foldery[0].newListFiles().list
        assertEquals(listOf(korzeń + "dir?ar1"), artyści.map { it.path })
        val zawartość = artyści[0].newListFiles().list
        // Children with isDir true become dir? entries and the rest object? entries, each keyed by
        // its id.
        assertEquals(listOf(korzeń + "dir?al1", korzeń + "object?s1"), zawartość.map { it.path })

        val strumień = URI((zawartość[1] as PlayableSubsonic).mediaPath)
        assertEquals("127.0.0.1:${serwer.port}/rest/stream.view", strumień.authority + strumień.path)
        // The query parameters are compared as a set, so their order does not matter.
        assertEquals(true, strumień.query.split("&").containsAll(listOf("id=s1", "u=jan")))
    }

    // Found songs play and found albums open on the server that was searched.
    @Test
    fun searchResultsLieOnTheServerSearched() {
        AdapterKredenszjali.addIfNew2(XenoFile(korzeń), "jan", "sekret", false)

        // Search results sit under the stored server's root, the server the search2 request went
        // to.
        assertEquals(listOf(korzeń + "object?s1"), FSsubsonic().searchTitle("Arahja").map { it.path })
        assertEquals(listOf(korzeń + "dir?al1"), FSsubsonic().searchAlbum("Spokojnie").map { it.path })
    }
}
