/*
 * Opens WPSFragment; it is the only fragment-opening handler here that passes false as
 * newChangeToFragment's third argument.
 */
package pl.dranonia.xenoamp

import android.view.View

class WpsClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        owner.activity.newChangeToFragment("pl.dranonia.xenoamp.fragment.WPSFragment", null, false)
        owner.activity.zamknijNawigację()
    }
}
