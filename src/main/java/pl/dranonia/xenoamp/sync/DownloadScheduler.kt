/*
 * Queues remote media for download through the Android DownloadManager, using the sync list as a
 * persistent queue. addDownload() stores entries on that list and calls startPending(), which runs
 * execute() on a background task. execute() expands the list and keeps remote playable items, then
 * enqueues each one. Each enqueued download id is recorded with DownloadCompleteReceiver together
 * with its source path and destination file, and items that fail to enqueue go back on the list
 * for a later run.
 */
package pl.dranonia.xenoamp.sync

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.orhanobut.logger.Logger
import java.io.File
import nl.komponents.kovenant.task
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.structures.PlaylistaEnginowa
import pl.dranonia.xenoamp.xenoservice.DownloadCompleteReceiver

object DownloadScheduler {
    /**
     * The entries are saved to the sync list before scheduling, so they are kept even if the download
     * cannot start yet.
     */
    fun addDownload(vararg scie: String) {
        try {
            val list = PlaylistFactory.getSyncList()
            list.fillWithContent()
            scie.forEach { list.addIfNew(Entry(it)) }
            list.requestSave()
            startPending()
        } catch (e: Exception) {
            Logger.e(e, "[SYNCS] Problem z utworzeniem synclisty")
        }
    }

    fun startPending() {
        task {
            execute()
        }
    }

    internal fun execute() {
        // Without a download directory, or while internet use is blocked, nothing is taken off the
        // list, so the entries wait for a later call.
        if (XenoAmp.blockInternet || XenoUtility.isEmpty(XenoAmp.downloadDir)) return
        try {
            val list = PlaylistFactory.getSyncList()
            list.fillWithContent()
            val expanded = PlaylistaEnginowa.rozwiń(list)
            // The list is emptied and saved before anything is enqueued. Entries that fail to
            // schedule are logged and put back on the list.
            list.clear()
            list.save()
            val queue = PlaylistAnonymous();
            // Entries under "/" are skipped, and only Playable items are kept; addIfNew removes
            // duplicates produced by the expansion.
            expanded.filter { it is Playable<*> && !it.isIn("/") }.forEach { queue.addIfNew(it) }
            queue.forEach { try {  androidDownload(it as Playable<*>)  } catch (e:Exception) { Logger.d("[DLOAD] Problem scheduling ${it.path}"); list.addIfNew(it) } }
            list.requestSave()
        } catch (e: Exception) {
            Logger.d("[DLOAD] Event sync problem:", e)
        }
    }

    private fun androidDownload(srcEntry: Playable<*>) {
        // http entries are used directly as the source file, and any other entry is resolved
        // through its mediaPath.
        val src = if (srcEntry.isIn("http:/")) srcEntry as XenoFile else XenoFile(srcEntry.mediaPath)
        // For smb entries the extension comes from the entry itself, not from the resolved media
        // path.
        val ext = if (srcEntry.isIn("smb:")) srcEntry.extension else src.extension;
        // The name is derived from the entry path, so the same source always maps to the same file
        // name in the Music directory.
        val fname = "xenodl_" + XenoUtility.md5(srcEntry.path) + "." + ext;
        val request = DownloadManager.Request(Uri.parse(src.path));
        // The Wi-Fi-only preference limits the request to Wi-Fi; otherwise mobile data is also
        // allowed, and roaming is refused in both cases.
        if (XenoAmp.downloadOnlyOnWifitPref) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        } else {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI);
        }
        request.setAllowedOverRoaming(false);
        request.setTitle(srcEntry.name);
        request.setDescription(srcEntry.path);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, fname);
        request.setNotificationVisibility(0)
        request.setVisibleInDownloadsUi(true);
        val dm = XenoAmp.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = dm.enqueue(request);
        // This rebuilds the same destination path that was passed to the request, so the receiver
        // can match the finished download id to its file.
        val fn = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), fname);
        DownloadCompleteReceiver.dopiszRef(id, srcEntry.path, fn.path);
    }
}
