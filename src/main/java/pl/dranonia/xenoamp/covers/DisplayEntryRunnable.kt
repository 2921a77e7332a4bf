/*
 * Fills an entry's image and text views when run, fetching each view from its lambda at that
 * moment. A view that comes back null is skipped.
 */
package pl.dranonia.xenoamp.covers

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pl.dranonia.xenoamp.structures.XenoEntry

class DisplayEntryRunnable(private val ivView: () -> Any?, private val line1View: () -> Any?, val entry: XenoEntry, private val line2View: () -> Any?, private val line3View: () -> Any?, private val descriptionView: () -> Any?) : Runnable {
    override fun run() {
        // The image is only cleared here, never set. A non-null result of another type makes the
        // cast throw.
        val ivView = ivView.invoke() as ImageView?
        ivView?.setImageBitmap(null)
        (line1View.invoke() as TextView?)?.text = entry.firstLine()
        (line2View.invoke() as TextView?)?.text = entry.secondLine()
        (line3View.invoke() as TextView?)?.text = entry.thirdLine()
        // A description that is empty or only whitespace hides its view with GONE, so it takes no
        // layout space.
        if (entry.description().isNotBlank())
            (descriptionView.invoke() as TextView?)?.apply { text = entry.description(); visibility = View.VISIBLE }
        else {
            (descriptionView.invoke() as TextView?)?.visibility = View.GONE
        }
    }
}
