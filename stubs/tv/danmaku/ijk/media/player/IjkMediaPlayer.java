// Stand-in for ijkplayer (not served; needs its native libraries): the constructor fails as it
// does when libijkffmpeg is missing, so callers fall back to android.media.MediaPlayer. No
// instance is ever made, so the members below never run.
package tv.danmaku.ijk.media.player;

import android.content.Context;

public class IjkMediaPlayer implements IMediaPlayer {
    public IjkMediaPlayer() {
        throw new UnsatisfiedLinkError("no ijkffmpeg in java.library.path");
    }

    public void setOption(int category, String name, long value) {
    }

    public long getCurrentPosition() {
        return 0;
    }

    public boolean isPlaying() {
        return false;
    }

    public int getAudioSessionId() {
        return 0;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setWakeMode(Context context, int mode) {
    }

    public void setDataSource(String path) {
    }

    public void setAudioStreamType(int streamType) {
    }

    public void setVolume(float left, float right) {
    }

    public void start() {
    }

    public void reset() {
    }

    public void prepareAsync() {
    }

    public void seekTo(int msec) {
    }

    public void stop() {
    }

    public void pause() {
    }

    public void release() {
    }
}
