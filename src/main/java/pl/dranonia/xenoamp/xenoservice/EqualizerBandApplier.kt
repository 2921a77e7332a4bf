package pl.dranonia.xenoamp.xenoservice

import pl.dranonia.xenoamp.dsp.DSPProfilePot

/**
 * Applies a DSP band value to the native [android.media.audiofx.Equalizer]
 * of the service, if one is present.
 */
internal class EqualizerBandApplier(
    private val player: XenoAmpService.AggregateMediaPlayer
) : Function2<Int, DSPProfilePot, Unit> {
    override fun invoke(bandIndex: Int, band: DSPProfilePot) {
        try {
            // With no equalizer the band is skipped; index and value are narrowed to Short, so
            // out-of-range values wrap.
            player.service.androidEqualizer?.let { eq ->
                eq.setBandLevel(bandIndex.toShort(), band.value.toInt().toShort())
            }
        } catch (e: Exception) {
            // Equalizer failures are ignored.
        }
    }
}
