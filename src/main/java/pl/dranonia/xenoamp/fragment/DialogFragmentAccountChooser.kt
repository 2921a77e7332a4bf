/*
 * Shows a dialog listing the account names passed to newInstace. Tapping a name closes the dialog
 * and posts an EventWybraniaKontaGoogle carrying that name on the default EventBus. Any subscriber
 * registered there gets the choice.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import de.greenrobot.event.EventBus

import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.event.EventWybraniaKontaGoogle

class DialogFragmentAccountChooser : AppCompatDialogFragment(){
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            // Missing arguments or a missing "users" entry give an empty array, so the list shows
            // no rows.
            val gUsernameList = arguments?.getStringArray("users")?: arrayOf()
            val contextThemeWrapper = ContextThemeWrapper(activity, R.style.AppCompatAlertDialogStyle)
            val lv = ListView(contextThemeWrapper)
            // Each name fills text1 of the platform's simple one-line item layout.
            lv.adapter = ArrayAdapter(lv.context, android.R.layout.simple_list_item_1, android.R.id.text1, gUsernameList)

            lv.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                    // The dialog is dismissed before the event is posted, and the name is taken
                    // from the same array the adapter shows.
                    dialog?.dismiss()
                    EventBus.getDefault().post(EventWybraniaKontaGoogle(gUsernameList[position]))
                }
            }

        // The non-null assertion throws if the fragment is not attached to a context.
        val builder = AlertDialog.Builder(context!!, R.style.AppCompatAlertDialogStyle)
        builder.setTitle(R.string.chooseGoogleAccount)
        builder.setView(lv)

        return builder.create()
    }

    companion object {

        var TAG = "GoogleAccountChooserDialog"

        /**
         * Stores the names under "users", the key onCreateDialog reads back.
         */
        fun newInstace(gUsernameList: Array<String>) : DialogFragmentAccountChooser {
            val fragment = DialogFragmentAccountChooser()
            val arguments = Bundle()
            arguments.putStringArray("users", gUsernameList)
            fragment.arguments=arguments
            return fragment

        }
    }
}
