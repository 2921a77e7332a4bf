/*
 * Opens BrowserFragment on a directory built from the current entry's artist; without a current
 * entry or artist nothing opens, yet zamknijNawigację still runs.
 */
package pl.dranonia.xenoamp

import android.os.Bundle
import android.view.View
import pl.dranonia.io.FSXeno

class PlaySimilarClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        XenoAmp.enginowa.current?.artist?.let {
            val b=Bundle()
            // For example, artist Queen gives FSXeno.dirDjSimilar followed by "?Queen".
            b.putString("dir",FSXeno.dirDjSimilar+"?"+it)
            owner.activity.newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment", b, true)
        }
        owner.activity.zamknijNawigację()
    }


}
