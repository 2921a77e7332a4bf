/*
 * Calls openSearchPage with an empty string and 0, then zamknijNawigację; SearchClick1 to
 * SearchClick3 differ only in that number.
 */
package pl.dranonia.xenoamp

import android.view.View

class SearchClick0(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        owner.activity.openSearchPage("",0)
        owner.activity.zamknijNawigację()
    }
}
