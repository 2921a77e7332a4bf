/*
 * Side-menu click handler that opens FavEditFragment by class name with no arguments, then calls
 * zamknijNawigację.
 */
package pl.dranonia.xenoamp

import android.view.View

class FavEditClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        owner.activity.newChangeToFragment("pl.dranonia.xenoamp.fragment.FavEditFragment", null, true)
        owner.activity.zamknijNawigację()
    }
}
