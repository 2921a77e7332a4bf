/*
 * Gives a long-press haptic pulse on the circle menu it is invoked with, as a reusable function
 * object.
 */
package pl.dranonia.xenoamp.fragment

import android.view.HapticFeedbackConstants
import pl.dranonia.xenoamp.xenowidget.XenoCircleMenu

internal object ContextMenuSelectAction : (XenoCircleMenu) -> Unit {
	override fun invoke(p1: XenoCircleMenu) {
		p1.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)  // zawibrować po kliknięciu
	}
}
