// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): an auth failure the user could fix.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
