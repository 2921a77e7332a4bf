package pl.dranonia.xenoamp.xenoservice

import com.orhanobut.logger.Logger
import pl.dranonia.mediaplayer.MediaPlayerCompat
import pl.dranonia.mediaplayer.OnPreparedListener
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.structures.PlayableCue

/**
 * Prepared listener of [XenoAmpService.AggregateMediaPlayer]: applies volume
 * guard and effects, restores the last position or seeks to the start of a
 * cue track, and optionally starts playback.
 */
internal class PrepareReadyListener(
    private val player: XenoAmpService.AggregateMediaPlayer,
    private val graj: Boolean
) : OnPreparedListener {
    override fun onPrepared(mp: MediaPlayerCompat) {
        player.applyVolumeGainAndGuard()
        player.applyEffects()

        Logger.d("[MediaPlayer] Prepared!")

        // Restores the saved position once (in the audio file's time); zeroing it stops later
        // prepares from seeking there again. A cue track not being restored starts at początek
        // rather than at zero.
        if (XenoAmp.lastTrackPosition > 0) {
            player.seekTo(XenoAmp.lastTrackPosition)
            XenoAmp.lastTrackPosition = 0
        } else if (player.playable is PlayableCue) {
            player.seekTo(player.początek)
        }

        player.service.przywróćGłośnośćXenonową()

        // Starting after the seek makes playback begin at the restored position.
        if (graj) {
            player.start()
            player.service.shouldPlay = true
            Logger.d("[MediaPlayer] broadcast current EventZmianyTrackaEndzinu w onPrepared")
            // Clears pending deep sleep callbacks once playback starts.
            player.service.deepSleepHandler?.removeCallbacksAndMessages(null)
        }
    }
}
