/*
 * Shows an invitation dialog only when canBeShown is set, the stored kiedyPytac time has passed
 * and Google Play services are available. Accepting starts the invite flow and clears canBeShown.
 * Declining moves kiedyPytac forward by the same fixed delay used in its default.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import pl.dranonia.utility.preference.Preference
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.helper.onInviteClicked

class AppInviteDialogFragment : ConditionalDialogFragment() {
    /**
     * Stored under "NextInviteDate2" as epoch milliseconds and compared against
     * System.currentTimeMillis().
     */
    var kiedyPytac by Preference("NextInviteDate2", System.currentTimeMillis() + 2592000000L)

    /**
     * The checks short-circuit, so the Play services check runs only when the earlier two pass.
     */
    override val condition: Boolean
        get() =
            canBeShown
                    && System.currentTimeMillis() > kiedyPytac
                    && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS

    override val TAG: String
        get() = "AppInviteDialog"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity!!, R.style.AppCompatAlertDialogStyle)
        builder.apply {
            setTitle(R.string.invitation_title)
            // Back and outside taps don't dismiss the dialog, so the user must pick a button.
            setCancelable(false)
            setMessage(R.string.invitationExplanation)
            setPositiveButton(R.string.OK) { _, _ ->
                onInviteClicked(activity!!)
                canBeShown = false
            }
            // Declining reschedules the prompt instead of disabling it.
            setNegativeButton(R.string.No) { _, _ ->
                kiedyPytac = System.currentTimeMillis() + 2592000000L
            }
        }
        // Create the AlertDialog object and return it
        return builder.create()
    }
}
