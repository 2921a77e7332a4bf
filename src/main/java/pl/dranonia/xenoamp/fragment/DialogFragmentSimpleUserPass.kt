/*
 * Asks for a user name, a password and, unless the base path starts with
 * FS8Tracks.FSDIR_8TRACKS_ROOT, a server path, and on Yes passes them to
 * AdapterKredenszjali.addOrUpdate with a XenoFile. The prompt string resource id and the base path
 * travel in the arguments set by newInstace. Typed text is kept across recreation by
 * onSaveInstanceState and put back in onCreateDialog. The three view fields are assigned in
 * onCreateDialog, which has to run before onSaveInstanceState reads them.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.text.SpannableStringBuilder
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import pl.dranonia.android.bundleOf
import pl.dranonia.io.FS8Tracks
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali

class DialogFragmentSimpleUserPass : AppCompatDialogFragment() {
    lateinit var userView: EditText
    lateinit var passView: EditText
    lateinit var pathView: EditText

    companion object {

        var TAG = "userPassDialog"

        fun newInstace(prompt: Int, path: String): DialogFragmentSimpleUserPass {
            val f = DialogFragmentSimpleUserPass()
            f.arguments = bundleOf("prompt" to prompt, "path" to path)
            return f
        }
    }

    /**
     * Saves the typed text under "user", "pass" and "path" so onCreateDialog can refill the
     * fields. The "path" saved here is the edited text, kept apart from the "path" argument.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("user", this.userView.text.toString())
        outState.putString("pass", this.passView.text.toString())
        outState.putString("path", this.pathView.text.toString())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val pytanie = arguments!!.getInt("prompt")
        val path = arguments!!.getString("path")

        val userAc = savedInstanceState?.getString("user")
        val passAc = savedInstanceState?.getString("pass")
        val pathAc = savedInstanceState?.getString("path")

        val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
        val inflater = LayoutInflater.from(ContextThemeWrapper(activity, R.style.AppCompatAlertDialogStyle))
        val layout = inflater.inflate(R.layout.userpass_dialog, null)

        this.userView = layout.findViewById(R.id.user) as EditText
        this.passView = layout.findViewById(R.id.password) as EditText
        this.pathView = layout.findViewById(R.id.server) as EditText

        // The field is only hidden, not cleared, so restored text in it still becomes part of the
        // built path.
        if (path.startsWith(FS8Tracks.FSDIR_8TRACKS_ROOT)) {
            this.pathView.visibility = View.GONE
        }

        if (pathAc != null) this.pathView.setText(SpannableStringBuilder(pathAc))
        if (userAc != null) this.userView.setText(userAc)
        if (passAc != null) this.passView.setText(passAc)

        builder.setView(layout)

        builder.setCancelable(false)
        builder.setMessage(pytanie)
        builder.setNegativeButton(R.string.No) { dialog, which -> }
        builder.setPositiveButton(R.string.Yes) { dialog, which ->
            var server = pathView.text.toString().toLowerCase()
            if (!server.startsWith(path)) server = path + server
            if (!server.endsWith("/")) server += "/"

            AdapterKredenszjali.Companion.addOrUpdate(XenoFile(server),
                    userView.text.toString(),
                    passView.text.toString(),
                    false)
        }

        val dialog = builder.create()
        return dialog
    }

}
