/*
 * A dialog that collects an SMB share path, a user name and a password. The fields are prefilled
 * from the path argument or from saved state. On OK the path is normalised, stored with its
 * credentials through AdapterKredenszjali.addOrUpdate and added to the favourites list. The list
 * is then asked to save, and an EventZmianyKatalogu with the new entry is posted. The three
 * EditText fields are lateinit and are set in onCreateDialog, which must run before
 * onSaveInstanceState can read them.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.EditText

import de.greenrobot.event.EventBus

import pl.dranonia.android.bundleOf
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.event.EventZmianyKatalogu
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistFactory

class DialogFragmentAddShare: AppCompatDialogFragment() {

    lateinit var sharePathView: EditText
    lateinit var userView: EditText
    lateinit var passView: EditText

    /**
     * Saves the typed text, password included, so the entries survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.run {
            putString("path", sharePathView.text.toString())
            putString("user", userView.text.toString())
            putString("pass", passView.text.toString())
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // A saved path takes precedence over the argument, and with neither present an empty path
        // is used.
        val sharePath: String = savedInstanceState?.getString("path") ?: arguments?.getString("path") ?: ""
        val file = XenoFile(sharePath)
        val user = savedInstanceState?.getString("user")
        val pass = savedInstanceState?.getString("pass")

        val contextThemeWrapper = ContextThemeWrapper(activity, R.style.AppCompatAlertDialogStyle)
        val v = LayoutInflater.from(contextThemeWrapper).inflate(R.layout.share_dialog, null)
        sharePathView = v.findViewById(R.id.shareName) as EditText
        userView = v.findViewById(R.id.user) as EditText
        passView = v.findViewById(R.id.password) as EditText

        // The path box is filled from the XenoFile only when isNull is false. User and password
        // come only from saved state, never from arguments.
        if (!file.isNull()) {
            sharePathView.setText(file.path)
        }
        if (user!=null) {
            userView.setText(user)
        }
        if (pass!=null) {
            passView.setText(pass)
        }


        val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
        builder.setView(v)
        // Back presses and outside taps do not close the dialog; only the two buttons do.
        builder.setCancelable(false)
        builder.setMessage(R.string.dialogAddShare)
        builder.setNegativeButton(R.string.Cancel, null)
        builder.setPositiveButton(R.string.OK) { _,_ ->
            var path = sharePathView.text.toString()
            val user = userView.text.toString()
            val pass = passView.text.toString()
            if(!path.startsWith("smb://"))
                if (!path.contains("/"))
                    path = "smb://$path"
                else
                    path = "smb://$path"

            if(!path.endsWith("/"))
                path="$path/"
            val newEntry = Entry(path)
            // The credentials are stored for the same Entry that goes into the favourites list and
            // the event.
            AdapterKredenszjali.addOrUpdate(newEntry as XenoFile, user, pass, false)
            val favList = PlaylistFactory.getFavList()
            favList.addIfNew(newEntry)
            favList.requestSave()
            EventBus.getDefault().post(EventZmianyKatalogu(newEntry as XenoFile))
        }

        return builder.create()
    }

    companion object {

        var TAG = "AddShareDialog"

        /**
         * Only the path of the given XenoFile is kept, under "path", as the fallback
         * onCreateDialog uses when there is no saved state.
         */
        fun newInstace(pa: XenoFile): DialogFragmentAddShare {
            val fragment = DialogFragmentAddShare()
            val arguments = bundleOf("path" to pa.path)
            fragment.arguments=arguments
            return fragment
        }
    }
}
