/*
 * Asks XenoAmp.enginowa to sort using the RND sort type, then calls zamknijNawigację without
 * opening any fragment or screen.
 */
package pl.dranonia.xenoamp

import android.view.View
import pl.dranonia.xenoamp.structures.PlaylistFiled

class SortRandomClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        XenoAmp.enginowa.sort(PlaylistFiled.SortType.RND)
        owner.activity.zamknijNawigację()
    }
}
