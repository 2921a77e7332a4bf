package pl.dranonia.xenoamp.xenoservice

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.orhanobut.logger.Logger

import java.io.File

import pl.dranonia.xenoamp.XenoAmp

/**
 * Finishes the downloads DownloadScheduler queues: DownloadManager saves them in the public Music
 * folder, and a successful one is moved from there into XenoAmp.downloadDir.
 */
class DownloadCompleteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // Refs are kept in preferences, as the app may have been closed while downloading.
        val refy = context.getSharedPreferences(REFY, Context.MODE_PRIVATE)
        val ref = refy.getString(id.toString(), null) ?: return
        refy.edit().remove(id.toString()).apply()
        val (źródło, cel) = ref.split('\n', limit = 2)

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var udany = false
        dm.query(DownloadManager.Query().setFilterById(id))?.use {
            udany = it.moveToFirst() && it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
        }
        if (!udany) {
            Logger.d("[DLOAD] Nieudane pobranie $źródło")
            return
        }

        val plik = File(cel)
        val docelowy = File(XenoAmp.downloadDir, plik.name)
        if (plik.absoluteFile == docelowy.absoluteFile) return
        try {
            // renameTo fails across storages (e.g. to an SD card), so the file is copied then.
            if (!plik.renameTo(docelowy)) {
                plik.copyTo(docelowy, true)
                plik.delete()
            }
            Logger.d("[DLOAD] Pobrane $źródło -> ${docelowy.path}")
        } catch (e: Exception) {
            Logger.e(e, "[DLOAD] Problem z przeniesieniem $cel")
        }
    }

    companion object {
        private const val REFY = "downloadRefs"

        /** Records download id with its source path and the file DownloadManager writes. */
        fun dopiszRef(id: Long, źródło: String, cel: String) {
            XenoAmp.context.getSharedPreferences(REFY, Context.MODE_PRIVATE).edit().putString(id.toString(), źródło + "\n" + cel).apply()
        }
    }
}
