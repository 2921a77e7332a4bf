/*
 * Checks the media-browser side of the app. Creating XenoBrowserService must start XenoAmpService.
 * A MediaBrowserCompat client then connects to it and subscribes to a temporary folder. The test
 * asserts the browser's root, that its session token is the playback service's token, and that the
 * folder's children are flagged as playable (files) or browsable (folders).
 */
package pl.dranonia.xenoamp.xenoservice

import android.content.ComponentName
import android.content.Intent
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserServiceCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.xenoamp.Host

@RunWith(RobolectricTestRunner::class)
class XenoBrowserServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so the application is looked up on each access rather than once when the test
     * class is constructed.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun przed() = Granie.przygotuj()
    @After fun po() = Granie.sprzątnij()

    // a media-browser client (car, other player) connects, gets the root xeno:/ and the
    // children of a folder as browsable and playable items; the service starts playback's service.
    @Test
    fun clientBrowsesFolderAsBrowsableAndPlayableItems() {
        tmp.newFolder("sub")
        tmp.newFile("a.mp3")
        Host.prepare()
        val nazwa = ComponentName(app, XenoBrowserService::class.java)
        val serwis = Host.service(XenoBrowserService::class.java).get()
        // Robolectric does not bind services by itself; mapping the component name to the binder
        // from onBind lets the client's bindService reach this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(nazwa, serwis.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        assertEquals(XenoAmpService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        var dzieci: List<MediaBrowserCompat.MediaItem>? = null
        // The callback calls subscribe on the browser it belongs to, so the variable must exist
        // before the browser is created.
        lateinit var przeglądarka: MediaBrowserCompat
        przeglądarka = MediaBrowserCompat(app, nazwa, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                // The folder's plain path is used as the media id of its children.
                przeglądarka.subscribe(tmp.root.path, object : MediaBrowserCompat.SubscriptionCallback() {
                    override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) { dzieci = children }
                })
            }
        }, null)
        przeglądarka.connect()
        Granie.czekaj { dzieci != null }
        assertEquals("xeno:/", przeglądarka.root)
        assertEquals(Host.service(XenoAmpService::class.java).get().sessionToken, przeglądarka.sessionToken)
        // Children are compared by the last segment of their media id, sorted by name, so the
        // order the service lists them in does not matter.
        assertEquals(listOf("a.mp3" to true, "sub" to false), dzieci!!.map { it.mediaId!!.substringAfterLast('/') to it.isPlayable }.sortedBy { it.first })
        // The one non-playable child, the folder "sub", must be browsable.
        assertEquals(true, dzieci!!.single { !it.isPlayable }.isBrowsable)
        przeglądarka.disconnect()
    }
}
