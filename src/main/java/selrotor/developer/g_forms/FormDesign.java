/*
 * Runs the form editor screen. It builds a list of editable question cards from one of three
 * sources: a form fetched through the Apps Script Execution API, a draft saved in the DRAFTS
 * preferences, or one of the built-in JSON templates. extractForm turns a JSON array into views: a
 * metadata object comes first and each later element is one question. createForm walks the same
 * view tree back into that array shape, so both methods must agree on which child index holds
 * what. EditTask fetches the structure and FormCreateTask sends the rebuilt array, each on the
 * thread pool behind a shared loader dialog. The draft flag and the id field decide whether
 * submitting creates a new form or updates an existing one.
 */
package selrotor.developer.g_forms;

import selrotor.developer.g_forms.Fragments.SendFormDialog;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.script.Script;
import com.google.api.services.script.model.ExecutionRequest;
import com.google.api.services.script.model.Operation;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Activity whose root LinearLayout keeps two fixed children at indices 0 and 1 and holds one
 * question card per child from index 2 on. extractForm clears everything past index 1, createForm
 * reads from index 2, and the trash listener removes whole cards from root, so all three depend on
 * that arrangement.
 */
public class FormDesign extends AppCompatActivity {

    /**
     * Container of the fixed title and description fields followed by the question cards; every
     * card is added here with params.
     */
    private LinearLayout root;
    /**
     * params gives cards full width and a 20 pixel top margin; params2 wraps the add-choice
     * buttons to their content size.
     */
    private LinearLayout.LayoutParams params,params2;
    /**
     * Starts empty and is overwritten by extractForm from the metadata "preview" value; the share
     * menu action does nothing while it is empty.
     */
    private String previewLink = "";
    /**
     * Holds the remote form id, a DRAFTS preferences key, or null, depending on which intent extra
     * opened the screen; makeForm and the back-key draft save both read it.
     */
    private String id;
    private Gson gson;
    /**
     * Parent of the scroll view and add button; toggleVisibility looks both up inside it, and
     * extractForm makes it visible once cards are built.
     */
    private RelativeLayout rel_par;
    /**
     * Shared loader dialog whose message is set by showDialog; both async tasks dismiss it when
     * they finish or are cancelled.
     */
    private AlertDialog alertDialog;
    private TextView loaderText;
    /**
     * Spinner choices for the low end of a linear scale; because the values are 0 and 1, a value's
     * index equals the value itself, which extractForm relies on when restoring a selection.
     */
    private Integer[] lowValues;
    /**
     * Spinner choices for the high end, starting at 3, so a value v sits at index v - 3 (for
     * example, 5 is at index 2).
     */
    private Integer[] highValues;
    private NativeAd nativeAd;

    /**
     * Form settings mirrored into the metadata object; extractForm overwrites them from loaded
     * data, and the settings dialog changes them only when Save is pressed.
     */
    private boolean email=false;
    private boolean limit=true;
    private boolean edit=false;
    private boolean summary=false;
    /**
     * True for templates and for drafts whose key contains "DRAFT"; when set, refresh is skipped,
     * sharing is refused, and makeForm asks for a new form instead of passing id.
     */
    private boolean draft=false;

    private static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * Execution API client built by initialiseCredentials; both tasks call scripts().run on it, so
     * it must be built before either task starts.
     */
    private Script mService = null;
    private static final String[] SCOPES = {
        "https://www.googleapis.com/auth/drive",
        "https://www.googleapis.com/auth/forms",
    };
    private static final String TAG = "MainActivity";
    /**
     * OAuth2 credential with Drive and Forms scopes; initialiseCredentials picks its account and
     * wraps it as the request initializer for mService.
     */
    GoogleAccountCredential mCredential;

    /**
     * The three shared click handlers are attached to views created both in the add-item dialog
     * and in extractForm, so they work out their targets from the clicked view's position in the
     * tree.
     */
    private View.OnClickListener oclDel;
    private View.OnClickListener oclAdd;
    private View.OnClickListener oclTrash;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_design);
        setContentView(R.layout.activity_form_design);
        // Builds the loader dialog once from loader_dialog; showDialog only swaps its text and
        // shows it.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.loader_dialog,null);
        GifImageView imageView = view.findViewById(R.id.img);
        GifDrawable drawable = (GifDrawable) imageView.getDrawable();
        // Plays the animated loader at twice its normal speed.
        drawable.setSpeed(2);
        loaderText = view.findViewById(R.id.text);
        alertDialog = new AlertDialog.Builder(this).setView(view).create();
        gson = new Gson();
        // Retries on the credential back off exponentially; the scope list is fixed here and
        // cannot change after creation.
        mCredential = GoogleAccountCredential.usingOAuth2(
            getApplicationContext(), Arrays.asList(SCOPES))
            .setBackOff(new ExponentialBackOff());
        // Must run after mCredential is assigned, because the client it builds uses mCredential as
        // its request initializer.
        initialiseCredentials();
        rel_par = findViewById(R.id.rel_par);
        //listeners which defines the on click actions of buttons in dynamic views
        oclDel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewManager) v.getParent().getParent()).removeView((View)v.getParent());
            }
        };

        oclAdd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tags tell the handler which list it serves: num1 for dropdown choices, num2 for
                // grid rows, circle1 or box1 for single-list choices that end in an "other"
                // switch, and circle2 or box2 for grid columns.
                String tag = (String) v.getTag();
                View view = getLayoutInflater().inflate(R.layout.choice_item,null);
                // Child count of the list before adding, used both to number the new row and to
                // choose where to insert it.
                int pos = ((ViewGroup)v.getParent()).getChildCount();

                // Numbered rows hide the bullet image. A dropdown list holds the add button and
                // then its items, so with the button and 2 items the count is 3 and the new row
                // reads "3.". createForm skips the first two children of a grid list, so for num2
                // one is subtracted: four children give "3.".
                if(tag.equals("num1") || tag.equals("num2")){
                    int pos2 = tag.equals("num2") ? pos-1 : pos;
                    view.findViewById(R.id.img).setVisibility(View.GONE);
                    view.findViewById(R.id.cancel).setOnClickListener(oclDel);
                    ((TextView)view.findViewById(R.id.pos)).setText(pos2+".");
                    ((ViewGroup)v.getParent()).addView(view);
                }
                else {
                    // Stays 0 for any tag not matched below, which sets no image.
                    int val = 0;
                    if(tag.equals("box1")||tag.equals("box2")){
                        val = R.drawable.square;
                    }
                    if(tag.equals("circle1")||tag.equals("circle2")){
                        val = R.drawable.rectangle_rounded_corners;
                    }
                    ((ImageView)view.findViewById(R.id.img)).setImageResource(val);
                    view.findViewById(R.id.cancel).setOnClickListener(oclDel);
                    view.findViewById(R.id.pos).setVisibility(View.GONE);
                    // Single-list questions keep the "other" switch as the last child, so the new
                    // row goes at pos - 1, just before it; grid column lists have no trailing
                    // switch and simply append.
                    if(tag.equals("box1") || tag.equals("circle1")){
                        ((ViewGroup)v.getParent()).addView(view,pos-1);
                    }
                    else {
                        ((ViewGroup)v.getParent()).addView(view);
                    }
                }
            }
        };

        oclTrash = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trash button sits three levels down inside a question card, so its
                // great-grandparent is the card that is a direct child of root.
                root.removeView((View)v.getParent().getParent().getParent());
            }
        };

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(0,20,0,0);
        params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Must be looked up before extractForm runs below, since extractForm adds cards to root.
        root = findViewById(R.id.root);

        lowValues=new Integer[]{0,1};
        highValues=new Integer[]{3,4,5,6,7,8,9,10};
        // An "id" extra means an existing remote form: its structure is fetched asynchronously and
        // the scroll view stays as laid out until EditTask shows it.
        id = getIntent().getStringExtra("id");
        if (id != null) {
            refreshData();
        }
        else{
            //We are creating new form
            id = getIntent().getStringExtra("draft-id");
            // Both views are shown right away here because this path builds its content
            // synchronously instead of waiting for a fetch.
            View scrollView = findViewById(R.id.scroll);
            View fab = findViewById(R.id.btn_create_item);
            fab.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            if(id!=null){
                // Returns null when no draft is stored under this key; Gson then yields null and
                // extractForm returns without touching the views.
                String json = getSharedPreferences("DRAFTS",MODE_PRIVATE).getString(id,null);
                extractForm(gson.fromJson(json,Object.class));
                // Keys written by the back-key save for unnamed forms start with "DRAFT", so those
                // drafts submit as new forms; keys that are remote form ids leave draft false and
                // submit as an update to that form.
                if(id.contains("DRAFT")){
                    FormDesign.this.draft = true;
                }
            }
            else {
                // Templates are always treated as new forms.
                FormDesign.this.draft = true;

                id = getIntent().getStringExtra("temp-id");
                String data = null;
                // Each template is a JSON array in the same shape extractForm reads: the first
                // element is the form metadata, and each later element has type, title, desc,
                // typedata and req fields.
                switch (id){

                    case "T-Shirt Sign Up":
                        data = "[{\"name\":\"T-Shirt Sign Up\",\"description\":\"Enter your name and size to sign up for a T-Shirt.\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSfVGnVGHxqKGN-BvrS-j01oktNwagfbkZrL0SWYOaX9MWXQnA/viewform\",\"email\":false,\"edit\":false,\"limit\":false,\"summary\":false},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Multiple Choice\",\"title\":\"Shirt size\",\"desc\":\"\",\"typedata\":{\"cols\":[\"XS\",\"S\",\"M\",\"L\",\"XL\"],\"other\":false},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"Other thoughts or comments\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;

                    case "Work Request":
                        data = "[{\"name\":\"Work Request\",\"description\":\"In emergencies please contact us at (123) 456-7890 or no_reply@example.com\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSfwg0ZD-FulAmHw77yF2xaBf35jQkheYHruKDfGHAO_S2hd4g/viewform\",\"email\":false,\"edit\":false,\"limit\":false,\"summary\":false},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Email address\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Summary\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Location of problem\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Multiple Choice\",\"title\":\"Type\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Plumbing\",\"Lighting\",\"Heat/AC\",\"Pests\",\"Security\",\"Noise\"],\"other\":true},\"req\":true},{\"type\":\"Linear Scale\",\"title\":\"Priority\",\"desc\":\"\",\"typedata\":{\"leftlabel\":\"Very high\",\"rightlabel\":\"Very low\",\"lowerbound\":1,\"upperbound\":5},\"req\":true},{\"type\":\"Date\",\"title\":\"Due date\",\"desc\":\"\",\"typedata\":{\"year\":true},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"More details\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;

                    case "Order Form":
                        data = "[{\"name\":\"Order Request\",\"description\":\"After you fill out this order request, we will contact you to go over details and availability before the order is completed. If you would like faster service and direct information on current stock and pricing please contact us at Contact us at (123) 456-7890 or no_reply@example.com\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSeKX2LVVubybfv1NyKtVvWmNJLaTsN3_HmJl34jUtbwFj94Qg/viewform\",\"email\":false,\"edit\":false,\"limit\":false,\"summary\":false},{\"type\":\"Multiple Choice\",\"title\":\"Are you a new or existing customer?\",\"desc\":\"\",\"typedata\":{\"cols\":[\"I am a new customer\",\"I am an existing customer\"],\"other\":false},\"req\":false},{\"type\":\"Short Answer\",\"title\":\"What is the item you would like to order?\",\"desc\":\"Please enter the product number\",\"typedata\":{},\"req\":true},{\"type\":\"Checkboxes\",\"title\":\"What color(s) would you like to order?\",\"desc\":\"\",\"typedata\":{\"cols\":[\"color 1\",\"color 2\",\"color 3\",\"color 4\"],\"other\":false},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"Product options\",\"desc\":\"Choose size and number per color\",\"typedata\":{},\"req\":false},{\"type\":\"Short Answer\",\"title\":\"Your name\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Phone number\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"E-mail\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Checkboxes\",\"title\":\"Preferred contact method\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Phone\",\"Email\"],\"other\":false},\"req\":true},{\"type\":\"Paragraph\",\"title\":\"Questions and comments\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;

                    case "Customer Feedback":
                        data = "[{\"name\":\"Customer Feedback\",\"description\":\"We would love to hear your thoughts or feedback on how we can improve your experience!\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLScxIuTPrrtSw5COwOmtGtof1By6bvRxGvs_wR3Q7hLe1UobIg/viewform\",\"email\":false,\"edit\":true,\"limit\":false,\"summary\":false},{\"type\":\"Multiple Choice\",\"title\":\"Feedback Type\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Comments\",\"Questions\",\"Bug Reports\",\"Feature Request\"],\"other\":false},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"Feedback\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Paragraph\",\"title\":\"Suggestions for improvement\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Short Answer\",\"title\":\"Email\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;

                    case "Event Registration":
                        data = "[{\"name\":\"Event registration\",\"description\":\"Event Timing: January 4th-6th, 2016\\nEvent Address: 123 Your Street Your City, ST 12345\\nContact us at (123) 456-7890 or no_reply@example.com\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSeWk30ogUKUMa06ld1YmlkazPmlLsZMd7cjyvRtGXZW_s3jwg/viewform\",\"email\":false,\"edit\":true,\"limit\":false,\"summary\":false},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Email\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Organization\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Checkboxes\",\"title\":\"What days will you attend?\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Day 1\",\"Day 2\",\"Day 3\"],\"other\":false},\"req\":true},{\"type\":\"Multiple Choice\",\"title\":\"Dietary restrictions\",\"desc\":\"\",\"typedata\":{\"cols\":[\"None\",\"Vegetarian\",\"Vegan\",\"Kosher\",\"Gluten-free\"],\"other\":true},\"req\":true},{\"type\":\"Checkboxes\",\"title\":\"I understand that I will have to pay $$ upon arrival\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Yes\"],\"other\":false},\"req\":true}]";
                        break;

                    case "Exit Ticket":
                        data = "[{\"name\":\"Exit Ticket\",\"description\":\"Before you leave class today, answer the following questions.\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSfGHU4dY6UwTxAUjxQf0I8tilw3TC6IzJeul7wHyP8mWSteUg/viewform\",\"email\":false,\"edit\":false,\"limit\":false,\"summary\":false},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Email \",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"What's one important thing you learned in class today?\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"Did you feel prepared for today's lesson?  Why or why not?\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"What would help make today's lesson more effective?\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;

                    case "Worksheet":
                        data = "[{\"name\":\"Worksheet title\",\"description\":\"Lorem ipsum dolor sit amet, consectetur adipiscing elit.\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSfr-v6thHqd3dus_MyIbdjjEcJNeVKl5qCGA0_HBstQACIqzw/viewform\",\"email\":false,\"edit\":false,\"limit\":false,\"summary\":false},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Email\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Multiple Choice\",\"title\":\"Question about this topic\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Option 1\",\"Option 2\",\"Option 3\"],\"other\":false},\"req\":false},{\"type\":\"Checkboxes\",\"title\":\"Question about this topic\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Option 1\",\"Option 2\",\"Option 3\"],\"other\":false},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"Question about this topic\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;

                    case "Job Application":
                        data = "[{\"name\":\"Job application form\",\"description\":\"Lorem ipsum dolor sit amet, consectetur adipiscing elit. Curabitur quis sem odio. Sed commodo vestibulum leo, sit amet tempus odio consectetur in. Mauris dolor elit, dignissim mollis feugiat maximus, faucibus et eros. \",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSelwQEVZ-a-s6EFdBrjVbtKf-zsOuzHyKMe7XlFeHvLR_Z_ag/viewform\",\"email\":false,\"edit\":false,\"limit\":false,\"summary\":false},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"First and last name\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Email\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Phone number\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Checkboxes\",\"title\":\"Which position(s) are you interested in?\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Position 1\",\"Position 2\",\"Position 3\"],\"other\":false},\"req\":true},{\"type\":\"Paragraph\",\"title\":\"Submit your cover letter or resume\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;

                    case "Assessment":
                        data = "[{\"name\":\"Assessment\",\"description\":\"Lorem ipsum dolor sit amet, consectetur adipiscing elit. Curabitur quis sem odio. Sed commodo vestibulum leo, sit amet tempus odio consectetur in. Mauris dolor elit, dignissim mollis feugiat maximus, faucibus et eros. Pellentesque venenatis odio nec nunc hendrerit commodo.\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSdgWoppuwlJAUKRsShXd-7TmLPkeTEQr_bCWTPBl95GO2Ijow/viewform\",\"email\":false,\"edit\":false,\"limit\":true,\"summary\":false},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Email\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Multiple Choice\",\"title\":\"Your first question?\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Option 1\",\"Correct answer\",\"Option 3\",\"Option 4\"],\"other\":false},\"req\":true},{\"type\":\"Checkboxes\",\"title\":\"Your second question?\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Option 1\",\"Correct answer 1\",\"Option 3\",\"Correct answer 2\",\"Correct answer 3\"],\"other\":false},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Your third question?\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Paragraph\",\"title\":\"Based on the text above, your fourth question.\",\"desc\":\"\",\"typedata\":{},\"req\":true}]";
                        break;

                    case "RSVP":
                        data = "[{\"name\":\"Event RSVP\",\"description\":\"Event Address: 123 Your Street Your City, ST 12345\\nContact us at (123) 456-7890 or no_reply@example.com\\n\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSe1fTRzlUt7ai1kQjtxTz92K6hKSlKYYs_Z9wvQ7aNsLR0Hog/viewform\",\"email\":false,\"edit\":true,\"limit\":true,\"summary\":false},{\"type\":\"Multiple Choice\",\"title\":\"Can you attend?\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Yes, I'll be there\",\"Sorry, can't make it\"],\"other\":false},\"req\":true},{\"type\":\"Paragraph\",\"title\":\"What are the names of people attending?\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Multiple Choice\",\"title\":\"How did you hear about this event?\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Website\",\"Friend\",\"Newsletter\",\"Advertisement\"],\"other\":false},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"Comments and/or questions\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;

                    case "Party Invite":
                        data = "[{\"name\":\"Party Invite\",\"description\":\"Lorem ipsum dolor sit amet, consectetur adipiscing elit. Curabitur quis sem odio. Sed commodo vestibulum leo, sit amet tempus odio consectetur in. \",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSdL6bl1wGoA_3oSq1rq9hBCYEvDdt3KNTWagQ9KfelYBW4gFA/viewform\",\"email\":false,\"edit\":true,\"limit\":true,\"summary\":false},{\"type\":\"Short Answer\",\"title\":\"What is your name?\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Multiple Choice\",\"title\":\"Can you attend?\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Yes, I'll be there\",\"Sorry, can't make it\"],\"other\":false},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"How many of you are attending?\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Checkboxes\",\"title\":\"What will you be bringing?\",\"desc\":\"Let us know what kind of dish(es) you'll be bringing\",\"typedata\":{\"cols\":[\"Mains\",\"Salad\",\"Dessert\",\"Drinks\",\"Sides/Appetizers\"],\"other\":true},\"req\":false},{\"type\":\"Short Answer\",\"title\":\"Do you have any allergies or dietary restrictions?\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Short Answer\",\"title\":\"What is your email address?\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;

                    case "Course Evaluation":
                        data = "[{\"name\":\"Course evaluation\",\"description\":\"Please submit feedback regarding the course you have just completed, including feedback on course structure, content, and instructor.\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSeSMxUSeTp7IKdz6A2tbFk_NnhJBmYm7mpyr9Q3sKBXfFW1IA/viewform\",\"email\":false,\"edit\":true,\"limit\":false,\"summary\":false},{\"type\":\"Short Answer\",\"title\":\"Class name\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Instructor\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Multiple Choice Grid\",\"title\":\"Level of effort\",\"desc\":\"\",\"typedata\":{\"rows\":[\"Level of effort you put into the course\"],\"cols\":[\"Poor\",\"Fair\",\"Satisfactory\",\"Very good\",\"Excellent\"]},\"req\":false},{\"type\":\"Multiple Choice Grid\",\"title\":\"Contribution to learning\",\"desc\":\"\",\"typedata\":{\"rows\":[\"Level of skill/knowledge at start of course\",\"Level of skill/knowledge at end of course\",\"Level of skill/knowledge required to complete the course\",\"Contribution of course to your skill/knowledge\"],\"cols\":[\"Poor\",\"Fair\",\"Satisfactory\",\"Very good\",\"Excellent\"]},\"req\":false},{\"type\":\"Multiple Choice Grid\",\"title\":\"Skill and responsiveness of the instructor\",\"desc\":\"\",\"typedata\":{\"rows\":[\"Instructor was an effective lecturer/demonstrator\",\"Presentations were clear and organized\",\"Instructor stimulated student interest\",\"Instructor effectively used time during class periods\",\"Instructor was available and helpful\",\"Grading was prompt and had useful feedback\"],\"cols\":[\"Strongly disagree\",\"Disagree\",\"Neutral\",\"Agree\",\"Strongly agree\"]},\"req\":false},{\"type\":\"Multiple Choice Grid\",\"title\":\"Course content\",\"desc\":\"\",\"typedata\":{\"rows\":[\"Learning objectives were clear\",\"Course content was organized and well planned\",\"Course workload was appropriate\",\"Course organized to allow all students to participate fully\"],\"cols\":[\"Strongly disagree\",\"Disagree\",\"Neutral\",\"Agree\",\"Strongly agree\"]},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"What aspects of this course were most useful or valuable?\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"How would you improve this course?\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Multiple Choice\",\"title\":\"Why did you choose this course?\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Degree requirement\",\"Time offered\",\"Interest\"],\"other\":false},\"req\":false}]";
                        break;

                    case "Event Feedback":
                        data = "[{\"name\":\"Event feedback\",\"description\":\"Thank you for participating in our event. We hope you had as much fun attending as we did organizing it.\\n\\nWe want to hear your feedback so we can keep improving our logistics and content. Please fill this quick survey and let us know your thoughts (your answers will be anonymous).\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSeiHL8LktlxJIFMZv1jM-v6TEs7872Ub8B2BpsdJCBeOpkXdg/viewform\",\"email\":false,\"edit\":false,\"limit\":false,\"summary\":false},{\"type\":\"Linear Scale\",\"title\":\"How satisfied were you with the event?\",\"desc\":\"\",\"typedata\":{\"leftlabel\":\"Not very\",\"rightlabel\":\"Very much\",\"lowerbound\":1,\"upperbound\":5},\"req\":true},{\"type\":\"Linear Scale\",\"title\":\"How relevant and helpful do you think it was for your job?\",\"desc\":\"\",\"typedata\":{\"leftlabel\":\"Not very\",\"rightlabel\":\"Very much\",\"lowerbound\":1,\"upperbound\":5},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"What were your key take aways from this event?\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Multiple Choice Grid\",\"title\":\"How satisfied were you with the logistics?\",\"desc\":\"1 = Very disatisfied   5 = Very satisfied\",\"typedata\":{\"rows\":[\"Accommodation\",\"Welcome kit\",\"Communication emails\",\"Transportation\",\"Welcome activity\",\"Venue\",\"Activities\",\"Closing ceremony\"],\"cols\":[\"1\",\"2\",\"3\",\"4\",\"5\",\"N/A\"]},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Additional feedback on logistics\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Multiple Choice Grid\",\"title\":\"Which sessions did you find most relevant?\",\"desc\":\"\",\"typedata\":{\"rows\":[\"Welcome activity\",\"Speaker #1\",\"Activity #1\",\"Speaker #2\",\"Activity #2\",\"Closing activity\"],\"cols\":[\"Not relevant\",\"Relevant\",\"Very relevant\",\"Did not attend\"]},\"req\":true},{\"type\":\"Linear Scale\",\"title\":\"How satisfied were you with the session content?\",\"desc\":\"Both presented and pre-read material\",\"typedata\":{\"leftlabel\":\"Poor\",\"rightlabel\":\"Excellent\",\"lowerbound\":1,\"upperbound\":5},\"req\":false},{\"type\":\"Short Answer\",\"title\":\"Any additional comments regarding the sessions or overall agenda?\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Short Answer\",\"title\":\"Any overall feedback for the event?\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Short Answer\",\"title\":\"Name (optional)\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;

                    case "Time Off Request":
                        data = "[{\"name\":\"Time off request\",\"description\":\"Please submit the times you need to take off work and the type of leave you are taking.\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSd5Da5frB0Fujvn6N7AbPHEPZqqExbimLRsX5tXaA_Me1FqkA/viewform\",\"email\":false,\"edit\":false,\"limit\":false,\"summary\":false},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Leave date(s)\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Multiple Choice\",\"title\":\"AM/PM/All day\",\"desc\":\"\",\"typedata\":{\"cols\":[\"AM\",\"PM\",\"Full day\"],\"other\":false},\"req\":true},{\"type\":\"Multiple Choice\",\"title\":\"Type of leave\",\"desc\":\"Description if needed. Fusce dapibus, tellus ac cursus commodo, tortor mauris condimentum.\",\"typedata\":{\"cols\":[\"Sick leave (Illness or Injury)\",\"Bereavement leave (Immediate Family)\",\"Bereavement leave (Other)\",\"Personal leave\",\"Jury duty or legal leave\",\"Emergency leave\",\"Temporary leave\",\"Leave without pay\"],\"other\":true},\"req\":true},{\"type\":\"Paragraph\",\"title\":\"Reason for leave\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;

                    case "Contact Information":
                        data = "[{\"name\":\"Contact information\",\"description\":\"\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSeoYK0SBUCdxpSeTDTyVZGU_QQfY6-dcIbs8f4prgrd6LOUYA/viewform\",\"email\":false,\"edit\":true,\"limit\":true,\"summary\":false},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Email\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Paragraph\",\"title\":\"Address\",\"desc\":\"\",\"typedata\":{},\"req\":true},{\"type\":\"Short Answer\",\"title\":\"Phone number\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"Comments\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;

                    case "Find a Time":
                        data = "[{\"name\":\"Find a Time\",\"description\":\"We need to get together to talk about some things - when do you have time to meet? \\n\\nLet\'s meet at 123 Your Street Your City, ST 12345\",\"preview\":\"https://docs.google.com/forms/d/e/1FAIpQLSdAwlj2JMv1V5GtgrnsLFLhKpqciLKAfBLwXIfd1rtGYQHV6Q/viewform\",\"email\":true,\"edit\":false,\"limit\":false,\"summary\":false},{\"type\":\"Checkbox Grid\",\"title\":\"What times are you available?\",\"desc\":\"Please select all that apply\",\"typedata\":{\"rows\":[\"Monday\",\"Tuesday\",\"Wednesday\",\"Thursday\",\"Friday\"],\"cols\":[\"Morning\",\"Midday\",\"Afternoon\",\"Evening\"]},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"Items to discuss?\",\"desc\":\"\",\"typedata\":{},\"req\":false},{\"type\":\"Multiple Choice\",\"title\":\"Allergies or dietary restrictions?\",\"desc\":\"\",\"typedata\":{\"cols\":[\"Vegetarian\",\"Vegan\",\"Kosher\",\"Halal\",\"Gluten-free\",\"None\"],\"other\":true},\"req\":false},{\"type\":\"Paragraph\",\"title\":\"Any other comments and/or questions?\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
                        break;
                }
                // A template name with no case leaves data null, so only the fixed title and
                // description children remain.
                if(data!=null) {
                    extractForm(gson.fromJson(data, Object.class));
                }
                // Clears the template name so that the back-key save will build a fresh
                // "DRAFT"-prefixed key rather than reuse the name.
                id = null;
            }
        }
        // Opens a picker dialog whose children each add one question type as a new card at the end
        // of root.
        findViewById(R.id.btn_create_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FormDesign.this);
                View view = getLayoutInflater().inflate(R.layout.item_dialog_layout,null);
                ViewGroup item_container = view.findViewById(R.id.container);
                builder.setView(view);
                AlertDialog dialog = builder.create();
                // One handler is shared by all picker entries and branches on the clicked entry's
                // view id; each branch builds the holder children in exactly the order createForm
                // later reads them.
                View.OnClickListener ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View x = getLayoutInflater().inflate(R.layout.base_form_item_layout,null);
                        x.findViewById(R.id.trash).setOnClickListener(oclTrash);
                        // Local copy with the same size and margin as the params field; it shadows
                        // that field inside this handler.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0,20,0,0);

                        switch (v.getId()){
                            case R.id.lin1:
                                ((TextView)x.findViewById(R.id.type)).setText("Short Answer");
                                break;
                            case R.id.lin2:
                                ((TextView)x.findViewById(R.id.type)).setText("Paragraph");
                                break;
                            // Multiple Choice holder: the add button at index 0 and the "other"
                            // switch last, so choices added through oclAdd land between them.
                            case R.id.lin3:{
                                ((TextView)x.findViewById(R.id.type)).setText("Multiple Choice");
                                View add = getLayoutInflater().inflate(R.layout.add_choice_btn,null);
                                add.setOnClickListener(oclAdd);
                                add.setTag("circle1");
                                ((LinearLayout)x.findViewById(R.id.holder)).addView(add,params2);
                                View other = getLayoutInflater().inflate(R.layout.form_item_switch,null);
                                ((ImageView)other.findViewById(R.id.img)).setImageResource(R.drawable.rectangle_rounded_corners);
                                ((LinearLayout)x.findViewById(R.id.holder)).addView(other);
                                break;
                            }
                            case R.id.lin4:{
                                ((TextView)x.findViewById(R.id.type)).setText("Checkboxes");
                                View add = getLayoutInflater().inflate(R.layout.add_choice_btn,null);
                                add.setOnClickListener(oclAdd);
                                add.setTag("box1");
                                ((LinearLayout)x.findViewById(R.id.holder)).addView(add,params2);
                                View other = getLayoutInflater().inflate(R.layout.form_item_switch,null);
                                ((ImageView)other.findViewById(R.id.img)).setImageResource(R.drawable.square);
                                ((LinearLayout)x.findViewById(R.id.holder)).addView(other);
                                break;
                            }
                            // Dropdown adds no trailing switch, which is why createForm reads a
                            // dropdown's last child as a choice instead of an "other" switch.
                            case R.id.lin5: {
                                ((TextView)x.findViewById(R.id.type)).setText("Dropdown");
                                View add = getLayoutInflater().inflate(R.layout.add_choice_btn,null);
                                add.setOnClickListener(oclAdd);
                                add.setTag("num1");
                                ((LinearLayout)x.findViewById(R.id.holder)).addView(add,params2);
                                break;
                            }
                            // The spinners start at their first entries, 0 and 3, until the user
                            // changes them; createForm reads the selected Integer from each.
                            case R.id.lin6: {
                                ((TextView)x.findViewById(R.id.type)).setText("Linear Scale");
                                View scale = getLayoutInflater().inflate(R.layout.scale_item_form,null);
                                ((Spinner) scale.findViewById(R.id.low)).setAdapter(new ArrayAdapter<Integer>(FormDesign.this,R.layout.support_simple_spinner_dropdown_item,lowValues));
                                ((Spinner) scale.findViewById(R.id.high)).setAdapter(new ArrayAdapter<>(FormDesign.this,R.layout.support_simple_spinner_dropdown_item,highValues));
                                ((LinearLayout)x.findViewById(R.id.holder)).addView(scale);
                                break;
                            }
                            // The row and column lists get their add buttons with different tags:
                            // num2 numbers new rows, and circle2 gives new columns a round bullet.
                            case R.id.lin7:{
                                ((TextView)x.findViewById(R.id.type)).setText("Multiple Choice Grid");
                                View grid = getLayoutInflater().inflate(R.layout.grid_item_form,null);
                                LinearLayout rows = grid.findViewById(R.id.rows);
                                LinearLayout cols = grid.findViewById(R.id.cols);
                                View addRow = getLayoutInflater().inflate(R.layout.add_choice_btn,null);
                                addRow.setOnClickListener(oclAdd);
                                addRow.setTag("num2");
                                View addCol = getLayoutInflater().inflate(R.layout.add_choice_btn,null);
                                addCol.setOnClickListener(oclAdd);
                                addCol.setTag("circle2");
                                rows.addView(addRow,params2);
                                cols.addView(addCol,params2);
                                ((LinearLayout)x.findViewById(R.id.holder)).addView(grid,params);
                                break;
                            }
                            // Same structure as the choice grid, but the column add button is
                            // tagged box2 so new columns get the square image.
                            case R.id.lin8:{
                                ((TextView)x.findViewById(R.id.type)).setText("Checkbox Grid");
                                View grid = getLayoutInflater().inflate(R.layout.grid_item_form,null);
                                LinearLayout rows = grid.findViewById(R.id.rows);
                                LinearLayout cols = grid.findViewById(R.id.cols);
                                View addRow = getLayoutInflater().inflate(R.layout.add_choice_btn,null);
                                addRow.setOnClickListener(oclAdd);
                                addRow.setTag("num2");
                                View addCol = getLayoutInflater().inflate(R.layout.add_choice_btn,null);
                                addCol.setOnClickListener(oclAdd);
                                addCol.setTag("box2");
                                rows.addView(addRow,params2);
                                cols.addView(addCol,params2);
                                ((LinearLayout)x.findViewById(R.id.holder)).addView(grid,params);
                                break;
                            }
                            // Year is holder child 0 and time is child 1; createForm reads them by
                            // those indices, so their order matters.
                            case R.id.lin9:{
                                ((TextView)x.findViewById(R.id.type)).setText("Date");
                                View year = getLayoutInflater().inflate(R.layout.form_item_switch,null);
                                ((TextView) year.findViewById(R.id.text)).setText(getResources().getString(R.string.include_year));
                                year.findViewById(R.id.img).setVisibility(View.GONE);
                                year.findViewById(R.id.text).setBackground(new ColorDrawable(Color.WHITE));
                                View time = getLayoutInflater().inflate(R.layout.form_item_switch,null);
                                ((TextView) time.findViewById(R.id.text)).setText(getResources().getString(R.string.include_time));
                                time.findViewById(R.id.img).setVisibility(View.GONE);
                                time.findViewById(R.id.text).setBackground(new ColorDrawable(Color.WHITE));
                                ((LinearLayout)x.findViewById(R.id.holder)).addView(year);
                                ((LinearLayout)x.findViewById(R.id.holder)).addView(time);
                                break;
                            }
                            // The single switch here is the one createForm finds by id to decide
                            // between Time and Duration.
                            case R.id.lin10:
                                ((TextView)x.findViewById(R.id.type)).setText("Time");
                                View duration = getLayoutInflater().inflate(R.layout.form_item_switch,null);
                                ((TextView) duration.findViewById(R.id.text)).setText(getResources().getString(R.string.duration));
                                duration.findViewById(R.id.img).setVisibility(View.GONE);
                                duration.findViewById(R.id.text).setBackground(new ColorDrawable(Color.WHITE));
                                ((LinearLayout)x.findViewById(R.id.holder)).addView(duration);
                                break;
                        }
                        // Closes the picker before adding, so only one card is added per opening.
                        dialog.dismiss();
                        root.addView(x,params);
                        final ScrollView scrollView = findViewById(R.id.scroll);
                        // The scroll to the bottom is delayed 350 ms so the new card has been laid
                        // out and the scroll reaches it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        }, 350);
                    }
                };
                // Attaches the shared handler to every entry in the picker layout, so an entry
                // whose id matches no case still adds a card with only the base layout.
                for(int i=0;i<item_container.getChildCount();i++){
                    item_container.getChildAt(i).setOnClickListener(ocl);
                }
                dialog.show();
            }
        });
        // Loads the native ad after the editor is wired up; a load failure leaves the placeholder
        // text in place.
        setupBannerAd();
    }

    @Override
    protected void onDestroy() {
        // Releases the ad only if setupBannerAd created it.
        if(nativeAd!=null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    /*
    Setup native ad from facebook
     */
    private void setupBannerAd(){
        // The ad view is added into this container once the ad has loaded.
        final LinearLayout adContainer = findViewById(R.id.parent);
        nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");
        NativeAdListener listener = new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Hides the temporary text before inserting the rendered ad, so the two are never
                // shown together.
                findViewById(R.id.temptxt).setVisibility(View.GONE);
                View adView = NativeAdView.render(FormDesign.this, nativeAd);
                adContainer.addView(adView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        };
        // Loading is asynchronous; the listener callbacks above fire later on success or error.
        nativeAd.loadAd(
                nativeAd.buildLoadAdConfig()
                        .withAdListener(listener)
                        .build());
    }

    /**
     * The window background is made transparent after show() so only the inflated loader view is
     * visible, without the dialog frame.
     */
    private void showDialog(String text){
        loaderText.setText(text);
        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden views' layout space, so the screen does not jump
     * when they reappear.
     */
    private void toggleVisibility(boolean show){
        if(show) {
            rel_par.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
            rel_par.findViewById(R.id.btn_create_item).setVisibility(View.VISIBLE);
        }
        else {
            rel_par.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
            rel_par.findViewById(R.id.btn_create_item).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts a fetch only when a network is active; otherwise it shows a toast and leaves the
     * current cards untouched.
     */
    private void refreshData(){
        if (isDeviceOnline()) {
            new EditTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this,getResources().getString(R.string.no_connection),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns a failed Operation into readable text, or returns null when there is no error. For one
     * stack element the result looks like "\nScript error message: msg\nScript error stacktrace:\n
     * fn:12\n".
     */
    private String getScriptError(Operation op) {
        if (op.getError() == null) {
            return null;
        }

        // Take the first set of error details; its stack trace elements are Maps as well.
        Map<String, Object> detail = op.getError().getDetails().get(0);
        // The element list may be absent, in which case only the message line is written.
        List<Map<String, Object>> stacktrace = (List<Map<String, Object>>) detail.get("scriptStackTraceElements");

        StringBuilder sb =
            new StringBuilder("\nScript error message: ");
            sb.append(detail.get("errorMessage"));

        if (stacktrace != null) {
            sb.append("\nScript error stacktrace:");
            for (Map<String, Object> elem : stacktrace) {
                sb.append("\n  ");
                sb.append(elem.get("function"));
                sb.append(":");
                sb.append(elem.get("lineNumber"));
            }
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Attempt to initialize the credentials needed.
     */
    private void initialiseCredentials() {
        // The account name comes from the default preferences key "accountName", and the script
        // root URL can be overridden through the "scriptUrl" preference, falling back to the
        // library default.
        String accountName = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_ACCOUNT_NAME, null);
        mCredential.setSelectedAccount(new Account(
            accountName, "selrotor.developer.g_forms"));
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // Every request the client sends passes through setHttpTimeout, so it carries the
        // credential's authorization plus the longer read timeout.
        mService =
            new Script.Builder(
                transport, jsonFactory, setHttpTimeout(mCredential))
                .setRootUrl(PreferenceManager.getDefaultSharedPreferences(this).getString("scriptUrl", Script.DEFAULT_ROOT_URL))
                .setApplicationName("Google Apps Script Execution API Android Quickstart")
                .build();

    }

    /**
     * Wraps another initializer so its setup runs first and the read timeout is applied on top of
     * it, which lets long script runs finish before the socket read gives up.
     */
    private static HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                requestInitializer.initialize(httpRequest);
                httpRequest.setReadTimeout(380000);  // read timeout of 380 seconds
            }
        };
    }

    /**
     * Rebuilds the editor from a JSON array. Element 0 sets the title, description, preview link
     * and four settings flags; each later element becomes one card whose holder children follow
     * the same layout as cards made in the add-item dialog. Missing metadata fields or a non-array
     * input throw, and the caller does not catch this.
     */
    private void extractForm(Object mScriptResponse){
        if(mScriptResponse==null)
            return;
        /*
        Remove the dummy views and dynamically generate views based on incoming data from mScriptResponse
        which has the form structure returned
         */
        while (root.getChildCount()>2){
            // Always removes index 2 so the list shrinks each round, leaving only the two fixed
            // children before new cards are added.
            root.removeView(root.getChildAt(2));
        }

        // The response arrives as generic Maps and Lists, so it is turned back into a Gson tree to
        // read typed fields.
        JsonArray arr = gson.toJsonTree(mScriptResponse).getAsJsonArray();

        JsonObject obj = arr.get(0).getAsJsonObject();
        ((EditText)root.findViewById(R.id.form_title)).setText(obj.get("name").getAsString());
        ((EditText)root.findViewById(R.id.form_description)).setText(obj.get("description").getAsString());
        previewLink = obj.get("preview").getAsString();
        email = obj.get("email").getAsBoolean();
        edit = obj.get("edit").getAsBoolean();
        limit = obj.get("limit").getAsBoolean();
        summary = obj.get("summary").getAsBoolean();


        // Starts at 1 because index 0 is the metadata object.
        for(int x=1;x<arr.size();x++){
            JsonObject ques = arr.get(x).getAsJsonObject();
            Log.i("FormDesign", ques.toString());
            View view = getLayoutInflater().inflate(R.layout.base_form_item_layout,null);
            ((TextView)view.findViewById(R.id.type)).setText(ques.get("type").getAsString());
            ((TextView)view.findViewById(R.id.ques)).setText(ques.get("title").getAsString());
            ((TextView)view.findViewById(R.id.desc)).setText(ques.get("desc").getAsString());
            ((Switch)view.findViewById(R.id.req)).setChecked(ques.get("req").getAsBoolean());
            view.findViewById(R.id.trash).setOnClickListener(oclTrash);
            // The tag is the question's remote id when present; createForm sends it back so the
            // script can match questions, while cards made in the picker have no tag and send
            // null.
            view.setTag(ques.get("id")==null?null:ques.get("id").getAsString());

            // A question without typedata gets just the base card, with no choice, scale or grid
            // children.
            if(ques.get("typedata")==null){
                root.addView(view,params);
                continue;
            }
            JsonObject type = ques.get("typedata").getAsJsonObject();
            // Any type not listed below keeps only the title, description and required switch, and
            // its typedata is ignored.
            switch (ques.get("type").getAsString()){
                case "Multiple Choice":
                case "Checkboxes":
                    // Builds the holder as the add button (tag box1 or circle1), one row per
                    // choice with the matching bullet image, and then the "other" switch last,
                    // mirroring what createForm expects.
                    JsonArray ch = type.get("cols").getAsJsonArray();
                    View add = getLayoutInflater().inflate(R.layout.add_choice_btn,null);
                    int id;
                    if(ques.get("type").getAsString().equals("Checkboxes")){
                        id = R.drawable.square;
                        add.setTag("box1");
                        ((TextView)view.findViewById(R.id.type)).setText("Checkboxes");
                    }
                    else {
                        id = R.drawable.rectangle_rounded_corners;
                        add.setTag("circle1");
                        ((TextView)view.findViewById(R.id.type)).setText("Multiple Choice");
                    }
                    add.setOnClickListener(oclAdd);
                    ((LinearLayout)view.findViewById(R.id.holder)).addView(add,params2);
                    // Choice rows here hide the position label, and their bullet image matches the
                    // question type.
                    for(int i=0;i<ch.size();i++){
                        View v = getLayoutInflater().inflate(R.layout.choice_item,null);
                        ((ImageView)v.findViewById(R.id.img)).setImageResource(id);
                        v.findViewById(R.id.cancel).setOnClickListener(oclDel);
                        v.findViewById(R.id.pos).setVisibility(View.GONE);
                        ((EditText)v.findViewById(R.id.text)).setText(ch.get(i).getAsString());
                        ((LinearLayout)view.findViewById(R.id.holder)).addView(v);
                    }
                    // Carries the saved "other" flag; being the last child, it is the child
                    // createForm reads as reqSwitch.
                    View other = getLayoutInflater().inflate(R.layout.form_item_switch,null);
                    ((ImageView)other.findViewById(R.id.img)).setImageResource(id);
                    ((Switch)other.findViewById(R.id.swtch)).setChecked(type.get("other").getAsBoolean());
                    ((LinearLayout)view.findViewById(R.id.holder)).addView(other);
                    break;

                case "Dropdown":
                    ((TextView)view.findViewById(R.id.type)).setText("Dropdown");
                    View add2 = getLayoutInflater().inflate(R.layout.add_choice_btn,null);
                    add2.setOnClickListener(oclAdd);
                    add2.setTag("num1");
                    JsonArray ch2 = type.get("cols").getAsJsonArray();
                    ((LinearLayout)view.findViewById(R.id.holder)).addView(add2,params2);

                    // Labels are 1-based: the first choice shows "1.", matching the count-based
                    // numbering oclAdd uses for rows added later.
                    for(int i=0;i<ch2.size();i++){
                        View v = getLayoutInflater().inflate(R.layout.choice_item,null);
                        v.findViewById(R.id.img).setVisibility(View.GONE);
                        v.findViewById(R.id.cancel).setOnClickListener(oclDel);
                        ((TextView)v.findViewById(R.id.pos)).setText((i+1)+".");
                        ((EditText)v.findViewById(R.id.text)).setText(ch2.get(i).getAsString());
                        ((LinearLayout)view.findViewById(R.id.holder)).addView(v);
                    }
                    break;

                case "Linear Scale": {
                    ((TextView)view.findViewById(R.id.type)).setText("Linear Scale");
                    View scale = getLayoutInflater().inflate(R.layout.scale_item_form, null);

                    // The saved lower bound is used directly as the spinner index, which holds
                    // because lowValues lists 0 and 1 at indices 0 and 1.
                    int lower = type.get("lowerbound").getAsInt();
                    // Raised to at least 3 so the index upper - 3 is never negative; for example,
                    // an upperbound of 5 selects index 2, which is 5 in highValues.
                    int upper = Math.max(3, type.get("upperbound").getAsInt());
                    ((Spinner) scale.findViewById(R.id.low)).setAdapter(new ArrayAdapter<>(FormDesign.this, R.layout.support_simple_spinner_dropdown_item, lowValues));
                    ((Spinner) scale.findViewById(R.id.high)).setAdapter(new ArrayAdapter<Integer>(FormDesign.this, R.layout.support_simple_spinner_dropdown_item, highValues));

                    ((Spinner) scale.findViewById(R.id.low)).setSelection(lower, true);
                    ((Spinner) scale.findViewById(R.id.high)).setSelection(upper - 3, true);

                    ((EditText) scale.findViewById(R.id.ll)).setText(type.get("leftlabel").getAsString());
                    ((EditText) scale.findViewById(R.id.hl)).setText(type.get("rightlabel").getAsString());

                    ((LinearLayout) view.findViewById(R.id.holder)).addView(scale);
                    break;
                }
                // Both grid types share a layout; only the column bullet image and the add-column
                // tag differ.
                case "Multiple Choice Grid":
                case "Checkbox Grid":{
                    View grid = getLayoutInflater().inflate(R.layout.grid_item_form,null);
                    LinearLayout rows = grid.findViewById(R.id.rows);
                    LinearLayout cols = grid.findViewById(R.id.cols);
                    JsonArray rowData = type.get("rows").getAsJsonArray();
                    JsonArray colData = type.get("cols").getAsJsonArray();
                    View addRow = getLayoutInflater().inflate(R.layout.add_choice_btn,null);
                    addRow.setOnClickListener(oclAdd);
                    addRow.setTag("num2");
                    View addCol = getLayoutInflater().inflate(R.layout.add_choice_btn,null);
                    addCol.setOnClickListener(oclAdd);
                    int img;
                    if(ques.get("type").getAsString().equals("Checkbox Grid")) {
                        img = R.drawable.square;
                        addCol.setTag("box2");
                        ((TextView)view.findViewById(R.id.type)).setText("Checkbox Grid");
                    }
                    else {
                        img = R.drawable.rectangle_rounded_corners;
                        addCol.setTag("circle2");
                        ((TextView)view.findViewById(R.id.type)).setText("Multiple Choice Grid");
                    }
                    rows.addView(addRow,params2);
                    cols.addView(addCol,params2);
                    // Rows are numbered from "1." and appended after the add button, so createForm
                    // reads them from index 2 on.
                    for(int i=0;i<rowData.size();i++){
                        View v = getLayoutInflater().inflate(R.layout.choice_item,null);
                        v.findViewById(R.id.img).setVisibility(View.GONE);
                        v.findViewById(R.id.cancel).setOnClickListener(oclDel);
                        ((TextView)v.findViewById(R.id.pos)).setText((i+1)+".");
                        ((EditText)v.findViewById(R.id.text)).setText(rowData.get(i).getAsString());
                        rows.addView(v);
                    }
                    for(int i=0;i<colData.size();i++){
                        View v = getLayoutInflater().inflate(R.layout.choice_item,null);
                        ((ImageView)v.findViewById(R.id.img)).setImageResource(img);
                        v.findViewById(R.id.cancel).setOnClickListener(oclDel);
                        v.findViewById(R.id.pos).setVisibility(View.GONE);
                        ((EditText)v.findViewById(R.id.text)).setText(colData.get(i).getAsString());
                        cols.addView(v);
                    }

                    ((LinearLayout)view.findViewById(R.id.holder)).addView(grid,params);
                    break;

                }
                // A saved DateTime question is shown as Date with the include-time switch on;
                // createForm turns that switch back into the DateTime type.
                case "Date":
                case "DateTime":{
                    ((TextView)view.findViewById(R.id.type)).setText("Date");

                    View year = getLayoutInflater().inflate(R.layout.form_item_switch,null);
                    ((Switch)year.findViewById(R.id.swtch)).setChecked(type.get("year").getAsBoolean());
                    ((TextView) year.findViewById(R.id.text)).setText(getResources().getString(R.string.include_year));
                    year.findViewById(R.id.img).setVisibility(View.GONE);
                    year.findViewById(R.id.text).setBackground(new ColorDrawable(Color.WHITE));
                    View time = getLayoutInflater().inflate(R.layout.form_item_switch,null);
                    // A plain Date leaves the time switch off; the year switch always comes from
                    // the typedata "year" value, which must be present.
                    if(ques.get("type").getAsString().equals("DateTime")) {
                        ((Switch) time.findViewById(R.id.swtch)).setChecked(true);
                    }
                    ((TextView) time.findViewById(R.id.text)).setText(getResources().getString(R.string.include_time));
                    time.findViewById(R.id.img).setVisibility(View.GONE);
                    time.findViewById(R.id.text).setBackground(new ColorDrawable(Color.WHITE));
                    ((LinearLayout)view.findViewById(R.id.holder)).addView(year);
                    ((LinearLayout)view.findViewById(R.id.holder)).addView(time);

                    break;
                }
                // Duration is shown as Time with its switch on, the reverse of the mapping in
                // createForm.
                case "Time":
                case "Duration":{
                    ((TextView)view.findViewById(R.id.type)).setText("Time");

                    View duration = getLayoutInflater().inflate(R.layout.form_item_switch,null);
                    if(ques.get("type").getAsString().equals("Duration")) {
                        ((Switch) duration.findViewById(R.id.swtch)).setChecked(true);
                    }
                    ((TextView) duration.findViewById(R.id.text)).setText(getResources().getString(R.string.duration));
                    duration.findViewById(R.id.img).setVisibility(View.GONE);
                    duration.findViewById(R.id.text).setBackground(new ColorDrawable(Color.WHITE));
                    ((LinearLayout)view.findViewById(R.id.holder)).addView(duration);

                    break;
                }
                case "Short Answer":
                    ((TextView)view.findViewById(R.id.type)).setText("Short Answer");
                    break;
                case "Paragraph":
                    ((TextView)view.findViewById(R.id.type)).setText("Paragraph");
                    break;

            }
            // Appends after any cards already added, so question order follows the array order.
            root.addView(view,params);

        }
        // Makes the editor visible when data arrives from a fetch, because EditTask hid the scroll
        // view and add button while loading.
        rel_par.setVisibility(View.VISIBLE);
    }

    /**
     * Check whether the device has an active network connection.
     */
    private boolean isDeviceOnline() {
        // getActiveNetworkInfo returns null when no network is active, which counts as offline
        // here.
        ConnectivityManager connMgr =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    /*
    Inflate menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.form_design_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Drafts have no remote form to fetch, so refresh does nothing for them.
        if(id==R.id.refresh){
            if(!draft)
                refreshData();
        }
        else if(id==R.id.submit){
            // Asks for confirmation before sending; only the positive button starts
            // FormCreateTask, and both other buttons just close the dialog.
            if(isDeviceOnline()) {
                new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.warning))
                    .setMessage(getResources().getString(R.string.edit_design_warning))
                    .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new FormCreateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
            else {
                Toast.makeText(this,getResources().getString(R.string.no_connection),Toast.LENGTH_SHORT).show();

            }
        }
        else if(id==R.id.settings){
            // The checkboxes start from the current flags, and the new values are only copied back
            // when Save is pressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View v = getLayoutInflater().inflate(R.layout.form_settings_dialog,null);
            ((CheckBox)v.findViewById(R.id.edit)).setChecked(edit);
            ((CheckBox)v.findViewById(R.id.email)).setChecked(email);
            ((CheckBox)v.findViewById(R.id.limit)).setChecked(limit);
            ((CheckBox)v.findViewById(R.id.summary)).setChecked(summary);
            builder.setView(v);
            final AlertDialog dialog = builder.create();
            // One handler serves both buttons: Save copies the four checkboxes into the fields,
            // and Cancel only dismisses. The new values take effect at the next createForm call.
            View.OnClickListener o = new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    if (v2.getId()==R.id.save) {
                        edit = ((CheckBox) v.findViewById(R.id.edit)).isChecked();
                        email = ((CheckBox) v.findViewById(R.id.email)).isChecked();
                        limit = ((CheckBox) v.findViewById(R.id.limit)).isChecked();
                        summary = ((CheckBox) v.findViewById(R.id.summary)).isChecked();
                    }
                    dialog.dismiss();
                }
            };
            v.findViewById(R.id.save).setOnClickListener(o);
            v.findViewById(R.id.cancel).setOnClickListener(o);
            dialog.show();
        }
        else {
            // Any other menu item shares the preview link through the system chooser, but only for
            // a non-draft form with a known link.
            if (previewLink != null && !previewLink.equals("")) {
                if(draft){
                    Toast.makeText(this,getResources().getString(R.string.not_for_draft),Toast.LENGTH_SHORT).show();
                    return true;
                }
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, previewLink);
                i.setType("text/plain");
                startActivity(Intent.createChooser(i, "Share URL via"));
            }
        }
        return true;
    }

    /**
     * Reads the editor views back into the array extractForm accepts: the metadata first, then one
     * object per card from root index 2 on. Type-specific data is read by child position inside
     * each card's holder, so it depends on the holder layouts built in onCreate and extractForm.
     */
    private JsonArray createForm(){
        JsonArray list = new JsonArray();
        JsonObject metadata = new JsonObject();
        String title = ((EditText)root.findViewById(R.id.form_title)).getText().toString();
        // An empty title is replaced with "Form Title" so the metadata always carries a name.
        metadata.addProperty("name",title.equals("")?"Form Title":title);
        metadata.addProperty("description",((EditText)root.findViewById(R.id.form_description)).getText().toString());
        metadata.addProperty("email",email);
        metadata.addProperty("edit",edit);
        metadata.addProperty("limit",limit);
        metadata.addProperty("summary",summary);
        // Keeps the "preview" field a string rather than null in the output.
        if(previewLink==null)
            previewLink="";
        metadata.addProperty("preview", previewLink);
        list.add(metadata);

        for(int i=2;i<root.getChildCount();i++){

            // Each root child holds an item_root view, which holds the type label, title,
            // description, required switch and holder.
            View skel = root.getChildAt(i).findViewById(R.id.item_root);
            LinearLayout hold = skel.findViewById(R.id.holder);
            String type = ((TextView)skel.findViewById(R.id.type)).getText().toString();
            JsonObject question = new JsonObject();
            question.addProperty("type",type);
            question.addProperty("title",((TextView)skel.findViewById(R.id.ques)).getText().toString());
            question.addProperty("desc",((TextView)skel.findViewById(R.id.desc)).getText().toString());
            question.addProperty("req",((Switch)skel.findViewById(R.id.req)).isChecked());
            // The id comes from the tag on the root child itself, the parent of item_root, which
            // is where extractForm stores it.
            question.addProperty("id", ((View)skel.getParent()).getTag()==null?null:(String)((View)skel.getParent()).getTag());

            JsonObject data = new JsonObject();
            switch (type){
                case "Multiple Choice":
                case "Checkboxes":
                // Holder child 0 is the add button, so reading starts at index 1; empty choice
                // texts are skipped instead of sent as blank options.
                case "Dropdown":{
                    JsonArray choices = new JsonArray();
                    int reqSwitch=1;
                    // The loop stops one short of the last child, and reqSwitch ends up one past
                    // the last row read. For button, 2 choices and switch (4 children), j runs 1
                    // to 2 and reqSwitch is 3, the switch; with no choices, reqSwitch stays 1,
                    // which is the switch right after the button.
                    for(int j=1;j<hold.getChildCount()-1;j++){
                        String text = ((EditText)hold.getChildAt(j).findViewById(R.id.text)).getText().toString();
                        if(!text.equals("")) {
                            choices.add(text);
                        }
                        reqSwitch = j+1;
                    }
                    // A dropdown has no trailing switch, so its last child is a real choice that
                    // the loop skipped and is added here.
                    if(type.equals("Dropdown") && hold.getChildCount()>1){
                        String text = ((EditText)hold.getChildAt(hold.getChildCount()-1).findViewById(R.id.text)).getText().toString();
                        if(!text.equals("")) {
                            choices.add(text);
                        }
                    }
                    data.add("cols",choices);

                    // Only Multiple Choice and Checkboxes have the "other" switch at index
                    // reqSwitch.
                    if(!type.equals("Dropdown")) {
                        data.addProperty("other", ((Switch) hold.getChildAt(reqSwitch).findViewById(R.id.swtch)).isChecked());
                    }
                    break;
                }

                // The spinners hold Integer items, so the selected values go out as numbers.
                case "Linear Scale":
                    data.addProperty("lowerbound",(Integer)(((Spinner)hold.findViewById(R.id.low)).getSelectedItem()));
                    data.addProperty("upperbound",(Integer)(((Spinner)hold.findViewById(R.id.high)).getSelectedItem()));
                    data.addProperty("leftlabel",((EditText)hold.findViewById(R.id.ll)).getText().toString());
                    data.addProperty("rightlabel",((EditText)hold.findViewById(R.id.hl)).getText().toString());
                    break;

                case "Multiple Choice Grid":
                case "Checkbox Grid":{
                    JsonArray cols = new JsonArray();
                    JsonArray rows = new JsonArray();
                    LinearLayout lays1 = hold.findViewById(R.id.rows);
                    LinearLayout lays2 = hold.findViewById(R.id.cols);
                    // Starts at index 2, skipping the two non-item children at the front of each
                    // grid list, matching the pos - 1 numbering in oclAdd.
                    for(int j=2;j<lays1.getChildCount();j++){
                        String text = ((EditText)lays1.getChildAt(j).findViewById(R.id.text)).getText().toString();
                        if(!text.equals("")) {
                            rows.add(text);
                        }
                    }
                    for(int j=2;j<lays2.getChildCount();j++){
                        String text = ((EditText)lays2.getChildAt(j).findViewById(R.id.text)).getText().toString();
                        if(!text.equals("")) {
                            cols.add(text);
                        }
                    }
                    data.add("cols",cols);
                    data.add("rows",rows);
                    break;
                }
                // The year switch is holder child 0 and the time switch child 1; with the time
                // switch on, the type is sent as DateTime instead of Date.
                case "Date":
                    data.addProperty("year",((Switch)hold.getChildAt(0).findViewById(R.id.swtch)).isChecked());
                    if(((Switch)hold.getChildAt(1).findViewById(R.id.swtch)).isChecked()){
                        question.addProperty("type","DateTime");
                    }
                    break;

                // With the duration switch on, the type is sent as Duration instead of Time.
                case "Time":{
                    if(((Switch)hold.findViewById(R.id.swtch)).isChecked()){
                        question.addProperty("type","Duration");
                    }
                    break;
                }
            }
            // Every question gets a typedata object, empty for Short Answer, Paragraph and any
            // unhandled type.
            question.add("typedata",data);
            list.add(question);
        }
        Log.d("FormDesign",list.toString());
        return list;
    }

    /**
     * Fetches the structure of the form in id and rebuilds the editor from it. The editor stays
     * hidden behind the loader while the script runs, and is shown again on both success and
     * failure.
     */
    private class EditTask extends AsyncTask<Void, Void, Object> {
        private Exception mLastError = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both calls run on the main thread before doInBackground starts, so the loader is up
            // before the network call.
            showDialog(getResources().getString(R.string.getting_form));
            toggleVisibility(false);
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Any failure is stored and the task is cancelled, so onCancelled reports it instead
            // of onPostExecute.
            try {
                return getFormStructure();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Object result) {
            toggleVisibility(true);
            // The raw result is also saved under "object" in the default preferences; a null
            // result is saved as the JSON text "null".
            PreferenceManager.getDefaultSharedPreferences(FormDesign.this).edit().putString("object",gson.toJson(result)).apply();
            // onPostExecute already runs on the main thread, so runOnUiThread runs extractForm
            // immediately; a null result leaves the current cards as they are.
            FormDesign.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    extractForm(result);
                }
            });
            alertDialog.dismiss();
        }

        /**
         * Fetch the structure of the form with the current id.
         * @return the form structure returned by the script, or null
         * @throws IOException
         */
        private Object getFormStructure() throws IOException, GoogleAuthException {
            // The script receives a single parameter, the form id. A script-side error becomes an
            // IOException carrying the text from getScriptError, and a response without a "result"
            // gives null.
            List<Object> parameters = new ArrayList<>();
            parameters.add(id);
            ExecutionRequest request = new ExecutionRequest()
                .setFunction("getFormStructure")
                .setParameters(parameters);
            Operation op =
                mService.scripts().run("YOUR_FORM_STRUCTURE_SCRIPT_ID", request)
                    .execute();
            if (op.getError() != null) {
                throw new IOException(getScriptError(op));
            }
            if (op.getResponse() != null &&
                op.getResponse().get("result") != null) {
                return (op.getResponse().get("result"));
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Restores the editor views and the dialog just as onPostExecute would, then logs the
            // stored error and shows a generic error toast.
            toggleVisibility(true);
            alertDialog.dismiss();
            if (mLastError != null) {
                Log.e("FormDesign", mLastError.toString());
            } else {
                Log.e("FormDesign", "An error occured here");
            }
            Toast.makeText(FormDesign.this,getResources().getString(R.string.error),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the current editor content to the create script and, on success, opens SendFormDialog
     * with the returned string and sets SHOULD_REFRESH in the default preferences.
     */
    private class FormCreateTask extends AsyncTask<Void,Void,String>{
        private Exception mLastError = null;
        @Override
        protected void onPreExecute() {
            // Unlike EditTask, the editor stays visible while the create script runs.
            showDialog(getResources().getString(R.string.creating_form));
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result, such as a script that returned nothing, closes the loader and shows
            // no dialog; any exception while showing the dialog is only printed.
            try{
                alertDialog.dismiss();
                if(result==null)
                    return;
                SendFormDialog.newInstance(result).show(getSupportFragmentManager(),"Send Dialog");
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FormDesign.this);
                preferences.edit().putBoolean("SHOULD_REFRESH",true).apply();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                // createForm runs here on a worker thread as part of makeForm, reading the editor
                // views from off the main thread.
                return makeForm();
            }
            catch (Exception e){
                cancel(true);
                mLastError = e;
                return null;
            }
        }

        @Override
        protected void onCancelled() {
            alertDialog.dismiss();
            if (mLastError != null) {
                Log.e("FormDesign", mLastError.toString());
            } else {
                Log.e("FormDesign", "An error occured here");
            }
            Toast.makeText(FormDesign.this,getResources().getString(R.string.error),Toast.LENGTH_SHORT).show();
        }

        /**
         * Sends two parameters: "new:" for drafts or the current id otherwise, followed by the
         * createForm array as a JSON string. The result is cast to String.
         */
        private String makeForm() throws IOException, GoogleAuthException {
            List<Object> parameters = new ArrayList<>();
            if(draft){
                parameters.add("new:");
            }
            else {
                parameters.add(id);
            }
            parameters.add(createForm().toString());
            ExecutionRequest request = new ExecutionRequest()
                .setFunction("makeForm")
                .setParameters(parameters);
            Operation op =
                mService.scripts().run("YOUR_FORM_CREATE_SCRIPT_ID", request)
                    .execute();
            if (op.getError() != null) {
                throw new IOException(getScriptError(op));
            }
            if (op.getResponse() != null &&
                op.getResponse().get("result") != null) {
                return ((String)op.getResponse().get("result"));
            }
            return null;
        }
    }

    /**
     * The back key is intercepted so leaving always goes through the save-as-draft prompt; other
     * keys keep the default handling.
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
     * Cancel keeps the user on the screen, Yes saves the current content to DRAFTS and finishes,
     * and No finishes without saving.
     */
    protected void exitByBackKey() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.warning))
                .setMessage(getResources().getString(R.string.unsaved_changes))
                .setNeutralButton(getResources().getString(R.string.cancel), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    // save the form as a draft, then leave
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Drafts share the private DRAFTS preferences file that onCreate reads
                        // when opened with a "draft-id" extra.
                        SharedPreferences preferences = getSharedPreferences("DRAFTS",MODE_PRIVATE);
                        // An unsaved new form gets a key made of "DRAFT" plus its title. Two new
                        // forms saved with the same title produce the same key, so the later save
                        // replaces the earlier one.
                        if(FormDesign.this.id==null)
                            FormDesign.this.id="DRAFT"+ ((EditText) root.findViewById(R.id.form_title)).getText().toString();
                        // The array is stored as JSON text, the same form onCreate passes to
                        // extractForm when the draft is opened again.
                        preferences.edit().putString(FormDesign.this.id,gson.toJson(createForm())).apply();
                        arg0.dismiss();
                        FormDesign.this.finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    // Leaves without saving anything, so edits since the last save are lost.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        FormDesign.this.finish();
                    }
                })
                .show();
    }
}
