/*
 * Launches an app-invite flow from the given activity, with the localized message cut to 100
 * characters and the call-to-action cut to 20.
 */
package pl.dranonia.xenoamp.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import com.google.android.gms.appinvite.AppInviteInvitation
import pl.dranonia.xenoamp.R

fun onInviteClicked(c: Activity) {
    var invitationMessage = c.getString(R.string.invitation_message)
    if (invitationMessage.length > 100) {
        invitationMessage = invitationMessage.substring(0, 100)
    }
    var invitationCTA = c.getString(R.string.invitation_cta)
    if (invitationCTA.length > 20) {
        invitationCTA = invitationCTA.substring(0, 20)
    }
    val intent = AppInviteInvitation.IntentBuilder(c.getString(R.string.invitation_title))
		    .setMessage(invitationMessage)
		    .setCallToActionText(invitationCTA)
		    .build()
// The invite result comes back to the activity's onActivityResult under this request code.
val REQUEST_INVITE = 115
try
    {
        // If no activity handles the intent, the click silently does nothing.
        c.startActivityForResult(intent, REQUEST_INVITE);
    } catch (e: ActivityNotFoundException) {
// brak aktywności obsługującej zaproszenia - ignorujemy
    }
}
