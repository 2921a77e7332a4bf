/*
 * Callback that passes the progress and size given at construction to the selector widget's
 * setProgress.
 */
package pl.dranonia.xenoamp.fragment

import pl.dranonia.xenoamp.xenowidget.XenoSelektorWidget

internal class ProgressUpdate(private val plProg: Int, private val plSize: Int) : (XenoSelektorWidget) -> Unit {
    override fun invoke(widget: XenoSelektorWidget) = widget.setProgress(plProg, plSize)
}
