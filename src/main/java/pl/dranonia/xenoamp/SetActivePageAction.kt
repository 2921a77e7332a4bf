/*
 * Switches a ViewPager to the page index in the event's data. The data must be a Number, and toInt
 * truncates it, so 2.7 selects page 2.
 */
package pl.dranonia.xenoamp

import android.support.v4.view.ViewPager

import pl.dranonia.xenoamp.event.EventZmianyAktywnejListy

class SetActivePageAction(val e: EventZmianyAktywnejListy) : (ViewPager) -> Unit
{
	override fun invoke(viewPager: ViewPager)
	{
		val first = (e.data as Number).toInt()
		viewPager.currentItem = first
	}
}
