/*
 * Side-menu click handler that opens EqualizerFragment by class name with no arguments, then calls
 * zamknijNawigację on the owner's activity.
 */
package pl.dranonia.xenoamp

import android.view.View

class EqualizerClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        owner.activity.newChangeToFragment("pl.dranonia.xenoamp.fragment.EqualizerFragment", null, true)
        owner.activity.zamknijNawigację()
    }
}
