/*
 * Checks the offline-download path end to end against Robolectric's DownloadManager shadow. A
 * local HTTP server acts as the stream. The track menu's cache action must enqueue exactly one
 * Wi-Fi-only request for that URL, with a file name built from its md5. The app enqueues from
 * another thread, so the test polls for the request. It then does the system's part itself, and
 * idles the main looper so the completion receiver moves the file into the chosen folder.
 */
package pl.dranonia.xenoamp.sync

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class DownloadSchedulerTest {
    /**
     * Port 0 lets the system pick a free port, read back when the URL is built; the handler
     * answers every path with the three bytes of "ID3".
     */
    private val serwer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.responseHeaders.add("Content-Type", "audio/mpeg")
            ex.sendResponseHeaders(200, 3)
            ex.responseBody.use { it.write("ID3".toByteArray()) }
        }
        start()
    }

    @After fun po() = serwer.stop(0)

    // a track menu's "download" queues the stream in DownloadManager (Wi-Fi only by default) and, once done, lands in the chosen download folder
    @Test
    fun pobranieDoOfflineTrafiaDoKataloguPobrań() {
        val app = RuntimeEnvironment.getApplication()
        val cel = File(Environment.getExternalStorageDirectory(), "Offline")
        app.contentResolver.takePersistableUriPermission(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AOffline"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        XenoAmp.downloadDir = cel.path
        val url = "http://127.0.0.1:${serwer.address.port}/utwor"

        Entry(url).obróbMenu(PlaylistAnonymous(), app, R.id.playlistCache)
        val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val cień = shadowOf(dm)
        // Up to 300 checks 10 ms apart, about 3 s in all, wait for the request the app enqueues
        // off the test thread.
        for (i in 0 until 300) { if (cień.requestCount > 0) break; Thread.sleep(10) }
        assertEquals(1, cień.requestCount)
        // The request's id is not assumed: the first id from 0 to 3 that holds a request is taken.
        val id = (0L..3L).first { cień.getRequest(it) != null }
        val żądanie = shadowOf(cień.getRequest(id))
        assertEquals(Uri.parse(url), żądanie.uri)
        assertEquals(DownloadManager.Request.NETWORK_WIFI, żądanie.allowedNetworkTypes)
        val pobrany = File(żądanie.destination.path!!)
        assertEquals("xenodl_" + XenoUtility.md5(url) + ".mp3", pobrany.name)

        // Does what the system would: puts the file at the request's destination, marks the
        // request successful and broadcasts completion with its id.
        pobrany.parentFile!!.mkdirs()
        pobrany.writeText("ID3")
        żądanie.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(File(cel, pobrany.name).exists())
        // The file is moved, not copied, so it must be gone from the request's destination.
        assertFalse(pobrany.exists())
    }
}
