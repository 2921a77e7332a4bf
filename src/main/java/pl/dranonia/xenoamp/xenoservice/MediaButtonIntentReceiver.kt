/*
 * Turns media-button broadcasts into command actions that start XenoAmpService in the foreground.
 * Dedicated media keys map straight to a command. Headset-hook presses are counted in the
 * companion counter, and the handler picks the command after a one-second quiet period or at the
 * third press.
 */
package pl.dranonia.xenoamp.xenoservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.view.KeyEvent

import com.orhanobut.logger.Logger

import de.greenrobot.event.EventBus

import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.event.EventPodaniaOBip

class MediaButtonIntentReceiver : BroadcastReceiver() {

    companion object {

        /**
         * Headset-hook press count, shared across receiver instances because it lives in the
         * companion; sendIntent sets it back to 0.
         */
        private var zliczacz = 0
        private var HEADSET_KLIK_MSG = 1

        // Picks the command from the number of headset clicks once the click timeout expires
        private val handlerKlikówHeadsetu = object : Handler() {
            override fun handleMessage(msg: Message) {
                val what = msg.what

                var command = ""
                if (what == HEADSET_KLIK_MSG) {
                    Logger.d("Handler wielokliku - timeout")
                    // Posted on every timeout, before the count is looked at.
                    EventBus.getDefault().post(EventPodaniaOBip(true))
                    // One press gives togglepause, two give next, three give previous; any other
                    // count leaves the command blank and sends nothing.
                    if (zliczacz == 1) {
                        Logger.d("Handler wielokliku - play/pause")
                        command = "pl.dranonia.xenoamp.togglepause"
                    } else if (zliczacz == 2) {
                        Logger.d("Handler wielokliku - next")
                        command = "pl.dranonia.xenoamp.next"
                    } else if (zliczacz == 3) {
                        Logger.d("Handler wielokliku - prev")
                        command = "pl.dranonia.xenoamp.previous"
                    }
                }
                if (!command.isBlank())
                    sendIntent(XenoAmp.context, command)
            }
        }

        private fun sendIntent(context: Context, command: String) {
            // Cleared before the noHWButtons check, so the count is reset even when hardware
            // buttons are ignored.
            zliczacz = 0
            if (XenoAmp.noHWButtons) return
            Logger.d("XenoAmpService started by MBR2 ############################")
            val appContext = XenoAmp.context
            val serviceIntent = Intent(XenoAmp.context, XenoAmpService::class.java)
            serviceIntent.action = command

            // Foreground start is used because the broadcast can arrive while the app is in the
            // background.
            ContextCompat.startForegroundService(appContext, serviceIntent)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logger.d("Media button received:" + intent.action)

        if (Intent.ACTION_MEDIA_BUTTON == intent.action) {
            val hasEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            if (hasEvent != null) {

                Logger.d("Media button keycode:" + hasEvent.keyCode)
                var command = ""
                when (hasEvent.keyCode) {
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> command = "pl.dranonia.xenoamp.togglepause"
                    KeyEvent.KEYCODE_HEADSETHOOK -> {
                        if (hasEvent.action == KeyEvent.ACTION_DOWN) {
                            zliczacz++
                            Logger.d("Zliczacz:$zliczacz")
                            // Dropping the pending timeout restarts the window, so each press
                            // extends it.
                            handlerKlikówHeadsetu.removeMessages(HEADSET_KLIK_MSG)
                            // eventTime and sendEmptyMessageAtTime share the uptime clock. Presses
                            // at t and t+600 ms fire the handler at t+1600 with a count of 2,
                            // which gives next. A third press resolves at once.
                            if (zliczacz < 3)
                                handlerKlikówHeadsetu.sendEmptyMessageAtTime(HEADSET_KLIK_MSG, hasEvent.eventTime + 1000)
                            else
                                handlerKlikówHeadsetu.sendEmptyMessage(HEADSET_KLIK_MSG)
                        }
                    }
                    KeyEvent.KEYCODE_MEDIA_PLAY -> command = "pl.dranonia.xenoamp.play"
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> command = "pl.dranonia.xenoamp.pause"
                    KeyEvent.KEYCODE_MEDIA_STOP -> command = "pl.dranonia.xenoamp.stop"
                    KeyEvent.KEYCODE_MEDIA_NEXT -> command = "pl.dranonia.xenoamp.next"
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> command = "pl.dranonia.xenoamp.previous"
                    else -> {
                    }
                }

                // Headset-hook presses leave this blank, so they are never aborted here.
                if (!command.isBlank()) {
                    // Only the first key-down sends a command. Key-up events and repeats still
                    // abort the ordered broadcast below, so later receivers do not get the press.
                    if (hasEvent.action == KeyEvent.ACTION_DOWN) {
                        if (hasEvent.repeatCount == 0) {
                            sendIntent(context, command)
                        }}
                    if (isOrderedBroadcast) abortBroadcast()
                }
            }
        }
    }
}
