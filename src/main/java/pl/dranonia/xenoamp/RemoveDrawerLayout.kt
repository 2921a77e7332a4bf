/*
 * Removes the view with id drawer_layout, found by findViewById, from the given group.
 */
package pl.dranonia.xenoamp

import android.view.ViewGroup

object RemoveDrawerLayout : (ViewGroup) -> Unit
{
	override fun invoke(list: ViewGroup)
	{
		list.removeView(list.findViewById(R.id.drawer_layout))
	}
}
