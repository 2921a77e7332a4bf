/*
 * Starts the share intent that XenoUtility.createShareIntent builds from the current entry; when
 * there is no current entry, only zamknijNawigację runs.
 */
package pl.dranonia.xenoamp

import android.view.View
import pl.dranonia.xenoamp.helper.XenoUtility

class ShareClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        XenoAmp.enginowa.current?.let {
            owner.activity.startActivity(XenoUtility.createShareIntent(it))
        }
        owner.activity.zamknijNawigację()
    }
}
