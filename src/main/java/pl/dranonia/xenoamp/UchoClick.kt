/*
 * Calls nadstawUcho on the owner's activity, then zamknijNawigację, with no arguments or checks.
 */
package pl.dranonia.xenoamp

import android.view.View

class UchoClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        owner.activity.nadstawUcho()
        owner.activity.zamknijNawigację()
    }
}
