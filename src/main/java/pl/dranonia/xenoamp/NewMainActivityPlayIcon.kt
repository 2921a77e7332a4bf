/*
 * Sets a play/pause button's icon from the playback state. Paused shows the play icon and playing
 * shows the pause icon. Any other state leaves the icon unchanged.
 */
package pl.dranonia.xenoamp

import android.support.v4.media.session.PlaybackStateCompat
import android.widget.ImageButton

internal class NewMainActivityPlayIcon(val state: PlaybackStateCompat) : Function1<ImageButton,Unit> {

    override fun invoke(button:ImageButton) {
        if (state.state == PlaybackStateCompat.STATE_PAUSED) {
            button.setImageResource(R.mipmap.ic_media_play)
        } else if (state.state == PlaybackStateCompat.STATE_PLAYING) {
            button.setImageResource(R.mipmap.ic_media_pause)
        }
    }
}
