/*
 * Runnable that shows the held tutorial overlay when run.
 */
package pl.dranonia.xenoamp.fragment

import pl.dranonia.xenoamp.xenowidget.XenoTutorialOverlay

internal class TutorialShowRunnable(private val overlay: XenoTutorialOverlay) : Runnable {
	override fun run() {
		overlay.show()
	}
}
