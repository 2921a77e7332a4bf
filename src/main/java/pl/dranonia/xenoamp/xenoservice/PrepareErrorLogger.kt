package pl.dranonia.xenoamp.xenoservice

import com.orhanobut.logger.Logger
import pl.dranonia.mediaplayer.MediaPlayerCompat
import pl.dranonia.mediaplayer.OnErrorListener

/**
 * Stateless error listener that only logs the player error and leaves it unhandled.
 */
internal object PrepareErrorLogger : OnErrorListener {
    override fun onError(mp: MediaPlayerCompat, what: Int, extra: Int): Boolean {
        Logger.d("[MediaPlayer] error:$what extra:$extra")
        // Returning false reports the error as not handled to whoever invoked onError.
        return false
    }
}
