/*
 * Scrolls the breadcrumbs bar fully to the right after a 100 ms delay, using a Handler bound to
 * the calling thread's looper.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Handler
import android.view.View
import android.widget.HorizontalScrollView

internal object ChangeDirAutoScroll : (HorizontalScrollView) -> Unit {
    override fun invoke(breadcrumbsScrollView: HorizontalScrollView) {
        Handler().postDelayed({ breadcrumbsScrollView.fullScroll(View.FOCUS_RIGHT) }, 100)
    }
}
