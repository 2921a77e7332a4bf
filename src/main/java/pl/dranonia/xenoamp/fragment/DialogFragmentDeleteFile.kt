/*
 * Asks for confirmation before deleting the file or directory whose path comes from the "path"
 * argument that newInstace stores. On Yes, a Kovenant background task does the deletion. A
 * directory is expanded into a Playlist and each of its items is deleted, while any other entry is
 * deleted directly. Both cases then flush the entry from PlaylistFactory and post
 * EventZmianyBazy(true) on the default EventBus.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import de.greenrobot.event.EventBus
import nl.komponents.kovenant.task
import pl.dranonia.android.bundleOf
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.event.EventZmianyBazy
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.structures.PlaylistFactory

class DialogFragmentDeleteFile : AppCompatDialogFragment() {
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
		
		// If the arguments or the "path" key are missing, the entry is built from an empty string.
		val sciezka = arguments?.getString("path")?:""
		val ent = Entry(sciezka)

		builder.setCancelable(false)
		builder.setTitle(R.string.dialogDeleteInfo)
		builder.setMessage(ent.firstLine())
		// The listener does nothing; the button press alone dismisses the dialog.
		builder.setNegativeButton(R.string.No, { dialog, which -> })
		builder.setPositiveButton(R.string.Yes, { dialog, which ->
			task {
				if(ent.isDirectory) {
					// The first exception from filling or deleting ends the loop and is dropped,
					// so the remaining items are left in place.
					Playlist(Entry(ent)).let { pl ->
						try {
							pl.fillWithContent()
							pl.forEach {
								it.delete()
							}
						}catch(e:Exception){ }
					}
				}else
					ent.delete()

				// This runs for both the directory branch and the single-entry branch, after the
				// deletion attempt.
				PlaylistFactory.flush(ent)
				EventBus.getDefault().post(EventZmianyBazy(true))
			}
		})

		return builder.create()
	}
	
	companion object {
		var TAG = "deleteFileDialog"
		fun newInstace(path:String): AppCompatDialogFragment {
			return DialogFragmentDeleteFile().apply {
				arguments = bundleOf("path" to path)
			}
		}
	}
}
