/*
 * Maps playback volume onto the selector widget's pot, with a range from 0 to the maximum volume
 * and a value equal to the current volume.
 */
package pl.dranonia.xenoamp.fragment

import android.support.v4.media.session.MediaControllerCompat
import pl.dranonia.xenoamp.xenowidget.XenoSelektorWidget

internal class PotVolumeUpdate(private val info: MediaControllerCompat.PlaybackInfo) : (XenoSelektorWidget) -> Unit {

    override fun invoke(widget: XenoSelektorWidget) {
        widget.setPotTresholds(0f, info.maxVolume.toFloat())
        widget.setPotValue(info.currentVolume.toFloat())
    }
}
