/*
 * Configures the browser toolbar with back navigation, title, menu and colours, then the click
 * listener. The menu is inflated before refreshMenu receives it, and the listener gets this setup
 * object so it can reach the fragment.
 */
package pl.dranonia.xenoamp.fragment

import android.support.v7.widget.Toolbar
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.helper.XenoUtility

internal class BrowserToolbarSetup(val fragment: BrowserFragment) : (Toolbar) -> Unit
{
    override fun invoke(toolbar: Toolbar)
    {
        toolbar.setNavigationIcon(R.mipmap.ic_action_back)
        toolbar.setTitle(R.string.mainMenuFiles)
        toolbar.setNavigationOnClickListener(BackClickListener(fragment))
        toolbar.inflateMenu(R.menu.ab_browser)

        XenoUtility.colorizeToolbar(toolbar, XenoUtility.getColorFromResources(fragment.activity, R.attr.textColorPrimary))
        toolbar.setOnMenuItemClickListener(BrowserMenuItemClickListener(this, toolbar))
        fragment.refreshMenu(toolbar.menu)
    }
}
