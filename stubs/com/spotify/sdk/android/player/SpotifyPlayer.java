// Stand-in for the Spotify Android SDK (not served, native): a player that plays nothing. Its
// login (with the config's token, right after build, and on login()) fails and every operation,
// playUri included, fails; the failures reach the registered callbacks on the main looper.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpotifyPlayer implements Player {
    private final List<ConnectionStateCallback> połączeniowe = new CopyOnWriteArrayList<>();
    private final List<NotificationCallback> powiadomieniowe = new CopyOnWriteArrayList<>();

    private SpotifyPlayer() {
        login(null);
    }

    public void login(String oauthToken) {
        naGłównym(() -> {
            for (ConnectionStateCallback c : połączeniowe) c.onLoginFailed(Error.kSpErrorFailed);
        });
    }

    public void playUri(OperationCallback callback, String uri, int index, int positionMs) {
        naGłównym(() -> {
            callback.onError(Error.kSpErrorFailed);
            for (NotificationCallback c : powiadomieniowe) c.onPlaybackError(Error.kSpErrorFailed);
        });
    }

    public void pause(OperationCallback callback) {
        odmów(callback);
    }

    public void resume(OperationCallback callback) {
        odmów(callback);
    }

    public void seekToPosition(OperationCallback callback, int positionMs) {
        odmów(callback);
    }

    public Metadata getMetadata() {
        return new Metadata(null);
    }

    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        połączeniowe.add(callback);
    }

    public void removeConnectionStateCallback(ConnectionStateCallback callback) {
        połączeniowe.remove(callback);
    }

    public void addNotificationCallback(NotificationCallback callback) {
        powiadomieniowe.add(callback);
    }

    public void removeNotificationCallback(NotificationCallback callback) {
        powiadomieniowe.remove(callback);
    }

    private void odmów(OperationCallback callback) {
        naGłównym(() -> callback.onError(Error.kSpErrorFailed));
    }

    private static void naGłównym(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable error);
    }

    public static class Builder {
        private final Config config;
        private AudioController audioController;

        public Builder(Config config) {
            this.config = config;
        }

        public Builder setAudioController(AudioController audioController) {
            this.audioController = audioController;
            return this;
        }

        public SpotifyPlayer build() {
            return new SpotifyPlayer();
        }
    }
}
