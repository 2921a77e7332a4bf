/*
 * Shows the progress bar; ChangeDirPlaylistLoaded and ChangeDirFailed hide it again.
 */
package pl.dranonia.xenoamp.fragment

import android.view.View
import android.widget.ProgressBar

internal object ChangeDirShowProgress  : (ProgressBar) -> Unit{
    override fun invoke(viewById: ProgressBar) {
        viewById.visibility = View.VISIBLE
    }
}
