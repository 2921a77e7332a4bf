/*
 * Binds to the playback service for as long as the activity is started, and listens on EventBus
 * for its PlaybackStateCompat posts, which set the widget's play/pause state. Each widget button
 * calls the service through serwis. serwis is null while the activity is unbound, so presses then
 * do nothing.
 */
package pl.dranonia.xenoamp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import de.greenrobot.event.EventBus
import pl.dranonia.xenoamp.xenoservice.LocalBinder
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import pl.dranonia.xenoamp.xenowidget.UnlockWidget

/**
 * Lock-screen control (lockScrPrefs "1"): shown over the lock screen when the screen turns off
 * while the app plays; its UnlockWidget drives the playback service and unlock closes it.
 */
class XenoLockActivity : AppCompatActivity(), ServiceConnection, UnlockWidget.UnlockListener {

    internal var serwis: XenoAmpService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        setContentView(R.layout.activity_lock)
        findViewById<UnlockWidget>(R.id.unlockWidget).setActionListener(this)
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE starts the service if it is not running. serwis is filled later,
        // asynchronously, in onServiceConnected.
        bindService(Intent(this, XenoAmpService::class.java), this, Context.BIND_AUTO_CREATE)
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        // Paired with onStart, so neither the binding nor the EventBus registration outlives the
        // visible activity.
        unbindService(this)
        EventBus.getDefault().unregister(this)
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        serwis = (service as LocalBinder<*>).service as XenoAmpService
        // Shows the current state at once, since the next posted state may only come with the next
        // change.
        serwis?.playbackState?.let { onEventMainThread(it) }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        serwis = null
    }

    // The play/pause button shows the player's state
    fun onEventMainThread(e: PlaybackStateCompat) = findViewById<UnlockWidget>(R.id.unlockWidget).setState(e.state)

    override fun onUnlock() = finish()

    override fun onPrev() { serwis?.actionPrev() }

    override fun onNext() { serwis?.actionNext() }

    override fun onPlayPause() {
        // Chooses by the service's current state: any state but PLAYING (paused, stopped,
        // buffering) starts playback.
        if (serwis?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) serwis?.actionPause() else serwis?.actionPlay()
    }

    override fun onVolume(direction: Int) { serwis?.actionSetVolumeByTick(direction) }
}
