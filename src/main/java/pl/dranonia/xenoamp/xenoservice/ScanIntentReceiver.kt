package pl.dranonia.xenoamp.xenoservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import com.orhanobut.logger.Logger

import de.greenrobot.event.EventBus

import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.event.EventZmianyLacznosci

class ScanIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_MEDIA_SCANNER_FINISHED) {
            // A finished media scan starts a sync with an empty path.
            XenoSyncService.startSyncServiceWithActionPath(Intent.ACTION_MEDIA_SCANNER_FINISHED, "", false)
        } else if (intent.action == Intent.ACTION_MEDIA_REMOVED || intent.action == Intent.ACTION_MEDIA_UNMOUNTED) {
            // nothing to do when media is removed or unmounted
        } else if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            // Any failure while reading the connection or starting the services that need it is
            // only logged, and the change event is then not posted.
            try {
                XenoAmp.startStopNetworkDependantServices(context)
                EventBus.getDefault().post(EventZmianyLacznosci(true))
            } catch (e: Exception) {
                Logger.d("Problem discovering network state", e)
            }

        }
    }
}
