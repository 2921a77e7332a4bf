/*
 * Starts the intent that XenoUtility.createTellIntent builds from the current entry; when there is
 * no current entry, only zamknijNawigację runs.
 */
package pl.dranonia.xenoamp

import android.view.View
import pl.dranonia.xenoamp.helper.XenoUtility

class TellClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        XenoAmp.enginowa.current?.let {
            owner.activity.startActivity(XenoUtility.createTellIntent(it))
        }
        owner.activity.zamknijNawigację()
    }
}
