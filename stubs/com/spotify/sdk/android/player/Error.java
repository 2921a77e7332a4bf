// Stand-in for the Spotify Android SDK (not served, native): error codes; kSpErrorFailed is what
// this stand-in reports, for a login without a token and for operations before a login.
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
