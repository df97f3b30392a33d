/*
 * Wraps a form link in an alert dialog whose positive button hands the link to an ACTION_SEND
 * chooser as plain text.
 */
package selrotor.developer.g_forms.Fragments;

import selrotor.developer.g_forms.R;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows the link of a form that was just made, with a button that sends it on.
 */
public class SendFormDialog extends DialogFragment {

    /**
     * The link travels in the fragment arguments, which the framework keeps when it recreates the
     * dialog, so build the dialog only through this method.
     */
    public static SendFormDialog newInstance(String link) {
        SendFormDialog dialog = new SendFormDialog();
        Bundle args = new Bundle();
        args.putString("link", link);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments set by newInstance, getArguments returns null here.
        final String link = getArguments().getString("link");
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.form_link)
                .setMessage(link)
                .setPositiveButton(R.string.send, (dialog, which) -> {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                    sendIntent.setType("text/plain");
                    // The chooser lets the user pick the target app each time instead of a
                    // default.
                    startActivity(Intent.createChooser(sendIntent, "Share URL via"));
                })
                .create();
    }
}
