/*
 * Tests the Google music source, with WebStandIn answering as mclients.googleapis.com and account
 * choice made in WizardActivity. One test picks an account by event and expects no token, no
 * listing and no requests. Another taps through the wizard and expects authorised listing
 * requests. Two more run inside zalogowany, which signs in and serves track g2 inside playlist p1.
 * Teardown ends services and removes stored Google credentials, so each test starts signed out.
 */
package pl.dranonia.io

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import pl.dranonia.clients.gmusic.PlayClient
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.Palec
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.WizardActivity
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.event.EventWybraniaKontaGoogle
import pl.dranonia.xenoamp.helper.xenoOnIkonkaClick
import pl.dranonia.xenoamp.structures.PlaylistFiled.SortType
import pl.dranonia.xenoamp.xenoservice.Granie
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FSGoogleTest {
    @After fun po() {
        Host.endServices()
        val i = AdapterKredenszjali.findLongestMatchPosition(XenoFile(FSGoogle.dirServiceGoogle))
        if (i != -1) AdapterKredenszjali.remove2(i)
    }

    // Play services give no token here, so the chosen account stays unauthorised and nothing is asked of the service.
    @Test
    fun aChosenAccountWithoutATokenListsNoMusicAndCallsNoService() {
        // Any request would get an empty JSON object; the test expects none to arrive.
        WebStandIn("mclients.googleapis.com") { ex -> WebStandIn.reply(ex, "{}") }.use { stoisko ->
            val kreator = Robolectric.buildActivity(WizardActivity::class.java).setup()
            EventBus.getDefault().post(EventWybraniaKontaGoogle("ktos@gmail.com"))
            // Lets main-looper work posted by the event handler run for 100 ms before the wizard
            // is torn down.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            kreator.pause().stop().destroy()

            // The account is still stored even though no token was obtained.
            assertNotNull(AdapterKredenszjali.findLongestMatch(XenoFile(FSGoogle.dirServiceGoogle)))
            assertFalse(PlayClient.isAuthorized())
            // The root lists the tracks and playlists directories in this order whether or not the
            // account is authorised.
            assertEquals(listOf(FSGoogle.dirServiceGoogleTracks, FSGoogle.dirServiceGooglePlists),
                XenoFile(FSGoogle.dirServiceGoogleRoot).newListFiles().list.map { it.path })
            assertTrue(XenoFile(FSGoogle.dirServiceGoogleTracks).newListFiles().list.isEmpty())
            assertTrue(XenoFile(FSGoogle.dirServiceGooglePlists).newListFiles().list.isEmpty())
            assertTrue(stoisko.requests.isEmpty())
        }
    }

    /**
     * Flattens a view tree depth-first, parent before children, so nested buttons on a page are
     * found.
     */
    private fun widoki(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { widoki(g.getChildAt(it)) } } ?: emptyList())

    /** A tap on the choice [etykieta] of the wizard's page, or on Next (0). */
    private fun stuknij(k: WizardActivity, etykieta: Int = 0) {
        // Label 0 means the Next button; otherwise the page is taken as the first fragment with a
        // visible hint and a view.
        if (etykieta == 0) k.findViewById<Button>(R.id.next_button).performClick()
        else widoki(k.supportFragmentManager.fragments.first { it.userVisibleHint && it.view != null }.view!!)
                .filterIsInstance<CompoundButton>().first { it.text == k.getString(etykieta) }.performClick()
        // Runs the work the click posted, so the next tap sees the page it leads to.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // the wizard's sources page offers Google music; with one Google account on the device, the app's
    // client gets that account's token and lists its tracks from the service
    @Test
    fun googleMusicChosenInTheWizardListsTheAccountsTracks() {
        // One com.google account on the device, which the wizard's Google choice can use.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(Account("ja@gmail.com", "com.google"))
        val nagłówki = CopyOnWriteArrayList<String?>()
        WebStandIn("mclients.googleapis.com") { ex ->
            nagłówki.add(ex.requestHeaders.getFirst("Authorization"))
            WebStandIn.reply(ex, """{"kind":"sj#trackList","data":{"items":[{"kind":"sj#track","id":"g1","title":"Piosenka"}]}}""")
        }.use {
            val kreator = Robolectric.buildActivity(WizardActivity::class.java).setup()
            val k = kreator.get()
            // Taps in order; each 0 is Next between the choices, with the Google music source
            // chosen near the end.
            listOf(R.string.wizardVolSys, 0, R.string.wizardClipForbid, 0, 0, R.string.wizardSourceGMusic, 0).forEach { stuknij(k, it) }
            // Waits for the Google credentials entry, which appears once the account has been set
            // up.
            Palec.czekaj { AdapterKredenszjali.findLongestMatch(XenoFile(FSGoogle.dirServiceGoogle)) != null }
            kreator.pause().stop().destroy()

            assertEquals(listOf(FSGoogle.dirServiceGoogleTEntry + "?g1"), XenoFile(FSGoogle.dirServiceGoogleTracks).newListFiles().list.map { it.path })
            // Requires at least one request, and every request's header must be longer than
            // "Bearer ", so a non-empty token followed the prefix.
            assertTrue(nagłówki.isNotEmpty() && nagłówki.all { it != null && it.length > "Bearer ".length })
        }
    }

    /** Signed in with the device's Google account through the wizard, against a stand-in service with track g2 in playlist p1. */
    private fun zalogowany(blok: () -> Unit) {
        Granie.przygotuj()
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(600000, 0) }
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(Account("ja@gmail.com", "com.google"))
        WebStandIn("mclients.googleapis.com") { ex ->
            when (ex.requestURI.path) {
                "/sj/v2.5/trackfeed" -> WebStandIn.reply(ex, """{"kind":"sj#trackList","data":{"items":[{"kind":"sj#track","id":"g2","title":"Druga G","artist":"Ktoś","album":"Album","albumArtist":"","durationMillis":"200000"}]}}""")
                "/sj/v2.5/playlistfeed" -> WebStandIn.reply(ex, """{"kind":"sj#playlistList","data":{"items":[{"kind":"sj#playlist","id":"p1","name":"Lista"}]}}""")
                "/sj/v2.5/plentryfeed" -> WebStandIn.reply(ex, """{"kind":"sj#playlistEntryList","data":{"items":[{"kind":"sj#playlistEntry","id":"e1","playlistId":"p1","trackId":"g2"}]}}""")
                "/music/mplay" -> { ex.responseHeaders.add("Location", "http://mclients.googleapis.com/g2.mp3"); WebStandIn.reply(ex, "", 302) }
                else -> WebStandIn.reply(ex, "", 404)
            }
        }.use {
            val kreator = Robolectric.buildActivity(WizardActivity::class.java).setup()
            // Here the account is chosen by posting the event directly, not by tapping through the
            // wizard.
            EventBus.getDefault().post(EventWybraniaKontaGoogle("ja@gmail.com"))
            shadowOf(Looper.getMainLooper()).idle()
            kreator.pause().stop().destroy()
            // The block runs inside use, so the server stays up for the whole test body and closes
            // afterwards.
            blok()
        }
    }

    // signed in through the wizard, a playlist's entry is the track that All tracks lists; the icon of its row plays it
    @Test
    fun aPlaylistsRowIsItsTrackAndItsIconPlaysIt() = zalogowany {
        val serwis = Granie.serwis()
        // Lists the playlists directory, takes its first row (p1) as a directory and lists that
        // playlist's entries.
        val lista = Host.list(Host.list(XenoFile(FSGoogle.dirServiceGooglePlists), SortType.NONE)[0] as XenoFile, SortType.NONE)
        xenoOnIkonkaClick(lista, lista[0])
        // The playlist row must play as the track entry g2 itself, the same path All tracks lists.
        Granie.czekaj { Granie.gra(serwis, FSGoogle.dirServiceGoogleTEntry + "?g2") }
        assertEquals("Druga G", serwis.metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
    }

    // a Google track in the saved queue comes back after a restart and plays
    @Test
    fun aQueuedTrackPlaysAfterARestart() = zalogowany {
        // Restores a saved queue holding the g2 entry, as after a restart, with playback asked to
        // start.
        val serwis = Granie.wznów(FSGoogle.dirServiceGoogleTEntry + "?g2", graj = true)
        Granie.czekaj { Granie.gra(serwis, FSGoogle.dirServiceGoogleTEntry + "?g2") }
    }
}
