package pl.dranonia.xenoamp.xenoservice

import com.orhanobut.logger.Logger
import nl.komponents.kovenant.task
import pl.dranonia.mediaplayer.MediaPlayerCompat
import pl.dranonia.mediaplayer.OnCompletionListener
import pl.dranonia.xenoamp.XenoAmp

/**
 * Completion listener of [XenoAmpService.AggregateMediaPlayer]:
 *  - updates last play time and play count of the playable,
 *  - transfers the second player into the first one,
 *  - branch on whether the engine has a next cursor to advance to.
 */
internal class PrepareCompletionListener(
    private val player: XenoAmpService.AggregateMediaPlayer
) : OnCompletionListener {
    override fun onCompletion(mp: MediaPlayerCompat) {
        player.playable?.updateLastPlay()
        player.playable?.let { p -> p.incPlayCount() }
        // The transfer must come before the null check below, which inspects the first player
        // after it.
        player.service.pierwszyMp.przenieśDrugi(player.service.drugiMp)
        // An empty first player means nothing was preloaded, so the service advances through
        // actionNext instead.
        if (player.service.pierwszyMp.player == null) {
            Logger.d("[MediaPlayer] Nie było następnego wrappera, pewnie gramy z sieci")
            player.service.actionNext()
        } else {
            // The next track is started and queued only when the engine cursor actually moves
            // forward.
            if (XenoAmp.enginowa.wprzódKursor()) {
                if (player.service.shouldPlay) {
                    try {
                        player.service.pierwszyMp.start()
                    } catch (e: IllegalStateException) {
                        Logger.d("[MediaPlayer] Illegal state exception")
                    }
                }
                Logger.d("[MediaPlayer] broadcast current EventZmianyTrackaEndzinu w onCompletion")
                task(player.service.engineCtx) {
                    // Runs on the single-worker engine context, so wrapper changes never overlap.
                    player.service.zmieńDrugiWrapper(XenoAmp.enginowa.dajNastępny())
                }
            } else {
                // Not moving on (stop set while playing): drop the preloaded entry and stop as actionNext does.
                player.service.pierwszyMp.zwolnij()
                player.service.actionNext()
            }
        }
    }
}
