/*
 * Shows a non-cancelable dialog that asks for an EQ preset name and, on Yes, posts that name with
 * an int array as an EventDodaniaProfiluDsp on the default EventBus. newInstace packs the array, a
 * request code and a string resource id into the fragment arguments, and onCreateDialog reads them
 * back before building the dialog, so the fragment has to be created through newInstace. A request
 * code of 110 also stores the chosen name in XenoAmp.headphoneProfileName.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.TextView

import de.greenrobot.event.EventBus

import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.event.EventDodaniaProfiluDsp
import pl.dranonia.xenoamp.helper.XenoUtility

class DialogFragmentRoomEQName : AppCompatDialogFragment() {

    private var name: Int = 0
    private var reqCode: Int = 0
    /**
     * Passed unchanged into the posted event; it is assigned only in onCreateDialog, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var tablica: IntArray

    companion object {

        var TAG = "eqRoomNameDialog"

        fun newInstace(tablica: IntArray, reqCode: Int, name: Int): AppCompatDialogFragment {
            val f = DialogFragmentRoomEQName()
            val args = Bundle()
            args.putIntArray("tablica", tablica)
            args.putInt("reqCode", reqCode)
            args.putInt("name", name)
            f.arguments = args
            return f
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Values come from the fragment arguments, which the framework restores when it recreates
        // the fragment; a missing Bundle throws through the !! operator.
        this.tablica = arguments!!.getIntArray("tablica")
        this.reqCode = arguments!!.getInt("reqCode")
        this.name = arguments!!.getInt("name")

        val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
        val inflater = LayoutInflater.from(ContextThemeWrapper(activity, R.style.AppCompatAlertDialogStyle))
        val layout = inflater.inflate(R.layout.input_dialog, null)

        val input = layout.findViewById(R.id.editText1) as TextView
        // name is an Int, so this calls the resource-id overload and fills the field with the text
        // of that string resource.
        input.setText(name)

        builder.setTitle(R.string.dspAddPreset)
        builder.setView(layout)

        builder.setCancelable(false)
        builder.setMessage(R.string.dspAddPresetDialog)
        builder.setNegativeButton(R.string.No) { dialog, which -> }
        builder.setPositiveButton(R.string.Yes) { dialog, which ->
            var name = input.text.toString()
            // Text that XenoUtility.isEmpty judges empty is replaced by the dspNewCalib string
            // before the event is posted.
            if (XenoUtility.isEmpty(name)) {
                name = getString(R.string.dspNewCalib)
            }

            EventBus.getDefault().post(EventDodaniaProfiluDsp(name, tablica))

            // request code used when setting up the headphone EQ profile
            if (reqCode == 110) {
                XenoAmp.headphoneProfileName = name
            }
        }

        val dialog = builder.create()
        return dialog
    }

}
