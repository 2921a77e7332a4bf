/*
 * Handles a failed directory change in BrowserFragment. It clears pending handlerDialogu work,
 * hides the progress bar and stops the refresh spinner, then reports the error according to its
 * type. Credential errors also post an EventProsbyHasla for the path that failed.
 */
package pl.dranonia.xenoamp.fragment

import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ProgressBar
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import jcifs.smb.SmbException
import pl.dranonia.android.withView
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.event.EventProsbyHasla
import pl.dranonia.xenoamp.exception.CredentialsException
import pl.dranonia.xenoamp.helper.UczlowieczaczBledowSamby

internal class ChangeDirFailed(private val fragment: BrowserFragment) : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        Logger.d("Probm z katalogiem", e)
        // Removes all queued callbacks and messages, so the hide posted below is the only task
        // left pending.
        fragment.handlerDialogu.removeCallbacksAndMessages(null)
        fragment.handlerDialogu.post {
            fragment.schowajDialogCzytania()
        }
        fragment.withView<ProgressBar>(R.id.progress) {
            visibility = View.GONE
        }
        fragment.withView<SwipeRefreshLayout>(R.id.swipeContainer) {
            isRefreshing = false
        }
        // The branches are tried in order and the first matching type wins; the Throwable branch
        // covers every other Exception.
        when (e) {
            is CredentialsException -> {
                EventBus.getDefault().post(EventProsbyHasla(e.path))
                // Snackbars are shown only while the fragment still has a view.
                fragment.view?.let {
                    Snackbar.make(it, R.string.errorAccessDenied, Snackbar.LENGTH_LONG).show()
                }
            }
            is SmbException -> {
                fragment.view?.let {
                    val errorStr = UczlowieczaczBledowSamby.dekoduj(e)
                    Snackbar.make(it, errorStr, Snackbar.LENGTH_LONG).show()
                }
                Logger.e(e, "Smb exception:")
            }
            is Throwable -> fragment.view?.let {
                Snackbar.make(it, R.string.errorOpenDir, Snackbar.LENGTH_LONG).show()
            }
        }
    }
}
