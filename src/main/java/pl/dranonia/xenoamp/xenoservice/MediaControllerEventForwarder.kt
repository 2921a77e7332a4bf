/*
 * Relays media controller callbacks onto the default EventBus, which delivers each posted object
 * to subscribers by its class. Playback state, metadata and playback info therefore arrive as
 * their own framework types. Null callback arguments are dropped after the base handler runs.
 */
package pl.dranonia.xenoamp.xenoservice

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import de.greenrobot.event.EventBus

/**
 * Media controller callback that forwards every non-null playback state,
 * metadata and audio info change to the default [EventBus].
 */
class MediaControllerEventForwarder internal constructor() : MediaControllerCompat.Callback() {
    override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
        super.onPlaybackStateChanged(state)
        if (state != null) {
            EventBus.getDefault().post(state)
        }
    }

    override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
        super.onMetadataChanged(metadata)
        if (metadata != null) {
            EventBus.getDefault().post(metadata)
        }
    }

    override fun onAudioInfoChanged(info: MediaControllerCompat.PlaybackInfo?) {
        super.onAudioInfoChanged(info)
        if (info != null) {
            // Posted as a PlaybackInfo object, so subscribers must listen for that type rather
            // than an audio-info event.
            EventBus.getDefault().post(info)
        }
    }
}
