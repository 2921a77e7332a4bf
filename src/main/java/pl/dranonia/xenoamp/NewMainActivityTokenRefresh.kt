/*
 * A Runnable that logs a message and then asks the given SoundCloud client for a token.
 */
package pl.dranonia.xenoamp

import com.orhanobut.logger.Logger
import pl.dranonia.clients.soundcloud.SoundCloud

internal class NewMainActivityTokenRefresh(val klient: SoundCloud) : Runnable {
    override fun run() {
        Logger.d("Wywołuję getPot token")
        klient.getToken()
    }
}
