// Stand-in for the Spotify Android SDK (not served, native): player disposal.
package com.spotify.sdk.android.player;

public final class Spotify {
    private Spotify() {
    }

    /** Nothing native was allocated, so there is nothing to free. */
    public static void destroyPlayer(Object player) {
    }
}
