// Stand-in for the Spotify Android SDK (not served, native): the audio sink the player feeds.
package com.spotify.sdk.android.player;

public interface AudioController {
    int onAudioDataDelivered(short[] frames, int numFrames, int sampleRate, int channels);

    void onAudioFlush();

    void onAudioPaused();

    void onAudioResumed();

    void start();

    void stop();
}
