/*
 * Calls openSearchPage with an empty string and 3, then zamknijNawigację; otherwise identical to
 * SearchClick0.
 */
package pl.dranonia.xenoamp

import android.view.View

class SearchClick3(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        owner.activity.openSearchPage("",3)
        owner.activity.zamknijNawigację()
    }
}
