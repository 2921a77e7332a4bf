/*
 * Shows a non-cancelable dialog with a single OK button, an optional title and a message, read
 * from the "title" and "message" argument strings; newInstace sets no arguments, so the caller has
 * to supply them.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment

import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.helper.XenoUtility

class DialogFragmentSimpleMessage : AppCompatDialogFragment() {

    private var message: String? = null
    private var tytuł: String? = null

    companion object {

        var TAG = "vanillaDialog"

        fun newInstace(): DialogFragmentSimpleMessage {
            val f = DialogFragmentSimpleMessage()

            return f
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Any failure here, including a missing arguments Bundle, is swallowed, which leaves the
        // title and message null so the dialog still opens, just without that text.
        try {
            this.tytuł = arguments!!.getString("title")
            this.message = arguments!!.getString("message")
        } catch (e: Exception) {
        }

        val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)

        if (!XenoUtility.isEmpty(this.tytuł)) {
            builder.setTitle(this.tytuł)
        }
        builder.setCancelable(false)
        builder.setMessage(this.message)
        builder.setPositiveButton(R.string.OK, null)

        val dialog = builder.create()
        return dialog
    }

}
