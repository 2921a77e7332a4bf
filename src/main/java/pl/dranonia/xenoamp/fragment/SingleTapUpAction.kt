/*
 * Turns a single tap into playPause or ratuj on the listener's fragment, chosen by the tap's
 * height and XenoAmp.ratingBehaviour.
 */
package pl.dranonia.xenoamp.fragment

import android.view.MotionEvent
import android.view.View
import de.greenrobot.event.EventBus
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala

internal class SingleTapUpAction(private val listener: WPSFragment.WPSGestureListener, private val event: MotionEvent) : (View) -> Unit {
	override fun invoke(p1: View) {
		// sprawdzenie, gdzie przyszedł gest
		val irakskie = p1.height.toFloat() * 0.20f  // irakskie = 20% wysokości widoku
		// The band is 20% of the height and centered, so a 1000 px view gives y 400 to 600.
		val prawo = (p1.height.toFloat() - irakskie) / 2.0f
		val rating = XenoAmp.ratingBehaviour
		//režim ratovanja!!!!!!
		if (event.y >= prawo && event.y <= prawo + irakskie) {
			// Inside the band, modes 0 and 2 call playPause and mode 1 calls ratuj; other values
			// do nothing.
			if (rating == 0)
			{
				listener.fragment!!.playPause()
			} else if (rating == 1) {
				listener.fragment!!.ratuj()
				if (XenoAmp.tutorialOn()) {
					EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.RATED))
				}
			} else if (rating == 2) {
				listener.fragment!!.playPause()
			}
		}
		else {
			// Outside the band, mode 0 calls ratuj and modes 1 and 2 call playPause.
			if (rating == 0) {
				listener.fragment!!.ratuj()
				if (XenoAmp.tutorialOn()) {
					EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.RATED))
				}
			} else if (rating == 1) {
				listener.fragment!!.playPause()
			} else if (rating == 2) {
				listener.fragment!!.playPause()
			}
		}
	}
}
