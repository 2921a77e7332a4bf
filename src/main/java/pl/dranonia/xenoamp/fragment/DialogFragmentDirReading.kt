/*
 * Shows the "message" argument while a directory is read and lets the user stop it. Cancelling
 * with back or an outside tap, or pressing Cancel, posts EventPrzerwania(true) on the default
 * EventBus. Any subscriber to that event handles the actual interruption.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import de.greenrobot.event.EventBus
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.event.EventPrzerwania

class DialogFragmentDirReading : AppCompatDialogFragment() {
	private var tekst:String? = null
	
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
		
		// The value is null when no "message" argument was set, and newInstace does not set one.
		tekst = arguments?.getString("message")
		
		builder.setCancelable(true)
		builder.setOnCancelListener {
            EventBus.getDefault().post(EventPrzerwania(true))
		}
		builder.setMessage(tekst)
		// A button press dismisses rather than cancels the dialog, so onCancel is not called and
		// the event has to be posted here as well.
		builder.setNegativeButton(R.string.Cancel, { dialog, which ->
            EventBus.getDefault().post(EventPrzerwania(true))
        })

		return builder.create()
	}
	
	/**
	 * This handles back presses and outside taps, which DialogFragment reports as a cancel.
	 */
	override fun onCancel(dialog: DialogInterface) {
		super.onCancel(dialog)
		EventBus.getDefault().post(EventPrzerwania(true))
	}
	
	companion object {
		var TAG = "dirReadDialog"
		fun newInstace(): DialogFragmentDirReading {
			return DialogFragmentDirReading()
		}
	}
}
