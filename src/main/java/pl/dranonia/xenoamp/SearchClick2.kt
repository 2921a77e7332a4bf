/*
 * Calls openSearchPage with an empty string and 2, then zamknijNawigację; otherwise identical to
 * SearchClick0.
 */
package pl.dranonia.xenoamp

import android.view.View

class SearchClick2(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        owner.activity.openSearchPage("",2)
        owner.activity.zamknijNawigację()
    }
}
