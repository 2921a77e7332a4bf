/*
 * Sets the held TransitionGenerator on whichever KenBurnsView it is invoked with.
 */
package pl.dranonia.xenoamp.fragment

import com.flaviofaria.kenburnsview.KenBurnsView
import com.flaviofaria.kenburnsview.TransitionGenerator

internal class TransitionGeneratorAction(private val generator: TransitionGenerator) : (KenBurnsView) -> Unit {
	override fun invoke(p1: KenBurnsView) {
		p1.setTransitionGenerator(generator)
	}
}
