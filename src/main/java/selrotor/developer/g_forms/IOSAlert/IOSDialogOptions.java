/*
 * Holds one alert's dismiss settings: whether it can be cancelled, and the bridge callback,
 * possibly null, that the alert module runs once the dialog is dismissed.
 */
package selrotor.developer.g_forms.IOSAlert;

import com.facebook.react.bridge.Callback;

import java.io.Serializable;

public class IOSDialogOptions implements Serializable {

    private Boolean cancelable;
    private Callback onDismiss;

    public IOSDialogOptions(Boolean cancelable, Callback onDismiss) {
        this.cancelable = cancelable;
        this.onDismiss = onDismiss;
    }

    public Boolean getCancelable() {
        return cancelable;
    }

    public Callback getCallback() {
        return onDismiss;
    }

}
