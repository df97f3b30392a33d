/*
 * Shows the responses of one quiz form, named by the "id" intent extra, in two tabs: summary
 * charts and an individual list. On start it loads the last fetched table from shared preferences
 * and shows its response count. If the device is online, it then runs an AsyncTask that calls a
 * remote Apps Script function. A successful run re-caches the table as JSON, stores the published
 * link, updates the title and passes the data to both fragments. The menu exports the table as
 * CSV, refreshes it, or shares the published link. Running tasks are tracked so onDestroy can
 * cancel them.
 */
package selrotor.developer.g_forms.Quiz;

import selrotor.developer.g_forms.Quiz.Fragments.Individual;
import selrotor.developer.g_forms.Quiz.Fragments.Summary;
import selrotor.developer.g_forms.Quiz.Utils.CredentialInitialiser;
import selrotor.developer.g_forms.Quiz.Utils.ErrorHandlers;
import selrotor.developer.g_forms.Quiz.Utils.NetworkConnection;
import selrotor.developer.g_forms.R;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.script.Script;
import com.google.api.services.script.model.ExecutionRequest;
import com.google.api.services.script.model.Operation;
import com.google.gson.Gson;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import pub.devrel.easypermissions.EasyPermissions;

public class ResponseActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Stays null when CredentialInitialiser returns null. getResponses would then fail inside
     * doInBackground, which ends in onCancelled.
     */
    private Script mService = null;
    private String id;
    /**
     * Row 0 holds the published link then the form name, row 1 holds three cells per question with
     * the title first, and each later row is one response.
     */
    private List<List<Object>> data;
    private AlertDialog dialog;
    /**
     * Grows by one for each refresh so that onDestroy can cancel every task started.
     */
    private ArrayList<ResponseTask> tasks;
    /**
     * Set only in onPostExecute, so it is null until the first fetch in this activity succeeds,
     * even when cached data exists.
     */
    private String publishedLink;
    private Gson gson;
    /**
     * The export name without its extension, kept so the permission callbacks can run the export
     * again.
     */
    private String filepath;

    // Fragment section
    private ArrayList<Fragment> fragments;

    //Credential section
    GoogleAccountCredential mCredential;
    /**
     * Used both for the EasyPermissions request and for the checks in onActivityResult and
     * onPermissionsGranted.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_activity_response);

        //Setting the new toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Initialising fragments
        fragments = new ArrayList<>();
        // The order is relied on: the adapter maps position 0 and 1 to these, and onPostExecute
        // casts index 0 to Summary and index 1 to Individual.
        fragments.add(new Summary());
        fragments.add(new Individual());

        //Everything for paging
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // The tabs take their labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);


        //Dialog components
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = factory.inflate(R.layout.loader_dialog, null);
        GifImageView load = dialogLayout.findViewById(R.id.img);
        //Animating
        GifDrawable drawable = (GifDrawable) load.getDrawable();
        drawable.setSpeed(2f);
        TextView info = dialogLayout.findViewById(R.id.text);
        info.setText(getResources().getString(R.string.getting_responses));

        // This one loader dialog is shown and dismissed by every ResponseTask.
        dialog = new AlertDialog.Builder(this).setView(dialogLayout).create();
        // The form id serves as the script parameter and as the shared-preferences key for this
        // form's cached table.
        id = getIntent().getStringExtra("id");

        //Initialising credentials
        Pair<GoogleAccountCredential, Script> credentials = CredentialInitialiser.initialiseCredentials(this);
        // Without credentials mService stays null and the fetch fails inside the background task.
        if(credentials != null) {
            mCredential = credentials.first;
            mService = credentials.second;
        }

        gson = new Gson(); // Get Gson object
        SharedPreferences mPrefs = getSharedPreferences("MYPREF", MODE_PRIVATE);
        String json = mPrefs.getString(id, null); // getting value

        // Gson parses into plain lists and turns every JSON number into a Double. A null string,
        // meaning no cache, gives null, so data stays null until a fetch succeeds.
        data = (List<List<Object>>) gson.fromJson(json, Object.class);
        // The first two rows are the metadata and header rows, so a cached table of 5 rows shows
        // "Responses: 3".
        if(data != null) getSupportActionBar().setTitle(getResources().getString(R.string.responses) + ": " + (data.size()-2));
        tasks = new ArrayList<>();
        refreshData();


    }

    /**
     * Method responsible for calling async task to update UI
     */
    private void refreshData() {
        // When offline, nothing is fetched and any cached table stays on screen.
        if (NetworkConnection.isDeviceOnline(this)) {
            ResponseTask task = new ResponseTask();
            tasks.add(task); //add this task to arraylist to cancel in case activity is destroyed.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method returns the path of the file in .csv format and handles creation of new file
     * @param filename Name of the file returned by user(EditText)
     * @return Path
     */
    private String saveAsCSV(String filename) {

        //Saving in global variable to use when we get permission
        this.filepath = filename;

        // The permission request does not stop the export below. If permission is granted later,
        // onPermissionsGranted runs the export again with the saved filepath.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Do not have permissions. So requesting first.
            if (EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "Kindly turn on Storage permission to enable this feature", Toast.LENGTH_LONG)
                        .show();
            }
            EasyPermissions.requestPermissions(this, "This app needs Storage permission to store responses",
                    REQUEST_STORAGE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }

        try {
            // The file goes in the app-specific external files directory, named after the user's
            // text plus ".csv".
            File file = new File(getExternalFilesDir(null), filename+".csv");
            CSVWriter writer = new CSVWriter(new FileWriter(file.getAbsolutePath()));
            List<String[]> parsedData = new ArrayList<>();
            // Row 1 carries three cells per question, so a header row of 9 cells gives 3 questions
            // and 4 CSV columns, the last being "Marks".
            int questionCount = (data.get(1).size()/3);

            //Arranging into headers list
            String[] headers = new String[questionCount+1];
            // Index i*3 picks the first cell of each triple, which is the question title.
            for(int i=0; i<questionCount; i++) headers[i] = String.valueOf(data.get(1).get(i*3));
            headers[questionCount] = "Marks";
            parsedData.add(headers);

            // Starts at 2 to skip the metadata row and the header row.
            for(int i=2; i<data.size(); i++) {
                List<Object> row = data.get(i);
                String[] t = new String[questionCount+1];
                int marksHere = 0;
                for(int j=0;j<questionCount;j++) {
                    // Each answer cell is a list whose first item is the answer text and whose
                    // second is the marks for it.
                    List<Object> response = (List<Object>) row.get(j);
                    Log.d("Export", String.valueOf(response));
                    String text = String.valueOf(response.get(0));
                    t[j] = text;
                    // The cached table read back by Gson holds marks as doubles ("5.0").
                    marksHere += (int) Double.parseDouble(String.valueOf(response.get(1)));
                }
                // Each cell's marks are parsed from their string form and truncated before
                // summing, so cells of 5.0 and 2.5 give 5 + 2 = 7.
                t[questionCount] = String.valueOf(marksHere);
                parsedData.add(t);
            }
            // The header row was added first, so it is written as the first CSV line.
            writer.writeAll(parsedData);
            writer.close();
            return file.getAbsolutePath();
        } catch(IOException e) {
            e.printStackTrace();
        }
        // The click handler treats null as failure, shows a retry toast and closes the export
        // dialog.
        return null; //Null response. Not successful export
    }

    private void showDialog() {
        dialog.show();
        // Clears the window background so only the inflated loader layout is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.form_response_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.share) {
            // data comes from the cache or a finished fetch, so it can still be null on the first
            // visit while loading.
            if(data == null) {
                Toast.makeText(this, getResources().getString(R.string.please_wait),Toast.LENGTH_SHORT).show();
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = getLayoutInflater().inflate(R.layout.export_data_dialog,null);
            builder.setView(v);
            // This local dialog hides the loader field, so the dismiss inside the listener closes
            // the export dialog.
            AlertDialog dialog = builder.create();
            EditText et = v.findViewById(R.id.name_et);
            Button button = v.findViewById(R.id.save_btn);
            TextView text = v.findViewById(R.id.message);

            //Setting the initial default name (Form's name)
            et.setText((String) data.get(0).get(1));

            button.setOnClickListener(view -> {
                // The same button does two jobs. Its label decides whether it saves the CSV or
                // opens the file already saved.
                if(button.getText().toString().equals("Open File")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // After a save the text field holds the absolute path. The authority must
                    // match a FileProvider declared in the manifest, or getUriForFile throws.
                    intent.setDataAndType(FileProvider.getUriForFile(this, "com.example.googleforms.fileprovider", new File(et.getText().toString())),"text/csv"); //Setting the type
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(Intent.createChooser(intent, "Open file"));
                    } catch(ActivityNotFoundException e) {
                        Toast.makeText(ResponseActivity.this, "Install Sheets app to open",Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A non-null result is the absolute path of the written file.
                    String response = saveAsCSV(et.getText().toString());
                    if(response==null) {
                        //Some error occurred
                        Toast.makeText(this, getResources().getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        return;
                    }
                    // The path is put back into the text field and the button relabelled, so the
                    // next tap opens the file.
                    text.setText(getResources().getString(R.string.file_saved_here));
                    et.setText(response);
                    button.setText(getResources().getString(R.string.open_file));
                }
            });
            dialog.show();


        } else if(id == R.id.refresh) {
            refreshData();
        } else {
            // Any other item shares the published link, which needs one successful fetch first.
            if(publishedLink == null) {
                Toast.makeText(this, getResources().getString(R.string.please_wait),Toast.LENGTH_SHORT).show();
                return true;
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, publishedLink);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share URL via"));
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied on this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs the export again with the saved name when a result arrives for the storage request
        // code with RESULT_OK.
        if(requestCode == REQUEST_STORAGE_PERMISSION && resultCode == RESULT_OK) {
            saveAsCSV(filepath);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The returned path is not shown anywhere here. The file is only written.
        if(requestCode == REQUEST_STORAGE_PERMISSION) saveAsCSV(filepath);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

   /**
    * Fetches the response table off the main thread. On success it updates the cache and UI; on
    * failure it reports through onCancelled.
    */
   private class ResponseTask extends AsyncTask<Void, Void, Object> {

       /**
        * Holds the exception from doInBackground so onCancelled can log it.
        */
       private Exception mLastError;

       /**
        * Shows a pre Loading diaglog box here.
        */
       @Override
       protected void onPreExecute() {
           showDialog();
       }

       @Override
       protected Object doInBackground(Void... voids) {
           try {
               return getResponses();
           } catch(Exception e) {
               mLastError = e;
               // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the null
               // result below never reaches the UI code.
               cancel(true);
               return null;
           }
       }

       @Override
       protected void onPostExecute(Object output) {
           // The raw result is turned back into JSON for both the cache and the Individual
           // fragment.
           String json = gson.toJson(output);
           Log.d("Charts",json);
           SharedPreferences mPrefs = getSharedPreferences("MYPREF", MODE_PRIVATE);
           SharedPreferences.Editor prefsEditor = mPrefs.edit();
           // apply writes the cache asynchronously, keyed by the form id, and replaces the
           // previous copy.
           prefsEditor.putString(ResponseActivity.this.id, json).apply();
           data = (List<List<Object>>)output; //setting the data
           // The published link is the first cell of the metadata row.
           publishedLink = (String) data.get(0).get(0);
           // With no responses the table has only two rows, so the title keeps its earlier value.
           // The fragments then get the raw result and its JSON.
           if(data.size()>2) getSupportActionBar().setTitle("Responses: "+(data.size()-2));

           ((Summary)fragments.get(0)).dataToCharts(output, ResponseActivity.this);
           ((Individual)fragments.get(1)).setDataToList(json, ResponseActivity.this);

           // Closes the shared loader dialog only after both fragments have their data.
           dialog.dismiss();
       }

       /**
        * Method to get response data
        * @return List containing all the data required
        * @throws IOException
        */
       private Object getResponses() throws IOException, GoogleAuthException {
           // The script function takes one argument, the form id.
           List<Object> params = new ArrayList<>();
           params.add(id);
           ExecutionRequest request = new ExecutionRequest()
                   .setFunction("getResp")
                   .setParameters(params);

           // execute() blocks until the script finishes, which is why this runs only inside
           // doInBackground.
           Operation op = mService.scripts().run("YOUR_SCRIPT_ID", request).execute();

           // A script-side error becomes an IOException that carries the message built by
           // ErrorHandlers.
           if(op.getError()!=null) {
               throw new IOException(ErrorHandlers.getScriptError(op));
           }
           // The script's return value is the table read by onPostExecute.
           if (op.getResponse() != null && op.getResponse().get("result") != null) {
               return op.getResponse().get("result");
           }
           // A run with no result is a failure too, so the cached table stays.
           throw new IOException("The script returned no result");
       }
       @Override
       protected void onCancelled() {
           // Reached after a failed fetch, and also when onDestroy cancels a running task.
           dialog.dismiss();
           Toast.makeText(ResponseActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
           if (mLastError != null) {
               Log.e("Responses", mLastError.toString());
           } else {
               Log.e("Responses", "An error occured here");
           }
       }
   }


    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragments created in onCreate rather than new ones, so onPostExecute
            // updates the same instances the pager shows.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only positions 0 and 1 exist; any other position falls through to null.
            switch(position) {
                case 0: return "SUMMARY";
                case 1: return "INDIVIDUAL";
            }

            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(true) can interrupt a running fetch and stops onPostExecute from touching the
        // destroyed activity.
        for(int i=0;i<tasks.size();i++) {
            if(tasks.get(i) != null) {
                tasks.get(i).cancel(true);
            }
        }
        super.onDestroy();
    }
}
