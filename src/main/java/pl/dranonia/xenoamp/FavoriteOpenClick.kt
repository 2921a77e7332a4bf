/*
 * Each instance is bound to one favorite entry, so the side menu can create one handler per
 * favorite.
 */
package pl.dranonia.xenoamp

import android.view.View
import pl.dranonia.android.bundleOf
import pl.dranonia.xenoamp.structures.XenoEntry
import java.util.ArrayList

class FavoriteOpenClick(private val favEntry:XenoEntry,private val owner:SideMenuSetup,private val lista:ArrayList<*>):(View) -> Unit{
    override operator fun invoke(v:View){
        // The "dir" argument is the favorite's path, so BrowserFragment receives that directory
        // instead of opening with no arguments.
        owner.activity.newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment", bundleOf("dir" to favEntry.path), true)
        owner.activity.zamknijNawigację()
    }
}
