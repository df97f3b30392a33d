// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): Play services missing.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
