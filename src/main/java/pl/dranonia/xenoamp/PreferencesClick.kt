/*
 * Starts the Preferences11 activity through an explicit Intent rather than swapping a fragment,
 * then calls zamknijNawigację.
 */
package pl.dranonia.xenoamp

import android.content.Intent
import android.view.View

class PreferencesClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        owner.activity.startActivity(Intent(owner.activity, Preferences11::class.java))
        owner.activity.zamknijNawigację()
    }
}
