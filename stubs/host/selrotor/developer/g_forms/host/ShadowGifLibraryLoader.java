// Stand-in for the GIF library's native decoder, which does not load on the JVM: its loader does nothing.
package selrotor.developer.g_forms.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.LibraryLoader", isInAndroidSdk = false)
public class ShadowGifLibraryLoader {
    @Implementation
    protected static void loadLibrary() {
    }
}
