/*
 * Switches a KenBurnsView to FIT_CENTER scaling when invoked as a function on that view.
 */
package pl.dranonia.xenoamp.fragment

import android.widget.ImageView
import com.flaviofaria.kenburnsview.KenBurnsView

internal object FitCenterAction : (KenBurnsView) -> Unit {
	override fun invoke(p1: KenBurnsView) {
		p1.scaleType = ImageView.ScaleType.FIT_CENTER
	}
}
