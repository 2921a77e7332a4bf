// Stand-in for Google Play services auth (not usable here): no token for a Google account can be
// had, so getToken fails as it does on a device without Play services.
package com.google.android.gms.auth;

import android.content.Context;
import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        throw new IOException("Google Play services are not available");
    }
}
