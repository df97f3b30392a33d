// The start (README): the host's part only. Starts the back-end stand-in and MainActivity under
// Robolectric, answers the account chooser, and prints what the first screen shows.
package selrotor.developer.g_forms.host;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import selrotor.developer.g_forms.MainActivity;
import selrotor.developer.g_forms.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * No user picks an account here: the chooser's result is faked with the account system property,
 * or a fixed address, and the app's dialog is awaited by idling Robolectric's main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ScriptServer server = Host.startBackEnd(null);
        System.out.println("Back-end stand-in at " + server.rootUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        String account = System.getProperty("account", "user@example.com");
        System.out.println("Account chooser: " + chooser.intent.getComponent().getShortClassName() + " -> " + account);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        System.out.println("Title: " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "");
        server.stop();
    }

    private static void print(View view, String indent) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            if (view.getId() == R.id.list) System.out.println(indent + "[forms]");
            if (view.getId() == R.id.drafts) System.out.println(indent + "[drafts]");
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
