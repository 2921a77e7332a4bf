/*
 * Side-menu click handler that opens SheetFragment by class name with no arguments, then calls
 * zamknijNawigację.
 */
package pl.dranonia.xenoamp

import android.view.View

class SheetClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        owner.activity.newChangeToFragment("pl.dranonia.xenoamp.fragment.SheetFragment", null, true)
        owner.activity.zamknijNawigację()
    }
}
