/*
 * Side-menu click handler that asks the owner's activity to show BrowserFragment by class name,
 * then calls zamknijNawigację.
 */
package pl.dranonia.xenoamp

import android.view.View

class BrowserClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        owner.activity.newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment", null, true)
        owner.activity.zamknijNawigację()
    }
}
