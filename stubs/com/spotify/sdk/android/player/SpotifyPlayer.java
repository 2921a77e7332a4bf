// Stand-in for the Spotify Android SDK (not served, native): a player that plays silently. Its login
// (with the config's token, right after build, and on login()) succeeds for any token the app got
// and fails for none. playUri "plays" the track for DŁUGOŚĆ ms of the main looper's clock with the
// SDK's events: track changed, metadata changed and play when it starts, pause and track changed
// when it ends; pause, resume and seek move that clock. Before a login every operation fails. All
// callbacks come on the main looper.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpotifyPlayer implements Player {
    /** How long every track "plays". */
    static final long DŁUGOŚĆ = 30000;

    private final List<ConnectionStateCallback> połączeniowe = new CopyOnWriteArrayList<>();
    private final List<NotificationCallback> powiadomieniowe = new CopyOnWriteArrayList<>();
    private final Handler główny = new Handler(Looper.getMainLooper());
    private final Runnable koniec = this::koniecUtworu;
    private boolean zalogowany;
    private boolean utwór;
    /** Position played up to [od]; od is -1 while paused. */
    private long pozycja;
    private long od = -1;

    private SpotifyPlayer(String oauthToken) {
        login(oauthToken);
    }

    public void login(String oauthToken) {
        główny.post(() -> {
            if (oauthToken == null || oauthToken.isEmpty()) {
                for (ConnectionStateCallback c : połączeniowe) c.onLoginFailed(Error.kSpErrorFailed);
            } else if (!zalogowany) {
                zalogowany = true;
                for (ConnectionStateCallback c : połączeniowe) c.onLoggedIn();
            }
        });
    }

    public void playUri(OperationCallback callback, String uri, int index, int positionMs) {
        główny.post(() -> {
            if (!zalogowany) {
                callback.onError(Error.kSpErrorFailed);
                for (NotificationCallback c : powiadomieniowe) c.onPlaybackError(Error.kSpErrorFailed);
                return;
            }
            stój(false);
            utwór = true;
            pozycja = Math.min(positionMs, DŁUGOŚĆ);
            callback.onSuccess();
            zdarzenie(PlayerEvent.kSpPlaybackNotifyTrackChanged);
            zdarzenie(PlayerEvent.kSpPlaybackNotifyMetadataChanged);
            graj();
        });
    }

    public void pause(OperationCallback callback) {
        operacja(callback, () -> stój(true));
    }

    public void resume(OperationCallback callback) {
        operacja(callback, () -> {
            if (utwór && od < 0) graj();
        });
    }

    public void seekToPosition(OperationCallback callback, int positionMs) {
        operacja(callback, () -> {
            boolean gra = od >= 0;
            stój(false);
            pozycja = Math.min(positionMs, DŁUGOŚĆ);
            if (gra) graj();
        });
    }

    public Metadata getMetadata() {
        return new Metadata(utwór ? new Metadata.Track(DŁUGOŚĆ) : null);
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

    private void operacja(OperationCallback callback, Runnable r) {
        główny.post(() -> {
            if (!zalogowany) {
                callback.onError(Error.kSpErrorFailed);
                return;
            }
            r.run();
            callback.onSuccess();
        });
    }

    private void graj() {
        od = SystemClock.uptimeMillis();
        główny.postDelayed(koniec, DŁUGOŚĆ - pozycja);
        zdarzenie(PlayerEvent.kSpPlaybackNotifyPlay);
    }

    /** Stops the clock; [powiadom]: with the pause event, when it was running. */
    private void stój(boolean powiadom) {
        główny.removeCallbacks(koniec);
        if (od < 0) return;
        pozycja += SystemClock.uptimeMillis() - od;
        od = -1;
        if (powiadom) zdarzenie(PlayerEvent.kSpPlaybackNotifyPause);
    }

    private void koniecUtworu() {
        stój(true);
        utwór = false;
        zdarzenie(PlayerEvent.kSpPlaybackNotifyTrackChanged);
    }

    private void zdarzenie(PlayerEvent e) {
        for (NotificationCallback c : powiadomieniowe) c.onPlaybackEvent(e);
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
            return new SpotifyPlayer(config.oauthToken);
        }
    }
}
