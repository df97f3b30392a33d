/*
 * Shows an iOS-style alert dialog from JavaScript and reports taps back through bridge callbacks.
 * JavaScript first calls registerCallback for each button index and for a dismiss id, then calls
 * showAlert, which takes those callbacks out of the shared map and binds them to the buttons and
 * to the dismiss listener. Zero or two buttons are laid out in a side-by-side row; any other count
 * is built as a vertical list. Every button tap runs its callback, if any, and then dismisses, and
 * the dismiss listener then runs the onDismiss callback.
 */
package selrotor.developer.g_forms;

import selrotor.developer.g_forms.IOSAlert.IOSDialogButton;
import selrotor.developer.g_forms.IOSAlert.IOSDialogOptions;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class IOSAlertModule extends ReactContextBaseJavaModule {

    /**
     * Callbacks are stored by id. Button callbacks use the button's index as the id ("0", "1",
     * ...), and the dismiss callback uses the id given in options.onDismiss. A bridge callback
     * can be invoked once, so showAlert takes the callbacks it uses out of the map.
     */
    private final Map<String, Callback> callbackMap = new HashMap<>();

    public IOSAlertModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript looks the module up under this name, so changing it breaks every caller.
        return "CTKIOSAlert";
    }

    @ReactMethod
    public void showAlert(String title, String message, ReadableArray buttons, ReadableMap options) {
        // Arguments
        IOSDialogOptions iosDialogOptions = new IOSDialogOptions(
                options.getBoolean("cancelable"),
                callbackMap.remove(options.getString("onDismiss")));

        List<IOSDialogButton> buttonList = new ArrayList<>();
        for (int i = 0; i < buttons.size(); i++) {
            ReadableMap temp = buttons.getMap(i);
            String text = temp.getString("text");
            IOSDialogButton.Style type = IOSDialogButton.Style.defult;
            // A button map without a "style" entry makes requireNonNull throw a
            // NullPointerException, so every button must carry a style string; values other than
            // "cancel" and "destructive" fall back to the default style.
            if (Objects.requireNonNull(temp.getString("style")).equals("cancel")) {
                type = IOSDialogButton.Style.cancel;
            } else if (Objects.requireNonNull(temp.getString("style")).equals("destructive")) {
                type = IOSDialogButton.Style.destructive;
            }
            // If nothing is registered under this index for this alert the callback is null, and
            // tapping the button only dismisses.
            Callback callback = callbackMap.remove(String.valueOf(i));
            buttonList.add(new IOSDialogButton(text, type, callback));
        }

        // Create dialog
        final Dialog dialog = new Dialog(getCurrentActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(iosDialogOptions.getCancelable());
        dialog.setCanceledOnTouchOutside(iosDialogOptions.getCancelable());
        // Low-alpha black fills the full-screen window, so the activity behind stays visible with
        // a slight dim.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x1a000000));
        final View dialogView = LayoutInflater.from(getCurrentActivity()).inflate(R.layout.dialog_alert, null);
        // When the alert is cancelable, tapping the root view around the card dismisses the dialog
        // without running any button callback.
        dialogView.setOnClickListener(v -> {
            if (iosDialogOptions.getCancelable()) {
                dialog.dismiss();
            }
        });
        // Pixels per one density-independent pixel on this screen; on a screen with density 2.0 it
        // is 2, making each separator 2 px tall and each list button 96 px.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getCurrentActivity().getResources().getDisplayMetrics());
        View layoutDialog = dialogView.findViewById(R.id.layoutDialog);
        View layoutContent = dialogView.findViewById(R.id.layoutContent);
        View layoutNegative = dialogView.findViewById(R.id.layoutNegative);
        TextView textViewTitle = dialogView.findViewById(R.id.textViewTitle);
        TextView textViewMessage = dialogView.findViewById(R.id.textViewMessage);
        TextView textViewNegative = dialogView.findViewById(R.id.textViewNegative);
        TextView textViewPositive = dialogView.findViewById(R.id.textViewPositive);
        LinearLayout layout2Options = dialogView.findViewById(R.id.layout2Options);
        LinearLayout layoutMultipleOptions = dialogView.findViewById(R.id.layoutMultipleOptions);

        // The card starts enlarged and shrinks to normal size over 300 ms while its content fades
        // in over 400 ms, giving a pop-in effect.
        layoutDialog.setScaleX(1.4f);
        layoutDialog.setScaleY(1.4f);
        layoutContent.setAlpha(0.0f);
        layoutContent.animate().alpha(1.0f).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
        layoutDialog.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();

        if (title == null || title.isEmpty()) {
            textViewTitle.setVisibility(View.GONE);
        } else {
            textViewTitle.setText(title);
        }

        if (message == null || message.isEmpty()) {
            textViewMessage.setVisibility(View.GONE);
        } else {
            textViewMessage.setText(message);
        }

        // With no buttons the row shows a lone "Ok" with the negative side hidden; with two, the
        // first goes on the positive side and the second on the negative side. A count of one,
        // three or more takes the list branch instead, so a single button appears as a one-row
        // list. The style of the two row buttons is not applied in this branch.
        if (buttonList.isEmpty() || buttonList.size() == 2) {
            layout2Options.setVisibility(View.VISIBLE);
            layoutMultipleOptions.setVisibility(View.GONE);

            if (buttonList.size() == 2) {
                textViewPositive.setText(buttonList.get(0).getText());
            } else {
                textViewPositive.setText("Ok");
            }

            if (buttonList.size() == 2) {
                textViewNegative.setText(buttonList.get(1).getText());
            } else {
                textViewNegative.setText("");
                layoutNegative.setVisibility(View.GONE);
            }
            // With no buttons there is no callback to run, so "Ok" only dismisses.
            textViewPositive.setOnClickListener(view -> {
                if (buttonList.size() == 2 && buttonList.get(0).getCallback() != null) {
                    buttonList.get(0).getCallback().invoke();
                }
                dialog.dismiss();
            });
            if (buttonList.size() == 2) {
                textViewNegative.setOnClickListener(view -> {
                    if (buttonList.get(1).getCallback() != null) {
                        buttonList.get(1).getCallback().invoke();
                    }
                    dialog.dismiss();
                });
            }
        } else {
            layout2Options.setVisibility(View.GONE);
            layoutMultipleOptions.setVisibility(View.VISIBLE);

            for (int i = 0; i < buttonList.size(); i++) {
                IOSDialogButton listItem = buttonList.get(i);
                // Each button is preceded by a 1 dp separator line, including the first, so the
                // list is divided from the message above it.
                LinearLayout line = new LinearLayout(getCurrentActivity());
                line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(dp)));
                line.setBackgroundColor(ContextCompat.getColor(getCurrentActivity(), R.color.separator_ios_dialog));
                layoutMultipleOptions.addView(line);
                TextView button = new TextView(getCurrentActivity());
                button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * dp)));
                button.setBackgroundResource(R.drawable.click_highlight);
                button.setClickable(true);
                button.setText(listItem.getText());
                button.setMaxLines(1);
                button.setGravity(Gravity.CENTER);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                button.setShadowLayer(1.0f, 1.0f, 1.0f, ContextCompat.getColor(getCurrentActivity(), R.color.text_shadow));
                // Cancel and destructive buttons share the negative colour; only destructive is
                // also bold.
                if (listItem.getType() == IOSDialogButton.Style.cancel) {
                    button.setTextColor(ContextCompat.getColor(getCurrentActivity(), R.color.action_button_negative_ios_dialog));
                } else if (listItem.getType() == IOSDialogButton.Style.destructive) {
                    button.setTextColor(ContextCompat.getColor(getCurrentActivity(), R.color.action_button_negative_ios_dialog));
                    button.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    button.setTextColor(ContextCompat.getColor(getCurrentActivity(), R.color.action_button_ios_dialog));
                }
                // The click lambda needs an effectively final copy of the loop index to know which
                // button it belongs to.
                int finalI = i;
                button.setOnClickListener(view -> {
                    if (buttonList.get(finalI).getCallback() != null) {
                        buttonList.get(finalI).getCallback().invoke();
                    }
                    // The callback is invoked before dismissing, so a button's callback always
                    // runs before the onDismiss callback fired by the dismiss listener.
                    dialog.dismiss();
                });
                layoutMultipleOptions.addView(button);
            }
        }
        dialog.setContentView(dialogView);
        dialogView.startAnimation(AnimationUtils.loadAnimation(getCurrentActivity(), R.anim.slide_up));
        dialog.show();
        // Every dismissal path, whether a button tap, an outside tap on a cancelable alert or the
        // back key, plays the slide-down animation and invokes onDismiss if one was registered.
        dialog.setOnDismissListener(dialog1 -> {
            dialogView.startAnimation(AnimationUtils.loadAnimation(getCurrentActivity(), R.anim.slide_down));
            if (iosDialogOptions.getCallback() != null) {
                iosDialogOptions.getCallback().invoke();
            }
        });
    }

    @ReactMethod
    public void registerCallback(String callbackId, Callback callback) {
        // A second registration under the same id replaces the first; since showAlert removes what
        // it uses, each alert needs fresh registrations for its button indexes and dismiss id.
        callbackMap.put(callbackId, callback);
    }

}
