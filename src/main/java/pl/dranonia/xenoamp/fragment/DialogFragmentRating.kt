/*
 * Asks the user to rate the app. All three buttons share one listener that switches on the button
 * id. "Never" disables the RateMyApp prompt, and "Later" resets its first-launch timestamp. "Yes"
 * opens the store page for this package and then disables the prompt. The fragment is not
 * cancelable, so one of these three choices is always taken.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.text.Html
import com.mariosangiorgio.ratemyapp.RateMyApp
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp

class DialogFragmentRating : AppCompatDialogFragment() {
	
	/**
	 * which holds the AlertDialog button constant, so each branch matches exactly one of the
	 * buttons set in onCreateDialog.
	 */
	internal var listener:DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, which ->
		when(which) {
			AlertDialog.BUTTON_NEGATIVE -> RateMyApp.disableAlert()
			AlertDialog.BUTTON_NEUTRAL -> RateMyApp.resetFirstLaunchTimestamp()
			
			AlertDialog.BUTTON_POSITIVE -> {
				with(activity) {
					// The safe call skips the store launch when the fragment has no activity, but
					// disableAlert still runs.
					this?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity!!.packageName)))
				}
				RateMyApp.disableAlert()
			}
		}
	}
	
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
		builder.setTitle(R.string.rateTitle)
		// Html.fromHtml resolves the entities around the review text, and toString then drops the
		// italic span, so the dialog receives plain text followed by a blank line and the opinion
		// prompt.
		builder.setMessage(Html.fromHtml("<i>&#8220"+XenoAmp.s(R.string.rateBadReview)+"&#8221</i>").toString()+"\n\n"+context?.getString(R.string.rateYourOpinion))
		builder.setPositiveButton(R.string.rateYes, listener)
		builder.setNeutralButton(R.string.rateLater, listener)
		builder.setNegativeButton(R.string.rateNever, listener)
		isCancelable = false

		return builder.create()
	}
	
	companion object {
		var TAG = "rateDialog"
		fun newInstace(): DialogFragmentRating {
			return DialogFragmentRating()
		}
	}
}
