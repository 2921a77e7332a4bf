/*
 * Side-menu click handler that opens QueryFragment by class name with no arguments, then calls
 * zamknijNawigację.
 */
package pl.dranonia.xenoamp

import android.view.View

class QueryClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        owner.activity.newChangeToFragment("pl.dranonia.xenoamp.fragment.QueryFragment", null, true)
        owner.activity.zamknijNawigację()
    }
}
