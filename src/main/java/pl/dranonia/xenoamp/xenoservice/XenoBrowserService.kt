/*
 * Serves the app's file tree to MediaBrowser clients, starting from FSDIR_XENOROOT. onLoadChildren
 * lists a folder in the background, keeps only playable files and folders, and sends them back as
 * media items. onCreate starts XenoAmpService and binds to it. Once connected, the binding takes
 * that service's session token, and onDestroy unbinds.
 */
package pl.dranonia.xenoamp.xenoservice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.MediaDescriptionCompat
import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.threading.asyncCreator
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry

class XenoBrowserService : MediaBrowserServiceCompat() {

    /**
     * parentId is either the root id or the path of an earlier item.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        var mediaItems: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf<MediaBrowserCompat.MediaItem>()
        // The result is sent later, from the listing's callback
        result.detach()

        asyncCreator(XenoFile(parentId), PlaylistFiled.SortType.TITLE).success {
            // Entries that are neither playable nor a directory are dropped.
            var list: List<XenoEntry> = it.filter { it is Playable<*> || it.isDirectory }

            for (currentItem in list) {
                // fullInit runs before the description, lines and icon are read from the entry.
                currentItem.fullInit()
                var bm = Pokazywacz.getBitmapOrDefaultCover(XenoFile(Pokazywacz.getIconPath(currentItem.createXGQ().icon)))
                // Directories get FLAG_BROWSABLE, so a client browsing one sends its path back as
                // parentId.
                var itemsFlags = if (currentItem is Playable<*>) MediaBrowserCompat.MediaItem.FLAG_PLAYABLE else MediaBrowserCompat.MediaItem.FLAG_BROWSABLE

                var desc = MediaDescriptionCompat.Builder()
                        .setDescription(currentItem.description())
                        .setMediaId(currentItem.path)
                        .setTitle(currentItem.firstLine())
                        .setSubtitle(currentItem.secondLine())
                        .setIconBitmap(bm)
                        .build()

                mediaItems.add(MediaBrowserCompat.MediaItem(desc, itemsFlags))
            }
            // All items are sent in one reply after the loop; an empty folder sends an empty list.
            result.sendResult(mediaItems)

        }
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        // Every client gets the same root, whatever its package or hints.
        return BrowserRoot(FSXeno.FSDIR_XENOROOT, null)
    }

    // Clients are answered once the playback session's token is set
    private val połączenie = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The token is set only the first time the service connects, and the cast requires
            // XenoAmpService's binder to be a LocalBinder.
            if (sessionToken == null) sessionToken = ((binder as LocalBinder<*>).service as XenoAmpService).sessionToken
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onCreate() {
        super.onCreate()
        // The service is also started, not just bound, so it keeps running after unbindService
        // until it is stopped.
        ContextCompat.startForegroundService(this, Intent(this, XenoAmpService::class.java))
        bindService(Intent(this, XenoAmpService::class.java), połączenie, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        unbindService(połączenie)
        super.onDestroy()
    }
}
