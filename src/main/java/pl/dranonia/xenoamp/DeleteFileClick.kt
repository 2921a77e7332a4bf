/*
 * Handles a side-menu click by offering to delete the file of XenoAmp.enginowa.current; if there
 * is no current entry, no dialog appears, but zamknijNawigację still runs.
 */
package pl.dranonia.xenoamp

import android.view.View
import pl.dranonia.xenoamp.fragment.DialogFragmentDeleteFile

class DeleteFileClick(private val owner:SideMenuSetup) : (View) -> Unit {
    override operator fun invoke(v:View){
        XenoAmp.enginowa.current?.let {

            // The dialog gets only the entry's path and is shown under its own TAG through the
            // activity's support fragment manager.
            DialogFragmentDeleteFile.newInstace(it.path).show(owner.activity.supportFragmentManager, DialogFragmentDeleteFile.TAG)
        }
        owner.activity.zamknijNawigację()
    }
}
