// Stand-in for the device that hosts the app (Robolectric here): starts the back-end stand-in,
// points the app at it, and lets the app's background tasks finish.
package selrotor.developer.g_forms.host;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

public class Host {
    /** Starts the stand-in on a free port and saves its address as the app's scriptUrl; signs in as account unless null. */
    public static ScriptServer startBackEnd(String account) throws Exception {
        ScriptServer server = new ScriptServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("scriptUrl", server.rootUrl())
                .putString("accountName", account)
                .commit();
        return server;
    }

    /** Runs the main looper until the condition holds (10 s at most), so AsyncTasks can finish. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
