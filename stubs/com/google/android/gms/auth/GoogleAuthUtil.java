// Stand-in for Google Play services auth (a sign-in service, not rebuilt): gives a token for a Google
// account that is on the device (AccountManager, type "com.google"), as after the user's consent;
// for any other account getToken fails.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        for (Account a : AccountManager.get(context).getAccountsByType("com.google")) {
            if (a.name.equals(accountName)) return "ya29." + Integer.toHexString((accountName + scope).hashCode());
        }
        throw new IOException("No such account on the device: " + accountName);
    }
}
