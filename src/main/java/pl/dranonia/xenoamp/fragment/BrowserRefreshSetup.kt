/*
 * Installs a swipe-to-refresh listener for BrowserFragment that refreshes the current listing and
 * then reloads it through changeDir.
 */
package pl.dranonia.xenoamp.fragment

import android.support.v4.widget.SwipeRefreshLayout
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.sync.BIOSSynchronizer
import pl.dranonia.xenoamp.xenoservice.XenoSyncService

internal class BrowserRefreshSetup(private val fragment: BrowserFragment) : (SwipeRefreshLayout) -> Unit {

    override fun invoke(swipeRefreshLayout: SwipeRefreshLayout) {
        swipeRefreshLayout.setOnRefreshListener {
            // For the nodes list root, this starts a by-tag sync scan of BIOSSynchronizer.PATH;
            // for any other listing, the cached playlist at its location is flushed.
            if (fragment.lista == PlaylistFactory.getNodesList()) {
                XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_BYTAG,
                        BIOSSynchronizer.PATH, false)
            } else {
                PlaylistFactory.flush(fragment.lista.location)
            }
            fragment.changeDir(fragment.lista.location)
        }
    }
}
