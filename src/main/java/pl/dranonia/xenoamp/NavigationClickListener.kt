/*
 * Navigation icon taps call the activity's zamknijSzufladę, reached through the shared
 * ToolbarSetup.
 */
package pl.dranonia.xenoamp

import android.view.View

class NavigationClickListener(val setup: ToolbarSetup): View.OnClickListener
{
	override fun onClick(view: View?)
	{
		setup.activity.zamknijSzufladę()
	}
}
