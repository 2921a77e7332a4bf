/*
 * Applies a successfully loaded playlist to BrowserFragment. It swaps a new track adapter into the
 * file list, hides the progress bar and refresh spinner, and re-posts the handlerDialogu dialog
 * hide. It then stores the playlist and restores the scroll position for location.
 */
package pl.dranonia.xenoamp.fragment

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import pl.dranonia.android.withView
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.adapter.AdapterTrakowDlaPozostalych
import pl.dranonia.xenoamp.structures.PlaylistFiled

internal class ChangeDirPlaylistLoaded(private val fragment: BrowserFragment,
                                       private val location: XenoFile) : (PlaylistFiled) -> Unit {
    override fun invoke(nowa: PlaylistFiled) {
        fragment.withView<RecyclerView>(R.id.fileBrowserListView) {
            // The cast throws if the host activity is not a XenoPokazywaczActivity.
            val activity = fragment.activity as XenoPokazywaczActivity
            swapAdapter(AdapterTrakowDlaPozostalych(activity, this, nowa),
                    false)
        }
        fragment.withView<ProgressBar>(R.id.progress) {
            visibility = View.GONE
        }
        fragment.withView<SwipeRefreshLayout>(R.id.swipeContainer) {
            isRefreshing = false
        }
        fragment.handlerDialogu.removeCallbacksAndMessages(null)
        fragment.handlerDialogu.post {
            fragment.schowajDialogCzytania()
        }
        // With lista set here, the refresh listener in BrowserRefreshSetup acts on this playlist's
        // location.
        fragment.lista = nowa
        fragment.odzyskPozycjiListy(location.path)
    }
}
