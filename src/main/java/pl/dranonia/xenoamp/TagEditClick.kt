/*
 * Puts the current entry into PlaylistFactory.tagList as its only item, requests a save, and opens
 * TagEditFragment in single mode; with no current entry, only zamknijNawigację runs.
 */
package pl.dranonia.xenoamp

import android.view.View
import pl.dranonia.android.bundleOf
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.structures.XenoEntry

class TagEditClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        XenoAmp.enginowa.current?.let { current->
            PlaylistFactory.tagList.run{
                // Clearing first leaves exactly one entry in the list, which matches "multi" being
                // false below.
                clear()
                // The unchecked cast throws ClassCastException if the current entry is not a
                // XenoEntry.
                add(current as XenoEntry)
                requestSave()
                // Inside run, location resolves on tagList, so "path" is the list's location
                // rather than the track's path.
                owner.activity.newChangeToFragment("pl.dranonia.xenoamp.fragment.TagEditFragment",bundleOf("multi" to false,"path" to location.path),true)
            }
        }
        owner.activity.zamknijNawigację()
    }
}
