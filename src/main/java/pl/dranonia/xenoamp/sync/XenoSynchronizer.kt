/*
 * Base class for sync jobs: it holds the mount path and display tag and tracks state from QUEUED
 * through RUNNING to FAILED or FINISHED. Every status text goes both to notification 10 and to
 * EventBus as EventKomunikatuSynchronizacji. Per-path preference keys control scheduling:
 * forceStart sets the start flag, while finished and disableStart clear it, and shouldStart reads
 * it. A second key holds the resume point. Subclasses call started, report progress with
 * setMessage, and end with finished or failed.
 */
package pl.dranonia.xenoamp.sync

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.support.v4.app.NotificationCompat
import de.greenrobot.event.EventBus
import pl.dranonia.android.getNotificationService
import pl.dranonia.io.XenoFile
import pl.dranonia.threading.StoppableRunnable
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.event.EventKomunikatuSynchronizacji

abstract class XenoSynchronizer : StoppableRunnable {
    private var stan = SyncState.QUEUED
    val message = ""

    protected var isFullScan : Boolean = false

    val path : XenoFile
    val displayTag : String

    protected fun setMessage(msg: String) {
        val not = przygotujNotyfikację(msg, displayTag)
        // The fixed id 10 makes each message replace the previous notification; finished cancels
        // it.
        getNotificationService(XenoAmp.context).notify(10, not)

        EventBus.getDefault().post(EventKomunikatuSynchronizacji(msg, displayTag))
    }

    constructor(displayTag: String, path: XenoFile) : super() {
        this.displayTag = displayTag
        this.path = path
    }

    protected fun started() {
        stan = SyncState.RUNNING
        setMessage(XenoAmp.s(R.string.InfoSyncBegin))
    }

    protected fun failed(reason: String) {
        // Preferences are left untouched, so the start flag and resume point survive for the next
        // attempt.
        stan = SyncState.FAILED
        setMessage(reason)
    }

    protected fun finished() {
        setMessage(XenoAmp.s(R.string.InfoSyncEnd))
        stan = SyncState.FINISHED
        // commit writes synchronously; the flag is cleared and the resume point emptied so the
        // next run starts from the beginning.
        val editor = XenoAmp.commonPreferences.edit()
        editor.putBoolean(getSyncPrefName(""), false)
        editor.putString(getSyncPrefName("_resume"), "")
        editor.commit()

        getNotificationService(XenoAmp.context).cancel(10)
    }

    abstract fun canRun(): Boolean

    fun getStatus(): String {
        return stan.name
    }

    fun getResumeString(): String {
        return XenoAmp.commonPreferences.getString(getSyncPrefName("_resume"), "")
    }

    fun setResumeString(f: String) {
        val editor = XenoAmp.commonPreferences.edit()
        editor.putString(getSyncPrefName("_resume"), f)
        editor.commit()
    }

    open fun shouldStart(): Boolean {
        // Defaults to true, so a path with no stored flag is eligible to start.
        return XenoAmp.commonPreferences.getBoolean(getSyncPrefName(""), true) && !isRunning()
    }

    abstract fun exists(p:String): Boolean

    abstract fun services(p:String): Boolean

    fun forceStart(f : Boolean) {
        isFullScan = f

        val editor = XenoAmp.commonPreferences.edit()
        editor.putBoolean(getSyncPrefName(""), true)
        editor.commit()
    }

    fun disableStart() {
        val editor = XenoAmp.commonPreferences.edit()
        editor.putBoolean(getSyncPrefName(""), false)
        editor.commit()
    }

    protected fun getSyncPrefName(dopisek: String): String {
        // e.g. path "/music" yields "sync_/music" for the start flag and "sync_/music_resume" for
        // the resume point.
        return "sync_" + path.path + dopisek
    }

    enum class SyncState {
        QUEUED,
        RUNNING,
        FAILED,
        FINISHED
    }

    companion object {
        /**
         * Milliseconds compared against currentTimeMillis differences, so progress updates are at
         * least 10 seconds apart.
         */
        const val SYNC_UPDATE = 10000

        private fun przygotujNotyfikację(tytuł: String, opis: String) : Notification {
            // Tapping the notification opens NewMainActivity with an extra naming WPSFragment.
            val intent = Intent(XenoAmp.context, NewMainActivity::class.java)
            intent.setAction("pl.dranonia.xenoamp.brach")
            intent.putExtra("fragment", "pl.dranonia.xenoamp.fragment.WPSFragment")

            return NotificationCompat.Builder(XenoAmp.context, "media_playback_channel")
                    .setContentTitle(tytuł)
                    .setContentText(opis)
                    .setSmallIcon(R.mipmap.ic_stat_notification)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(XenoAmp.context, 0, intent, 0))
                    .build()
        }
    }
}
