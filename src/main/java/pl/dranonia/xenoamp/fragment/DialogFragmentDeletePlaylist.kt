/*
 * Offers three choices for the playlist at the "path" argument: cancel, remove it from
 * PlaylistIndex only, or remove it from the index and delete it from disk. Index removal runs on
 * the UI thread inside the button handler. Disk deletion and the PlaylistFactory flush run in a
 * Kovenant background task. newInstace sets no arguments, so the caller must supply "path" or the
 * entry is built from an empty string.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistFactory
import nl.komponents.kovenant.task

class DialogFragmentDeletePlaylist : AppCompatDialogFragment() {
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
		
		val sciezka = arguments?.getString("path")?:""
		val ent = Entry(sciezka)

		builder.setCancelable(false)
		builder.setTitle(R.string.dialogDeleteInfo)
		builder.setMessage(R.string.dialogDeletePlaylistInfo)
		builder.setNeutralButton(R.string.Cancel, { dialog, which -> })
		builder.setNegativeButton(R.string.dialogDeletePlaylistIndex, { dialog, which ->
			try {
				// Only ArrayIndexOutOfBoundsException is swallowed here; any other exception from
				// the removal propagates.
				PlaylistIndex.remove(ent as XenoFile)
			}catch(e:ArrayIndexOutOfBoundsException){ }
		})
		builder.setPositiveButton(R.string.dialogDeletePlaylistDisk, { dialog, which ->
            try {
                // The index entry is removed synchronously, before the background task starts
                // touching the disk.
                PlaylistIndex.remove(ent as XenoFile)
            }catch(e:ArrayIndexOutOfBoundsException){ }
			// Unlike the file-delete dialog, this path posts no EventBus event after deleting.
			task {
				ent.delete()
				PlaylistFactory.flush(ent)
			}
		})

		return builder.create()
	}
	
	companion object {
		var TAG = "deletePlaylistDialog"
		fun newInstace(): AppCompatDialogFragment {
			return DialogFragmentDeletePlaylist()
		}
	}
}
