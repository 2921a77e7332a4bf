/*
 * Explains why a runtime permission is needed before asking for it. The title, message, permission
 * name and request code are read from the fragment arguments. Pressing OK passes the permission
 * and code to ActivityCompat.requestPermissions, so the host activity receives the outcome with
 * that code.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.helper.XenoUtility

class DialogFragmentPermissionInfo : AppCompatDialogFragment() {
	private lateinit var tytuł: String
	private var kod = 0
	private lateinit var message: String
	private lateinit var permission: String

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
		
		try {
			// Missing string keys become empty strings. Missing "code" gives 0, both through
			// getInt's default and through the elvis fallback.
			tytuł = arguments?.getString("title")?:""
			message = arguments?.getString("message")?:""
			permission = arguments?.getString("permission")?:""
			kod = arguments?.getInt("code")?:0
		} catch(e:Exception) { }

		// An empty title leaves the dialog without a title bar text instead of showing a blank
		// one.
		if(!XenoUtility.isEmpty(tytuł))
			builder.setTitle(tytuł)
		builder.setCancelable(false)
		// DialogFragment applies its own cancelable flag to the dialog, so this flag is what
		// blocks back and outside-tap dismissal and makes OK the only exit.
		isCancelable = false
		builder.setMessage(message)
		builder.setPositiveButton(R.string.OK, { dialog, which ->
			ActivityCompat.requestPermissions(activity!!, arrayOf(permission), kod)
		})

		return builder.create()
	}
	
	companion object {
		var TAG = "permissionsDialog"
		fun newInstace(): DialogFragmentPermissionInfo {
			return DialogFragmentPermissionInfo()
		}
	}
}
