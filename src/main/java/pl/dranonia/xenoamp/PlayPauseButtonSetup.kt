/*
 * Makes the given button toggle playback through the activity's serwis: STATE_PLAYING leads to
 * actionPause and STATE_PAUSED leads to actionPlay.
 */
package pl.dranonia.xenoamp

import android.support.v4.media.session.PlaybackStateCompat
import android.widget.ImageButton

class PlayPauseButtonSetup(val setup: NewMainActivityDrawerSetup) : Function1<ImageButton, Unit> {
    override fun invoke(p1: ImageButton) {
        p1.setOnClickListener {
            val state = setup.activity.serwis?.playbackState;
            if(state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                setup.activity.serwis?.actionPause();
            }
            else {
                // playbackState is read again here. Any other state, a null playbackState or a
                // null serwis leaves the click with no effect, so this button never starts a
                // stopped player.
                val stateO = setup.activity.serwis?.playbackState;
                if(stateO != null && stateO.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    setup.activity.serwis?.actionPlay();
                }
            }

        }
    }

}
