package pl.dranonia.xenoamp.xenoservice

import pl.dranonia.mediaplayer.SpotifyMediaPlayer

/** Shuts down the Spotify media player on service destruction. */
internal object SpotifyDestroyTask : Function0<Unit> {

    override fun invoke() {
        // Catching Throwable keeps errors too from escaping service destruction.
        try {
            SpotifyMediaPlayer.onDestroy()
        } catch (e: Throwable) {
            // Any failure during shutdown is ignored.
        }
    }
}
