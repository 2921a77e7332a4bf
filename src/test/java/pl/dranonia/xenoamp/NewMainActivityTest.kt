/*
 * Robolectric tests that drive NewMainActivity through the startup permission prompts, opening a
 * file from another app, the licence recheck after a package install, the volume keys, the sleep
 * timer and voice commands. Before each test, przed runs Granie.przygotuj and deletes every
 * RTrack, RArtist and RAlbum, so the library starts empty; po runs Granie.sprzątnij afterwards.
 * Screens are launched with Granie.uruchom, and the player service is read through the serwis
 * getter. odpowiedz stands in for the system's permission dialog: it drains the activities the
 * screen started for a result and answers each permission request among them.
 */
package pl.dranonia.xenoamp

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.speech.RecognizerIntent
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.view.KeyEvent
import android.view.View
import io.realm.Realm
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.dranonia.android.save
import pl.dranonia.xenoamp.database.RAlbum
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.sync.FastSynchronizer
import pl.dranonia.xenoamp.xenoservice.Granie
import pl.dranonia.xenoamp.xenoservice.Granie.czekaj
import pl.dranonia.xenoamp.xenoservice.Granie.uruchom
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import pl.dranonia.xenoamp.xenoservice.XenoSyncService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NewMainActivityTest {
    /**
     * TemporaryFolder gives each test a fresh directory for the audio files that Granie.utwór
     * creates, and deletes it when the test ends.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * This is a getter, so the current application is looked up again on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun przed() {
        Granie.przygotuj()
        Realm.getDefaultInstance().use { r -> r.executeTransaction { t -> listOf(RTrack::class.java, RArtist::class.java, RAlbum::class.java).forEach { t.delete(it) } } }   // a new install's library
    }
    @After fun po() = Granie.sprzątnij()

    /**
     * This is a getter too, so each use fetches the service instance again rather than keeping one
     * from an earlier moment.
     */
    private val serwis get() = Host.service(XenoAmpService::class.java).get()

    /** The system's permission dialog answers each pending request: the user allows [zgoda], denies the rest. */
    private fun odpowiedz(ekran: Activity, vararg zgoda: String) {
        // The loop ends only when the screen has no further activity-for-result queued, so every
        // pending request is answered.
        while (true) {
            val prośba = shadowOf(ekran).nextStartedActivityForResult ?: return
            // Requests that are not permission prompts are still taken off the queue here and then
            // dropped.
            if (prośba.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") continue
            val nazwy = prośba.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            // The permissions are granted on the shadow application first, so that
            // checkSelfPermission agrees with the result delivered next.
            shadowOf(app).grantPermissions(*nazwy.filter { it in zgoda }.toTypedArray())
            // The result mirrors the system's reply: the same names, and a per-name grant or deny
            // array. For example, with names READ and WRITE and zgoda WRITE, the results are
            // DENIED and GRANTED.
            shadowOf(ekran).receiveResult(prośba.intent, Activity.RESULT_OK, Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", nazwy)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(nazwy.size) {
                        // The result array is built index by index, so it keeps the order of the
                        // requested names.
                        if (nazwy[it] in zgoda) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
        }
    }

    // when Android says to explain, the rationale dialog comes first; its OK asks for storage,
    // and once it is granted the library scan starts (fast scan of an empty library, then pending ones).
    @Test
    fun storageRationaleThenGrantStartsLibraryScan() {
        // This forces the should-explain path for READ_EXTERNAL_STORAGE, so the activity shows its
        // own dialog instead of asking straight away.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true)
        val ekran = uruchom()
        // The rationale dialog is found by the tag "just_" followed by the permission name.
        val okno = ekran.supportFragmentManager.findFragmentByTag("just_" + Manifest.permission.READ_EXTERNAL_STORAGE) as AppCompatDialogFragment
        // This answers the prompts that startup already issued, granting WRITE only, so READ stays
        // denied (checked next).
        odpowiedz(ekran, Manifest.permission.WRITE_EXTERNAL_STORAGE)   // what the start asked meanwhile
        assertEquals(PackageManager.PERMISSION_DENIED, app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
        // Services started so far are cleared, so the assertion below sees only what follows the
        // grant.
        shadowOf(app).clearStartedServices()

        (okno.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the click's posted work run, which issues the storage request that the next
        // line answers.
        shadowOf(Looper.getMainLooper()).idle()
        odpowiedz(ekran, Manifest.permission.READ_EXTERNAL_STORAGE)
        val skany = shadowOf(app).allStartedServices.filter { it.component?.className == XenoSyncService::class.java.name }
        // The order is part of the expectation: first the BYTAG scan of FastSynchronizer.PATH,
        // then the ATWILL scan with an empty path.
        assertEquals(listOf(XenoSyncService.SCAN_INTENT_ACTION_BYTAG to FastSynchronizer.PATH, XenoSyncService.SCAN_INTENT_ACTION_ATWILL to ""),
                skany.map { it.action to it.getStringExtra(XenoSyncService.SCAN_INTENT_EXTRA_PATH) })
    }

    // another app opens an audio file: that file plays, in the list of its folder.
    @Test
    fun openingAudioFilePlaysIt() {
        val a = Granie.utwór(tmp, "a.mp3", 60000)
        val b = Granie.utwór(tmp, "b.mp3", 60000)
        uruchom(Intent(Intent.ACTION_VIEW, Uri.parse("file://$b")))
        czekaj { Granie.gra(serwis, b) }
        // The queue holds the folder's files, a then b, even though only b was opened.
        assertEquals(listOf(a, b), XenoAmp.enginowa.map { it.path })
    }

    // installing a package of the app's family runs the licence check again: the key app is
    // asked for its verdict (request 113), nothing answers, and the app stays unpaid.
    @Test
    fun packageInstallAsksKeyAppAgainAndAppStaysUnpaid() {
        val a = uruchom()
        // The requests made at startup are drained, so the assertNull below can only see requests
        // caused by the broadcasts.
        while (shadowOf(a).nextStartedActivityForResult != null) Unit   // what the start asked for

        // A package outside the app's family must trigger no new request.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(a).nextStartedActivityForResult)

        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:pl.dranonia.xenoampkey")))
        shadowOf(Looper.getMainLooper()).idle()
        val prośba = shadowOf(a).nextStartedActivityForResult
        // The test expects request code 113 for the key app's verdict.
        assertEquals(113, prośba.requestCode)
        assertTrue(prośba.intent.filterEquals(XenoUtility.dajIntencjęBrąchacza()))
        // With no result delivered, kupiony stays false.
        assertFalse(XenoAmp.kupiony)
        // The unpaid state is checked by comparing powkurwiać with what permanentnyWkurwiacz
        // returns for the current time.
        assertTrue(XenoAmp.powkurwiać() == XenoUtility.permanentnyWkurwiacz(System.currentTimeMillis()))
    }

    // the volume keys step the app's own 64-step volume, which the player and the session show.
    @Test
    fun volumeKeysStepAppVolume() {
        val a = Granie.utwór(tmp, "a.mp3", 60000)
        // Worked through: starting at 32, up, up and down give 32+1+1−1 = 33.
        XenoAmp.xenoVolumeMemory = 32
        val ekran = uruchom()
        Granie.zagraj(serwis, a)
        ekran.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        ekran.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        ekran.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(33, XenoAmp.xenoVolumeMemory)
        // 33/64 ≈ 0.516 is expected as the player's left volume, within 0.001.
        assertEquals(33 / 64f, Granie.cień(serwis).leftVolume, 0.001f)
    }

    // with "Use system volume steps" ticked, a volume key steps the system's music volume.
    @Test
    fun volumeKeyStepsSystemVolumeInSystemStepsMode() {
        // brokenVol switches the keys to the system's stream volume.
        XenoAmp.brokenVol = true
        val am = app.getSystemService(AudioManager::class.java)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val ekran = uruchom()
        Granie.serwis()
        ekran.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        // One key press raises the music stream from 5 to 6.
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    // the drawer's "10 min" button pauses playback ten minutes later.
    @Test
    fun sleepButtonPausesAfterTenMinutes() {
        // The track lasts an hour, so it cannot end by itself within the ten minutes.
        val a = Granie.utwór(tmp, "a.mp3", 3600000)
        val ekran = uruchom()
        Granie.zagraj(serwis, a)
        ekran.findViewById<View>(R.id.sleep10).performClick()
        // After 9 minutes, playback must still be running.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.MINUTES)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, serwis.playbackState!!.state)
        // After 61 more seconds, 10 min 1 s in total have passed, so the timer has fired.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, serwis.playbackState!!.state)
    }

    // the voice command "play <artist>" plays the library's artist closest to what was said.
    @Test
    fun voiceCommandPlaysClosestArtist() {
        val a = Granie.utwór(tmp, "a.mp3", 60000)
        val b = Granie.utwór(tmp, "b.mp3", 60000)
        RTrack(path = a, title = "Jeden", artist = RealmList(RArtist(id = "ka", name = "Kultura"))).save()
        // "Kult" equals the spoken word, while "Kultura" only starts with it, so the test tells
        // the closest match apart from a prefix match.
        RTrack(path = b, title = "Dwa", artist = RealmList(RArtist(id = "ko", name = "Kult"))).save()
        val ekran = uruchom()
        ekran.nadstawUcho()
        val prośba = shadowOf(ekran).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, prośba.intent.action)
        shadowOf(ekran).receiveResult(prośba.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("play kult")))
        czekaj { Granie.gra(serwis, b) }
    }

    // "play <album>" plays the album, also one with an album artist (its search row reads "artist - album").
    @Test
    fun voiceCommandPlaysAlbumWithAlbumArtist() {
        // The album's artist, "Kappa Quartet", differs from the tracks' artist, "Kappa".
        val płyta = RAlbum(id = "db", title = "Daybreak", artist = RealmList(RArtist(id = "kq", name = "Kappa Quartet")))
        val a = Granie.utwór(tmp, "a.mp3", 60000)
        val b = Granie.utwór(tmp, "b.mp3", 60000)
        RTrack(path = a, title = "Jeden", trackNo = 1, artist = RealmList(RArtist(id = "k", name = "Kappa")), album = płyta).save()
        RTrack(path = b, title = "Dwa", trackNo = 2, artist = RealmList(RArtist(id = "k", name = "Kappa")), album = płyta).save()
        val ekran = uruchom()
        ekran.nadstawUcho()
        shadowOf(ekran).receiveResult(shadowOf(ekran).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("play daybreak")))
        // Track 1 (a) must be playing, with both album tracks queued.
        czekaj { Granie.gra(serwis, a) && XenoAmp.enginowa.size == 2 }
    }
}
