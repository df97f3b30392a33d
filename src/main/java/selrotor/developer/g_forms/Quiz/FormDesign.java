/*
 * Builds and edits a quiz as a vertical stack of inflated question cards inside root, and
 * exchanges it with Google Apps Script functions as a JSON array. Element 0 of that array is a
 * header object (name, description, email, limit, summary, preview), and each later element is one
 * question with type, title, desc, an optional id and a typedata object holding points and, for
 * choice questions, parallel cols and ans arrays. extractForm turns such an array into cards and
 * createForm reads the cards back into one, so both depend on the same card layout: type, ques and
 * desc text views, a score number button, and a holder whose child 0 is the add-choice button.
 * onCreate picks the source (a remote form fetched by EditTask, a draft from the DRAFTS
 * preferences, or a built-in starter quiz), FormCreateTask submits it, and the back key offers to
 * store a draft. The email, limit, summary and draft flags are shared state written by header
 * parsing and the settings dialog and read on submit.
 */
package selrotor.developer.g_forms.Quiz;

import selrotor.developer.g_forms.Fragments.SendFormDialog;
import selrotor.developer.g_forms.Quiz.Utils.CredentialInitialiser;
import selrotor.developer.g_forms.Quiz.Utils.ErrorHandlers;
import selrotor.developer.g_forms.Quiz.Utils.NetworkConnection;
import selrotor.developer.g_forms.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cepheuen.elegantnumberbutton.view.ElegantNumberButton;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.script.Script;
import com.google.api.services.script.model.ExecutionRequest;
import com.google.api.services.script.model.Operation;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FormDesign extends AppCompatActivity {

    /**
     * Question cards are children from index 2 on, and both extractForm and createForm index from
     * 2, so nothing else may be inserted before the cards.
     */
    private LinearLayout root;
    private Gson gson = new Gson();
    /**
     * Listeners are shared by every card so that cards added by the user and cards rebuilt from
     * JSON behave the same.
     */
    private View.OnClickListener oclDel, oclAdd, oclTrash, oclRadio;
    private AlertDialog alertDialog;
    private TextView loaderText;
    private Script mService = null;
    /**
     * previewLink comes from the header's "preview" key and goes back out on submit; an empty
     * value disables sharing. id is either a remote form id or a draft key, and drafts are stored
     * under "Q" + id.
     */
    private String previewLink = "", id;
    GoogleAccountCredential mCredential;
    /**
     * When draft is true, submit sends "new:" instead of id, and refresh and share are turned off.
     */
    private boolean email = false, limit = true, summary = false, draft = false;
    private RelativeLayout rel_par;
    private NativeAd nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_activity_form_design);

        // One loader dialog is built here and reused by showDialog for both background tasks; only
        // its text changes.
        View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loader_dialog, null);
        GifImageView gifImg = view.findViewById(R.id.img);
        GifDrawable gifDrawable = (GifDrawable) gifImg.getDrawable();
        gifDrawable.setSpeed(2);
        loaderText = view.findViewById(R.id.text);
        alertDialog = new AlertDialog.Builder(this).setView(view).create();

        // The credential and the Script service come back as a pair, and mService is what both
        // tasks call.
        Pair<GoogleAccountCredential, Script> credentials = CredentialInitialiser.initialiseCredentials(this);
        mCredential = credentials.first;
        mService = credentials.second;

        rel_par = findViewById(R.id.rel_par);
        // The cancel button sits inside a choice row whose parent is the holder, so removing the
        // button's parent from its grandparent deletes only that row.
        oclDel = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewManager) view.getParent().getParent()).removeView((View) view.getParent());
            }
        };
        oclRadio = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each choice row holds its own radio, so the tapped one unchecks the others in its
                // holder (child 0 is the add-choice button).
                ViewGroup holder = (ViewGroup) view.getParent().getParent();
                for (int i = 1; i < holder.getChildCount(); i++)
                    ((RadioButton) holder.getChildAt(i).findViewById(R.id.radio)).setChecked(holder.getChildAt(i) == view.getParent());
            }
        };
        // The add-choice button's tag, "box1" or "circle1", decides which control stays visible.
        // pos is the holder's child count, so the new row goes at the end. pos == 1 means the
        // holder holds only the add button, so the first choice starts checked. For example, on an
        // empty Multiple Choice card the first radio is pre-checked, which already meets
        // createForm's exactly-one rule.
        oclAdd = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = (String) view.getTag();
                View choice = getLayoutInflater().inflate(R.layout.quiz_choice_item, null);
                int pos = ((ViewGroup) view.getParent()).getChildCount();
                if (tag.equals("box1")) {
                    choice.findViewById(R.id.radio).setVisibility(View.GONE);
                    if (pos == 1) ((CheckBox) choice.findViewById(R.id.checkbox)).setChecked(true);
                } else if (tag.equals("circle1")) {
                    choice.findViewById(R.id.checkbox).setVisibility(View.GONE);
                    if (pos == 1) ((RadioButton) choice.findViewById(R.id.radio)).setChecked(true);
                    choice.findViewById(R.id.radio).setOnClickListener(oclRadio);
                }
                choice.findViewById(R.id.cancel).setOnClickListener(oclDel);
                ((ViewGroup) view.getParent()).addView(choice, pos);
            }
        };
        // The trash button is three levels below the card view that was added to root, so removing
        // the great-grandparent drops the whole card. A trashed card that carried a remote id is
        // then missing from the submitted array.
        oclTrash = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                root.removeView((View) view.getParent().getParent().getParent());
            }
        };
        // These must be set before extractForm runs further down, since every card is added with
        // params and every add-choice button with params2.
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 0, 0);
        params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root = findViewById(R.id.root);
        // An "id" extra means an existing remote form. It is fetched asynchronously, and EditTask
        // shows the editor again when done.
        id = getIntent().getStringExtra("id");
        if (id != null)
            refreshData();
        else {
            // With a "draft-id" extra the stored JSON is loaded. Only ids containing "DRAFT" set
            // the draft flag, so a draft saved while editing a remote form keeps that form's id
            // and is later submitted as an update to it.
            id = getIntent().getStringExtra("draft-id");
            findViewById(R.id.btn_create_item).setVisibility(View.VISIBLE);
            findViewById(R.id.scroll).setVisibility(View.VISIBLE);
            if (id != null) {
                SharedPreferences preferences = getSharedPreferences("DRAFTS", Context.MODE_PRIVATE);
                String formStr = preferences.getString("Q" + id, null);
                // If nothing is stored under the key, fromJson returns null and extractForm
                // returns without touching the views.
                extractForm(gson.fromJson(formStr, Object.class));
                if (id.contains("DRAFT"))
                    draft = true;
            } else {
                // A brand-new quiz is seeded with a header and two zero-point Short Answer
                // questions, Name and Email, and counts as a draft.
                draft = true;
                extractForm(gson.fromJson("[{\"name\":\"Quiz Form\",\"description\":\"\",\"email\":false,\"limit\":true,\"summary\":false,\"preview\":\"\"},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{\"points\":\"0\"}},{\"type\":\"Short Answer\",\"title\":\"Email\",\"desc\":\"\",\"typedata\":{\"points\":\"0\"}}]", Object.class));
            }
        }

        // Opens a picker dialog; every child of its container shares one listener, and the id of
        // the tapped child decides the question type.
        findViewById(R.id.btn_create_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder b = new AlertDialog.Builder(FormDesign.this);
                View v = getLayoutInflater().inflate(R.layout.quiz_item_dialog_layout, null);
                ViewGroup parent = v.findViewById(R.id.container);
                b.setView(v);
                final AlertDialog d = b.create();
                View.OnClickListener ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View v = getLayoutInflater().inflate(R.layout.quiz_base_form_item_layout, null);
                        v.findViewById(R.id.trash).setOnClickListener(oclTrash);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 20, 0, 0);
                        // Choice types get an add-choice button placed first in the holder and
                        // tagged to match, which is the child-0 position createForm and oclRadio
                        // rely on.
                        switch (view.getId()) {
                            case R.id.lin1:
                                ((TextView) v.findViewById(R.id.type)).setText("Short Answer");
                                ((TextView) v.findViewById(R.id.instructions)).setText(R.string.short_answer_instruction);
                                break;
                            case R.id.lin3:
                                ((TextView) v.findViewById(R.id.type)).setText("Multiple Choice");
                                View addCircle = getLayoutInflater().inflate(R.layout.quiz_add_choice_btn, null);
                                addCircle.setOnClickListener(oclAdd);
                                addCircle.setTag("circle1");
                                ((LinearLayout) v.findViewById(R.id.holder)).addView(addCircle, params2);
                                ((TextView) v.findViewById(R.id.instructions)).setText(R.string.mcq_instruction);
                                break;
                            case R.id.lin4:
                                ((TextView) v.findViewById(R.id.type)).setText("Checkboxes");
                                View addBox = getLayoutInflater().inflate(R.layout.quiz_add_choice_btn, null);
                                addBox.setOnClickListener(oclAdd);
                                addBox.setTag("box1");
                                ((LinearLayout) v.findViewById(R.id.holder)).addView(addBox, params2);
                                ((TextView) v.findViewById(R.id.instructions)).setText(R.string.checkbox_instruction);
                        }
                        // The scroll is delayed so that the new card has been laid out before the
                        // view scrolls to the bottom.
                        d.dismiss();
                        root.addView(v, params);
                        final ScrollView scroll = findViewById(R.id.scroll);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scroll.fullScroll(View.FOCUS_DOWN);
                            }
                        }, 350);
                    }
                };
                for (int i = 0; i < parent.getChildCount(); i++)
                    parent.getChildAt(i).setOnClickListener(ocl);
                d.show();
            }
        });

        setupBannerAd();
    }

    @Override
    protected void onDestroy() {
        // Releases the native ad when the activity goes away.
        if (nativeAd != null)
            nativeAd.destroy();
        super.onDestroy();
    }

    /**
     * Loads a native ad into the parent container. On success, the temptxt view is hidden and the
     * rendered ad fills the container. Errors are ignored, so temptxt stays in place if loading
     * fails.
     */
    private void setupBannerAd() {
        LinearLayout adContainer = findViewById(R.id.parent);
        nativeAd = new NativeAd(this, "YOUR_NATIVE_AD_PLACEMENT_ID");
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                findViewById(R.id.temptxt).setVisibility(View.GONE);
                View nativeAdView = NativeAdView.render(FormDesign.this, nativeAd);
                adContainer.addView(nativeAdView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
    }

    /**
     * Fetches only when the device is online; otherwise it shows a toast and the current views
     * stay as they are.
     */
    private void refreshData() {
        if (NetworkConnection.isDeviceOnline(this)) {
            new EditTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this, "No network connection available...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * INVISIBLE keeps the scroll view and button in the layout while loading, so the screen does
     * not reflow when they come back.
     */
    private void toggleVisibility(boolean flag) {
        if (flag) {
            rel_par.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
            rel_par.findViewById(R.id.btn_create_item).setVisibility(View.VISIBLE);
        } else {
            rel_par.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
            rel_par.findViewById(R.id.btn_create_item).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears the dialog window's background so only the inflated loader view is visible.
     */
    private void showDialog(String text) {
        loaderText.setText(text);
        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * A null response leaves the views unchanged. Otherwise every card is removed and the views
     * are rebuilt from the array. The header keys name, description, preview, email, limit and
     * summary are all read with get(...).getAs..., so each must be present in element 0.
     */
    private void extractForm(Object response) {
        if (response == null)
            return;
        // The first two children of root hold the form title and description
        while (root.getChildCount() > 2)
            root.removeView(root.getChildAt(2));
        Log.d("Remake", gson.toJson(response));
        JsonArray array = gson.toJsonTree(response).getAsJsonArray();
        JsonObject obj = array.get(0).getAsJsonObject();
        ((EditText) root.findViewById(R.id.form_title)).setText(obj.get("name").getAsString());
        ((EditText) root.findViewById(R.id.form_description)).setText(obj.get("description").getAsString());
        previewLink = obj.get("preview").getAsString();
        email = obj.get("email").getAsBoolean();
        limit = obj.get("limit").getAsBoolean();
        summary = obj.get("summary").getAsBoolean();
        for (int i = 1; i < array.size(); i++) {
            obj = array.get(i).getAsJsonObject();
            Log.i("FormDesign", obj.toString());
            View v = getLayoutInflater().inflate(R.layout.quiz_base_form_item_layout, null);
            ((TextView) v.findViewById(R.id.type)).setText(obj.get("type").getAsString());
            ((TextView) v.findViewById(R.id.ques)).setText(obj.get("title").getAsString());
            ((TextView) v.findViewById(R.id.desc)).setText(obj.get("desc").getAsString().trim());
            v.findViewById(R.id.trash).setOnClickListener(oclTrash);
            // The card's tag holds the remote question id. createForm reads it back so existing
            // questions keep their id, while cards added in the editor carry null.
            v.setTag(obj.get("id") == null ? null : obj.get("id").getAsString());
            // break parseTypeData leaves this labelled block early. Short Answer and unknown types
            // keep their points but get no choices, and unknown types also get no instructions.
            // Cards with no typedata keep the number button's default.
            parseTypeData:
            if (obj.get("typedata") != null) {
                JsonObject typeData = obj.get("typedata").getAsJsonObject();
                String score = typeData.get("points").getAsString();
                ((ElegantNumberButton) v.findViewById(R.id.score)).setNumber(score);
                TextView instructions = v.findViewById(R.id.instructions);
                String type = obj.get("type").getAsString();
                switch (type) {
                    case "Multiple Choice":
                        instructions.setText(R.string.mcq_instruction);
                        break;
                    case "Checkboxes":
                        instructions.setText(R.string.checkbox_instruction);
                        break;
                    case "Short Answer":
                        ((TextView) v.findViewById(R.id.type)).setText("Short Answer");
                        instructions.setText(R.string.short_answer_instruction);
                        break parseTypeData;
                    default:
                        break parseTypeData;
                }
                // cols and ans are parallel: cols[j] is the text of choice j and ans[j] says
                // whether it is correct. For example, cols ["3","4"] with ans [false,true] gives
                // two rows with the second one checked.
                JsonArray cols = typeData.get("cols").getAsJsonArray();
                JsonArray ans = typeData.get("ans").getAsJsonArray();
                // The add button is added before the choices so that it sits at child 0, and the
                // loop below appends each choice after it.
                View choice = getLayoutInflater().inflate(R.layout.quiz_add_choice_btn, null);
                choice.setOnClickListener(oclAdd);
                ((LinearLayout) v.findViewById(R.id.holder)).addView(choice, params2);
                // The type text is reset here because any type other than Checkboxes that reaches
                // this point is shown as Multiple Choice.
                if (obj.get("type").getAsString().equals("Checkboxes")) {
                    choice.setTag("box1");
                    ((TextView) v.findViewById(R.id.type)).setText("Checkboxes");
                } else {
                    choice.setTag("circle1");
                    ((TextView) v.findViewById(R.id.type)).setText("Multiple Choice");
                }
                for (int j = 0; j < cols.size(); j++) {
                    choice = getLayoutInflater().inflate(R.layout.quiz_choice_item, null);
                    if (type.equals("Checkboxes")) {
                        choice.findViewById(R.id.radio).setVisibility(View.GONE);
                        if (ans.get(j).getAsBoolean())
                            ((CheckBox) choice.findViewById(R.id.checkbox)).setChecked(true);
                    } else if (type.equals("Multiple Choice")) {
                        choice.findViewById(R.id.checkbox).setVisibility(View.GONE);
                        if (ans.get(j).getAsBoolean())
                            ((RadioButton) choice.findViewById(R.id.radio)).setChecked(true);
                        choice.findViewById(R.id.radio).setOnClickListener(oclRadio);
                    }
                    choice.findViewById(R.id.cancel).setOnClickListener(oclDel);
                    ((EditText) choice.findViewById(R.id.text)).setText(cols.get(j).getAsString());
                    ((LinearLayout) v.findViewById(R.id.holder)).addView(choice);
                }
            }
            root.addView(v, params);
        }
        // The whole editor becomes visible only after loading, which also covers a fresh quiz or a
        // draft loaded in onCreate.
        rel_par.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.form_design_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == R.id.refresh) {
            // Refresh is skipped for drafts, whose id is null or a local DRAFT key rather than a
            // remote form id.
            if (!draft)
                refreshData();
        } else if (pos == R.id.submit) {
            // Only "Yes" starts FormCreateTask; "Cancel" and "No" just dismiss the dialog.
            if (NetworkConnection.isDeviceOnline(this)) {
                new AlertDialog.Builder(this).setTitle("Warning").
                        setMessage("If any form item/question is trashed, it will lead to deletion of responses collected corresponding to that form item. Do you wish to continue ?")
                        .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new FormCreateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        dialog.dismiss();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                Toast.makeText(this, "No network connection available...", Toast.LENGTH_SHORT).show();
            }
        } else if (pos == R.id.settings) {
            // The checkboxes are preloaded from the flags, and the flags change only when save is
            // tapped, so cancel discards the edits. The new values reach the server only through
            // the header that createForm writes on the next submit or draft save.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = getLayoutInflater().inflate(R.layout.quiz_form_settings_dialog, null);
            ((CheckBox) v.findViewById(R.id.email)).setChecked(email);
            ((CheckBox) v.findViewById(R.id.limit)).setChecked(limit);
            ((CheckBox) v.findViewById(R.id.summary)).setChecked(summary);
            builder.setView(v);
            final AlertDialog d = builder.create();
            View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.save) {
                        email = ((CheckBox) v.findViewById(R.id.email)).isChecked();
                        limit = ((CheckBox) v.findViewById(R.id.limit)).isChecked();
                        summary = ((CheckBox) v.findViewById(R.id.summary)).isChecked();
                    }
                    d.dismiss();
                }
            };
            v.findViewById(R.id.save).setOnClickListener(ocl);
            v.findViewById(R.id.cancel).setOnClickListener(ocl);
            d.show();
        } else {
            // Any other menu item shares the preview link. It does nothing when there is no link
            // and is refused for drafts.
            if (previewLink != null && !previewLink.equals("")) {
                if (draft) {
                    Toast.makeText(this, "Not available for draft", Toast.LENGTH_SHORT).show();
                    return true;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, previewLink);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share URL via"));
            }
        }
        return true;
    }

    /**
     * Reverses extractForm, reading the current cards into the same array format. An empty title
     * becomes "Quiz Title". An invalid choice question throws Error, which both callers catch. The
     * question number in the message is the root index i, so the first card is reported as
     * question 2.
     */
    private JsonArray createForm() throws Error {
        JsonArray data = new JsonArray();
        JsonObject header = new JsonObject();
        String title = ((EditText) root.findViewById(R.id.form_title)).getText().toString();
        header.addProperty("name", title.equals("") ? "Quiz Title" : title);
        header.addProperty("description", ((EditText) root.findViewById(R.id.form_description)).getText().toString());
        header.addProperty("email", email);
        header.addProperty("limit", limit);
        header.addProperty("summary", summary);
        if (previewLink == null)
            previewLink = "";
        header.addProperty("preview", previewLink);
        data.add(header);
        for (int i = 2; i < root.getChildCount(); i++) {
            // The id is read from item_root's parent, which is the view that extractForm tagged.
            LinearLayout item = root.getChildAt(i).findViewById(R.id.item_root);
            LinearLayout container = item.findViewById(R.id.holder);
            String type = ((TextView) item.findViewById(R.id.type)).getText().toString();
            JsonObject obj = new JsonObject();
            obj.addProperty("type", type);
            obj.addProperty("title", ((TextView) item.findViewById(R.id.ques)).getText().toString());
            obj.addProperty("desc", ((TextView) item.findViewById(R.id.desc)).getText().toString());
            obj.addProperty("id", ((View) item.getParent()).getTag() == null ? null : ((View) item.getParent()).getTag().toString());
            JsonObject typeData = new JsonObject();
            // Points are taken as the number button's string value, in the same form extractForm
            // passes to setNumber.
            typeData.addProperty("points", ((ElegantNumberButton) item.findViewById(R.id.score)).getNumber());
            switch (type) {
                case "Short Answer":
                    break;
                case "Checkboxes":
                case "Multiple Choice": {
                    JsonArray cols = new JsonArray();
                    JsonArray ans = new JsonArray();
                    // Child 0 of the holder is the "add choice" button
                    int pos = 1, checked = 0;
                    // A blank row is skipped entirely, both its text and its check state, so cols
                    // and ans keep the same length and a checked blank row does not count. For
                    // example, rows "A" (checked), "" (checked), "B" give cols [A,B], ans
                    // [true,false] and checked = 1.
                    while (pos < container.getChildCount()) {
                        String choice = ((EditText) container.getChildAt(pos).findViewById(R.id.text)).getText().toString();
                        if (choice.equals("")) {
                            pos++;
                            continue;
                        }
                        cols.add(choice);
                        if (type.equals("Checkboxes"))
                            ans.add(((CheckBox) container.getChildAt(pos).findViewById(R.id.checkbox)).isChecked());
                        else ans.add(((RadioButton) container.getChildAt(pos).findViewById(R.id.radio)).isChecked());
                        if (ans.get(ans.size() - 1).getAsBoolean())
                            checked++;
                        pos++;
                    }
                    // Multiple Choice needs exactly one correct option and Checkboxes needs at
                    // least one. Short Answer is not checked.
                    if (type.equals("Multiple Choice")) {
                        if (checked != 1)
                            throw new Error("Multiple Choice question " + i + " needs to have 1 option selected but has " + checked);
                    } else if (type.equals("Checkboxes")) {
                        if (checked == 0)
                            throw new Error("Checkboxe question " + i + " needs to have atleast one option selected");
                    }
                    typeData.add("cols", cols);
                    typeData.add("ans", ans);
                    break;
                }
            }
            // Short Answer items still carry a typedata object, holding only points.
            obj.add("typedata", typeData);
            data.add(obj);
        }
        Log.d("FormDesign", data.toString());
        return data;
    }

    /**
     * The back key always goes through the draft prompt instead of closing the activity directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitByBackKey();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * "Yes" stores the quiz under "Q" + id in DRAFTS. A quiz with no id gets "DRAFT" plus its
     * title, so two new quizzes saved with the same title share one key and the later save
     * replaces the earlier one. "No" closes without saving.
     */
    protected void exitByBackKey() {
        new AlertDialog.Builder(this).setTitle("Warning")
                .setMessage("Unsaved changes will be lost. Would you like to store it as a draft ?")
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences preferences = getSharedPreferences("DRAFTS", Context.MODE_PRIVATE);
                        if (id == null)
                            id = "DRAFT" + ((EditText) root.findViewById(R.id.form_title)).getText().toString();
                        // A quiz that createForm refuses is not saved: the editor stays open
                        // with the reason.
                        try {
                            // apply() writes in the background, so finish() below does not wait
                            // for the disk write.
                            preferences.edit()
                                    .putString("Q" + id, gson.toJson(createForm()))
                                    .apply();
                        } catch (Error error) {
                            Toast.makeText(FormDesign.this, error.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Shows the loader, then runs makeForm off the main thread. Any exception is stored and the
     * task is cancelled, so AsyncTask calls onCancelled instead of onPostExecute and the stored
     * message is shown as a toast. On success, the returned URL is offered through SendFormDialog.
     */
    private class FormCreateTask extends AsyncTask<Void, Void, String> {
        private Exception mLastError;

        @Override
        protected void onPreExecute() {
            showDialog("Creating quiz");
        }

        @Override
        protected void onPostExecute(String publishedUrl) {
            try {
                alertDialog.dismiss();
                // A null URL means the script returned no result. Only the loader is closed.
                if (publishedUrl == null)
                    return;
                SendFormDialog.newInstance(publishedUrl)
                        .show(getSupportFragmentManager(), "Send Dialog");
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FormDesign.this);
                SharedPreferences.Editor editor = preferences.edit();
                // This flag is written only after a URL came back, so a failed or empty submit
                // never sets it.
                editor.putBoolean("SHOULD_REFRESH", true);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return makeForm();
            } catch (Exception e) {
                // Cancelling here makes AsyncTask skip onPostExecute and run onCancelled, which
                // reads mLastError.
                cancel(true);
                mLastError = e;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            alertDialog.dismiss();
            if (mLastError != null) {
                Log.e("FormDesign", mLastError.toString());
                Toast.makeText(FormDesign.this, mLastError.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(FormDesign.this, "There was some error. Please try again",
                        Toast.LENGTH_LONG).show();
                Log.e("FormDesign", "An error occured here");
            }
        }

        /**
         * The script receives two parameters: the target (either "new:" for a draft or the form
         * id) and the createForm JSON as a string. A validation Error is wrapped in IOException,
         * whose message is the Error's toString, so the toast reads "java.lang.Error: " followed
         * by the original text.
         */
        private String makeForm() throws IOException, GoogleAuthException {
            List<Object> parameters = new ArrayList<>();
            if (draft)
                parameters.add("new:");
            else
                parameters.add(id);
            try {
                parameters.add(createForm().toString());
            } catch (Error error) {
                throw new IOException(error);
            }
            ExecutionRequest request = new ExecutionRequest()
                    .setFunction("makeForm")
                    .setParameters(parameters);
            String script = "YOUR_MAKE_FORM_SCRIPT_ID";
            // execute() blocks until the script finishes. A script-level error becomes an
            // IOException through ErrorHandlers, and a present "result" is taken to be the
            // published URL string.
            Operation response = mService.scripts().run(script, request).execute();
            if (response.getError() != null) {
                throw new IOException(ErrorHandlers.getScriptError(response));
            }
            if (response.getResponse() != null) {
                if (response.getResponse().get("result") != null) {
                    return (String) response.getResponse().get("result");
                } else return null;
            }
            return null;
        }
    }

    /**
     * Hides the editor and shows the loader, then asks the getFormStructure script for the array
     * describing form id. On success, it caches the raw result as JSON under "object" in the
     * default preferences and rebuilds the cards. A null result is cached as the text "null", and
     * the cards are left as they were.
     */
    private class EditTask extends AsyncTask<Void, Void, Object> {
        private Exception mLastError;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog("Getting form");
            toggleVisibility(false);
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                return getFormStructure();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Object response) {
            toggleVisibility(true);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FormDesign.this);
            preferences.edit().putString("object", gson.toJson(response)).apply();

            // onPostExecute already runs on the main thread, so runOnUiThread executes extractForm
            // immediately, before the loader is dismissed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    extractForm(response);
                }
            });
            alertDialog.dismiss();
        }

        /**
         * Returns the script's "result" value unchanged, already parsed into plain Java lists and
         * maps, which extractForm converts with gson.toJsonTree.
         */
        private Object getFormStructure() throws IOException, GoogleAuthException {
            List<Object> parameters = new ArrayList<>();
            parameters.add(id);
            ExecutionRequest request = new ExecutionRequest()
                    .setFunction("getFormStructure")
                    .setParameters(parameters);
            String script = "YOUR_FORM_STRUCTURE_SCRIPT_ID";
            Operation response = mService.scripts().run(script, request).execute();
            if (response.getError() != null) {
                throw new IOException(ErrorHandlers.getScriptError(response));
            }
            if (response.getResponse() != null) {
                if (response.getResponse().get("result") != null) {
                    return response.getResponse().get("result");
                } else return null;
            }
            return null;
        }

        /**
         * Unlike FormCreateTask, only a generic toast is shown here, and the exception detail goes
         * to the log.
         */
        @Override
        protected void onCancelled() {
            toggleVisibility(true);
            alertDialog.dismiss();
            if (mLastError != null) {
                Log.e("FormDesign", mLastError.toString());
            } else {
                Log.e("FormDesign", "An error occured here");
            }
            Toast.makeText(FormDesign.this, "There was some error. Please try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Assigned once in onCreate and shared by every card and add-choice button added afterwards.
     */
    private LinearLayout.LayoutParams params, params2;

}
