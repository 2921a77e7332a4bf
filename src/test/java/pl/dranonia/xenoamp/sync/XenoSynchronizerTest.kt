/*
 * Checks that a library sync started by tag shows notification 10 while it runs and removes it
 * when the sync ends. The notification is titled with the begin message and opens the main
 * activity on the now-playing fragment. Podgląd listens on EventBus and records each sync message
 * together with notification 10 as it was at that instant. That lets the begin message's snapshot
 * be inspected after the whole sync has finished.
 */
package pl.dranonia.xenoamp.sync

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.event.EventKomunikatuSynchronizacji
import pl.dranonia.xenoamp.xenoservice.Granie
import pl.dranonia.xenoamp.xenoservice.XenoSyncService
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class XenoSynchronizerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the shadow is fetched anew from the current application on every use.
     */
    private val menedżer get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** What the notification shade holds when each sync message goes out. */
    inner class Podgląd {
        val widziane = CopyOnWriteArrayList<Pair<String, Notification?>>()
        // Pairs the message with notification 10 as it stands when the message is posted, or null
        // if none is shown.
        fun onEvent(e: EventKomunikatuSynchronizacji) { widziane += e.data to menedżer.getNotification(10) }
    }
    private val podgląd = Podgląd()

    /**
     * Unregistering keeps this listener from outliving the test on the shared default bus;
     * Granie.sprzątnij ends the started services.
     */
    @After fun po() { EventBus.getDefault().unregister(podgląd); Granie.sprzątnij() }

    // while the library is synchronised a notification (id 10) says so and opens the
    // now-playing screen; it is gone when the sync ends.
    @Test
    fun syncShowsNotificationThatOpensNowPlayingAndRemovesIt() {
        EventBus.getDefault().register(podgląd)
        XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_BYTAG, tmp.root.path, true)
        Host.deliverStartedServices()
        // Waits, for at most 20 s, until the end message has been seen.
        Granie.czekaj { podgląd.widziane.any { it.first == app.getString(R.string.InfoSyncEnd) } }

        val (tekst, powiadomienie) = podgląd.widziane.first()
        assertEquals(app.getString(R.string.InfoSyncBegin), tekst)
        assertEquals(tekst, shadowOf(powiadomienie!!).contentTitle)
        val otwiera = shadowOf(powiadomienie.contentIntent).savedIntent
        assertEquals(NewMainActivity::class.java.name, otwiera.component!!.className)
        assertEquals("pl.dranonia.xenoamp.brach", otwiera.action)
        assertEquals("pl.dranonia.xenoamp.fragment.WPSFragment", otwiera.getStringExtra("fragment"))
        // The notification may go only after the end message is posted, hence a second wait.
        Granie.czekaj { menedżer.getNotification(10) == null }
    }
}
