/*
 * Hosts the home screen: the user's forms fetched from an Apps Script, the drafts read from the
 * "DRAFTS" preferences, and a button that opens Templates. On first start it asks for an account
 * through the picker and stores its name; refreshData then builds the Script service from that
 * name. Remote calls run through run inside AsyncTasks on the thread pool. Each task shows the
 * shared loader dialog while it works and sends failures to showError through onCancelled. Drafts
 * reload on each resume, and forms reload when a designer has set SHOULD_REFRESH.
 */
package selrotor.developer.g_forms;

import selrotor.developer.g_forms.Adapters.DraftAdapter;
import selrotor.developer.g_forms.Adapters.FormAdapter;
import selrotor.developer.g_forms.Models.FormData;
import selrotor.developer.g_forms.Models.FormDraft;
import selrotor.developer.g_forms.Quiz.Utils.CredentialInitialiser;
import selrotor.developer.g_forms.Quiz.Utils.ErrorHandlers;
import selrotor.developer.g_forms.Quiz.Utils.NetworkConnection;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.script.Script;
import com.google.api.services.script.model.ExecutionRequest;
import com.google.api.services.script.model.Operation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The start: asks for an account once, then lists the user's forms and the saved drafts, and
 * opens Templates for a new form.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the picker's answer.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;

    /**
     * Replaced with a fresh service from the saved account by each refreshData; run sends every
     * script call through it.
     */
    private Script mService = null;
    /**
     * The same list object FormAdapter was given; the tasks change it in place and then pass it
     * back with setArray.
     */
    private ArrayList<FormData> forms = new ArrayList<>();
    private FormAdapter formAdapter;
    private RecyclerView draftList;
    private AlertDialog alertDialog;
    private TextView loaderText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The loader dialog is built once here and reused by every task through showDialog and
        // dismiss; its text view is kept so each task can set its own message.
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loader_dialog, null);
        // The loader GIF is set to play at twice its normal speed.
        GifImageView imageView = view.findViewById(R.id.img);
        ((GifDrawable) imageView.getDrawable()).setSpeed(2);
        loaderText = view.findViewById(R.id.text);
        alertDialog = new AlertDialog.Builder(this).setView(view).create();

        RecyclerView formList = findViewById(R.id.list);
        formList.setLayoutManager(new LinearLayoutManager(this));
        formAdapter = new FormAdapter(this, forms);
        formList.setAdapter(formAdapter);
        draftList = findViewById(R.id.drafts);
        draftList.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.btn_create_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Templates.class));
            }
        });

        // The account is asked for once; later starts use the saved name.
        if (CredentialInitialiser.initialiseCredentials(this) == null) {
            GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(CredentialInitialiser.SCOPES));
            // Only the scopes are needed here; the chosen name comes back in onActivityResult,
            // which saves it and lets refreshData build the real credential.
            startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } else {
            refreshData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick stores nothing, so the next start shows the picker again.
        if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == RESULT_OK) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(CredentialInitialiser.PREF_ACCOUNT_NAME, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))
                .apply();
            refreshData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so that a draft saved by a designer's Back shows up on return.
        loadDrafts();
        // A designer sets SHOULD_REFRESH after a submit, so the list is fetched again once.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("SHOULD_REFRESH", false)) {
            preferences.edit().putBoolean("SHOULD_REFRESH", false).apply();
            refreshData();
        }
    }

    /**
     * Each DRAFTS entry holds the array a designer's createForm built; element 0 has its name and
     * description.
     */
    private void loadDrafts() {
        ArrayList<FormDraft> drafts = new ArrayList<>();
        for (Map.Entry<String, ?> entry : getSharedPreferences("DRAFTS", MODE_PRIVATE).getAll().entrySet()) {
            // Each value must be a JSON array string whose first element is an object with "name"
            // and "description". For a value like [{"name":"Survey","description":"About"},...],
            // the draft is keyed by the preference key, titled Survey and described About.
            JsonObject header = JsonParser.parseString((String) entry.getValue()).getAsJsonArray().get(0).getAsJsonObject();
            drafts.add(new FormDraft(entry.getKey(), header.get("name").getAsString(), header.get("description").getAsString()));
        }
        // A new adapter on each load, since the draft list is rebuilt from the preferences every
        // time.
        draftList.setAdapter(new DraftAdapter(drafts, this, draftList));
    }

    private void refreshData() {
        Pair<GoogleAccountCredential, Script> credentials = CredentialInitialiser.initialiseCredentials(this);
        if (credentials == null) {
            // Nothing is fetched until an account name is saved; onActivityResult calls back here
            // once one is.
            return;
        }
        mService = credentials.second;
        if (NetworkConnection.isDeviceOnline(this)) {
            // The thread pool executor lets this run alongside other tasks instead of queuing
            // behind them on AsyncTask's serial default.
            new FormsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the form at this position through the script, then drops it from the list.
     */
    public void deleteForm(int position) {
        // Checked before the task is built, so an offline tap leaves the list as it was.
        if (NetworkConnection.isDeviceOnline(this)) {
            new DeleteTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    private void showDialog(String text) {
        loaderText.setText(text);
        alertDialog.show();
        // The window background is cleared so only the loader layout is visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** A failed run: closes the loader, logs the error and tells the user. */
    private void showError(Exception error) {
        alertDialog.dismiss();
        Log.e("MainActivity", String.valueOf(error));
        Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the named Apps Script function on the calling thread, so it belongs in a background
     * task. A script-side error comes back as an IOException carrying the text from ErrorHandlers.
     * A success returns the response's "result" value, or null when there is no response.
     */
    private Object run(String function, List<Object> parameters) throws IOException {
        ExecutionRequest request = new ExecutionRequest()
            .setFunction(function)
            .setParameters(parameters);
        Operation op = mService.scripts().run("YOUR_SCRIPT_ID", request).execute();
        if (op.getError() != null) {
            throw new IOException(ErrorHandlers.getScriptError(op));
        }
        return op.getResponse() == null ? null : op.getResponse().get("result");
    }

    /**
     * Fetches the user's forms with "getForms": one row [id, name, last edited, isQuiz, Base64
     * PNG preview] per form.
     */
    private class FormsTask extends AsyncTask<Void, Void, ArrayList<FormData>> {
        private Exception mLastError;

        @Override
        protected void onPreExecute() {
            showDialog(getResources().getString(R.string.getting_forms));
        }

        @Override
        protected ArrayList<FormData> doInBackground(Void... voids) {
            try {
                ArrayList<FormData> result = new ArrayList<>();
                // Each row becomes one FormData built from its id, name, last-edit text and quiz
                // flag; the fifth cell, a Base64 string, is decoded into the preview bytes.
                for (List<Object> row : (List<List<Object>>) run("getForms", new ArrayList<>())) {
                    FormData form = new FormData((String) row.get(0), (String) row.get(1), (String) row.get(2), (Boolean) row.get(3));
                    form.setBmp(Base64.decode((String) row.get(4), Base64.DEFAULT));
                    result.add(form);
                }
                return result;
            } catch (Exception e) {
                mLastError = e;
                // cancel makes AsyncTask call onCancelled instead of onPostExecute, so the null
                // returned next never reaches the list.
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<FormData> result) {
            alertDialog.dismiss();
            // FormAdapter's tap handler keeps the list it was built with, so that list is refilled.
            forms.clear();
            forms.addAll(result);
            formAdapter.setArray(forms);
        }

        @Override
        protected void onCancelled() {
            showError(mLastError);
        }
    }

    private class DeleteTask extends AsyncTask<Void, Void, Void> {
        private final int position;
        private final String formId;
        private Exception mLastError;

        DeleteTask(int position) {
            this.position = position;
            // The id is read on the main thread when the task is built, so the background call
            // does not touch the shared list.
            this.formId = forms.get(position).getFormId();
        }

        @Override
        protected void onPreExecute() {
            showDialog(getResources().getString(R.string.deleting_form));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                List<Object> parameters = new ArrayList<>();
                parameters.add(formId);
                run("deleteForm", parameters);
            } catch (Exception e) {
                mLastError = e;
                // As in FormsTask, cancelling sends the run to onCancelled, and the form stays in
                // the list.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            alertDialog.dismiss();
            // Removes by the position captured at construction: deleting position 2 of five forms
            // leaves four, with the former fourth and fifth now at 2 and 3.
            forms.remove(position);
            formAdapter.setArray(forms);
        }

        @Override
        protected void onCancelled() {
            showError(mLastError);
        }
    }
}
