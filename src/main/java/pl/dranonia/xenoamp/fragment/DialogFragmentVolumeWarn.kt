/*
 * Builds a warning dialog that cannot be cancelled, whose checkbox writes XenoAmp.brokenVol
 * straight away, and whose condition turns false once that flag is set or OK clears canBeShown.
 */
package pl.dranonia.xenoamp.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.CheckBox
import pl.dranonia.android.withView
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp

class DialogFragmentVolumeWarn : ConditionalDialogFragment() {
    override val TAG: String = "VolumeWarnDialog"

    /**
     * Both flags must allow it: for example, canBeShown true with brokenVol true still gives
     * false.
     */
    override val condition: Boolean
        get() = canBeShown && !XenoAmp.brokenVol

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity as Context?

        @SuppressLint("RestrictedApi") val themeContext = ContextThemeWrapper(context, R.style.AppCompatAlertDialogStyle)
        val layoutInflater = LayoutInflater.from(themeContext)
        @SuppressLint("InflateParams") val view = layoutInflater.inflate(R.layout.volume_warn, null)

        // The checkbox starts from the stored flag, and each toggle saves it at once, without
        // waiting for OK.
        view.withView<CheckBox>(R.id.prefCheck) {
            isChecked = XenoAmp.brokenVol
            setOnCheckedChangeListener { _, isChecked -> XenoAmp.brokenVol = isChecked }
            setText(R.string.volumeTick)
        }

        val builder = AlertDialog.Builder(activity ?: throw NullPointerException(), R.style.AppCompatAlertDialogStyle)
        builder.setView(view)
        builder.setTitle(R.string.volulmeWarnTitle)
        // Back presses and outside taps do not dismiss the dialog, so OK is the only way to close
        // it and clear canBeShown.
        builder.setCancelable(false)
        builder.setMessage(R.string.volumeWarn)
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setPositiveButton(R.string.OK) { _, _ -> canBeShown = false }

        return builder.create()
    }
}
