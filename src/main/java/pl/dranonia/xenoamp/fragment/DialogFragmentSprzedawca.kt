/*
 * Shows a non-cancelable dialog with three buttons. Each button records under PREF_NAME in
 * XenoAmp.commonPreferences that the dialog was shown, and two of them also open a link with
 * ACTION_VIEW. dajDialog builds the dialog from a Context, and onCreateDialog delegates to it with
 * the hosting activity. show displays a new fragment only when XenoAmp.powkurwiać() returns true,
 * the stored flag is still false and no fragment with TAG is attached.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDialogFragment

import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp

class DialogFragmentSprzedawca : AppCompatDialogFragment() {

    companion object {

        var TAG = "sprzedawcaDialog"
        var PREF_NAME = "sprzedawcaPopupShown"

        fun newInstace(): DialogFragmentSprzedawca {
            val f = DialogFragmentSprzedawca()

            return f
        }

        fun dajDialog(c: Context): Dialog {
            val builder = AlertDialog.Builder(c, R.style.AppCompatAlertDialogStyle)

            builder.setCancelable(false)
            builder.setTitle(R.string.adTitle)
            builder.setMessage(R.string.adInfo)
            builder.setNeutralButton(R.string.dontbuyXeno) { dialog, which -> pokazany(true) }
            builder.setPositiveButton(R.string.buyXeno) { dialog, which ->
                pokazany(true)
                c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=pl.dranonia.xenoampkey")))
            }
            builder.setNegativeButton(R.string.buyXenoOther) { dialog, which ->
                pokazany(true)
                c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://player.example/index.php?option=com_content&view=article&layout=edit&id=54")))
            }

            val dialog = builder.create()
            return dialog
        }

        /**
         * commit writes synchronously, so the flag is stored before any activity started by the
         * pressed button opens.
         */
        fun pokazany(wart: Boolean) {
            val prefje = XenoAmp.commonPreferences.edit()
            prefje.putBoolean(DialogFragmentSprzedawca.PREF_NAME, wart)
            prefje.commit()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return DialogFragmentSprzedawca.dajDialog(activity!!)
    }

    fun show(activity: AppCompatActivity) {
        val kurwiony = XenoAmp.commonPreferences.getBoolean(DialogFragmentSprzedawca.PREF_NAME, false)
        // The tag lookup keeps a second copy from being added, for example when show runs again
        // before the first dialog is dismissed.
        if (XenoAmp.powkurwiać() && !kurwiony && activity.supportFragmentManager.findFragmentByTag(DialogFragmentSprzedawca.TAG) == null) newInstace().show(activity.supportFragmentManager, DialogFragmentSprzedawca.TAG)
    }

}
