/*
 * Event that carries a UserRecoverableAuthException in its inherited data field.
 */
package pl.dranonia.xenoamp.event

import com.google.android.gms.auth.UserRecoverableAuthException

class EventProsbyOZgodeNaGooglePlay(init: UserRecoverableAuthException) : EventBazowy<UserRecoverableAuthException>(
        init)
