// Stand-in for the Spotify Android SDK (not served, native): error codes; kSpErrorFailed is what
// this stand-in reports, as the native player is missing.
package com.spotify.sdk.android.player;

public enum Error {
    kSpErrorFailed,
    kSpErrorNeedsPremium,
    kSpErrorAPIRateLimited,
    kSpErrorApplicationBanned,
    kSpErrorCorruptTrack,
    kSpErrorNotActiveDevice,
    kSpErrorTravelRestriction
}
