/*
 * Reads the account name saved under PREF_ACCOUNT_NAME. When there is one, it builds an OAuth2
 * credential for it and a Script service whose requests go through that credential. Callers such
 * as MainActivity treat a null result as no account yet and show the account picker, then run
 * script functions through the returned service.
 */
package selrotor.developer.g_forms.Quiz.Utils;

import android.accounts.Account;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.script.Script;

import java.io.IOException;
import java.util.Arrays;

/**
 * Builds the credential of the saved account and the Script service that runs through it.
 */
public class CredentialInitialiser {

    public static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * MainActivity builds its picker credential from this same list, so the scopes asked for at
     * pick time and at run time match.
     */
    public static final String[] SCOPES = {
        "https://www.googleapis.com/auth/drive",
        "https://www.googleapis.com/auth/forms",
    };

    /**
     * @return the credential and the Script service, or null when no account was saved
     */
    public static Pair<GoogleAccountCredential, Script> initialiseCredentials(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String accountName = preferences.getString(PREF_ACCOUNT_NAME, null);
        if (accountName == null) {
            return null;
        }
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
            activity.getApplicationContext(), Arrays.asList(SCOPES))
            .setBackOff(new ExponentialBackOff());
        // The account is rebuilt from the stored name alone, with this package name as its type.
        credential.setSelectedAccount(new Account(accountName, "selrotor.developer.g_forms"));
        // A "scriptUrl" preference, when present, replaces the default root URL that requests are
        // sent to.
        Script service = new Script.Builder(
            AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), setHttpTimeout(credential))
            .setRootUrl(preferences.getString("scriptUrl", Script.DEFAULT_ROOT_URL))
            .setApplicationName("Google Apps Script Execution API Android Quickstart")
            .build();
        return new Pair<>(credential, service);
    }

    private static HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                // The credential initialises the request first, and only then is the read timeout
                // raised, so long script runs are not cut off by the default timeout.
                requestInitializer.initialize(httpRequest);
                httpRequest.setReadTimeout(380000);  // read timeout of 380 seconds
            }
        };
    }
}
