/*
 * Prepares the playlist toolbar: inflates its menu, sets the navigation icon, colorizes the
 * toolbar with the theme's primary text color, and attaches click listeners that receive this
 * object to reach the activity.
 */
package pl.dranonia.xenoamp

import android.support.v7.widget.Toolbar

import pl.dranonia.xenoamp.helper.XenoUtility

class ToolbarSetup(val activity: NewMainActivity) : (Toolbar) -> Unit
{
	override fun invoke(toolbar: Toolbar)
	{
		toolbar.inflateMenu(R.menu.tb_playlist)
		toolbar.setNavigationIcon(R.mipmap.ic_keyboard_arrow_down_white_48dp)
		XenoUtility.colorizeToolbar(toolbar, XenoUtility.getColorFromResources(activity, R.attr.textColorPrimary))
		toolbar.setNavigationOnClickListener(NavigationClickListener(this))
		toolbar.setOnMenuItemClickListener(MenuItemClickListener(this))
	}
}
