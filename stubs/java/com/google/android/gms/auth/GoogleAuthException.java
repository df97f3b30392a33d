// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): an auth failure.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
