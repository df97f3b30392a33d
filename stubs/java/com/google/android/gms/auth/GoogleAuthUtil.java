// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here):
// hands out a bearer token naming the account, and reaches no Google service.
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account selected");
        }
        return "stand-in-token:" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
