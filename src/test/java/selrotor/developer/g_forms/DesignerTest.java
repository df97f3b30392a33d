/*
 * Drives both form designers, the template screen and their dialogs under Robolectric, against a
 * script back end that Host starts for each test. Static helpers stand for user steps: adding a
 * question, adding and typing a choice, submitting and reading the link from the send dialog, and
 * pressing Back and confirming. The tests cover the template cards, a round trip of every question
 * type through submit and refetch, and editing and refreshing an existing form. They also cover
 * drafts and the quiz's answer-key checks.
 */
package selrotor.developer.g_forms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import selrotor.developer.g_forms.host.Host;
import selrotor.developer.g_forms.host.ScriptServer;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DesignerTest {
    private ScriptServer server;
    /**
     * Shared application context whose default and "DRAFTS" preferences the tests read to see what
     * the designers stored.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test gets its own back end, started here and stopped in tearDown.
        server = Host.startBackEnd("user@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static <T extends Activity> T open(Class<T> activity, String extra, String value) {
        // Built through setup, so the activity has already been created, started and resumed and
        // its views exist; the single extra selects the mode, such as "temp-id", "id" or
        // "draft-id".
        return Robolectric.buildActivity(activity, new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra(extra, value)).setup().get();
    }

    /**
     * Presses the positive button of the newest dialog, then idles the main looper so work posted
     * by the click runs before the test goes on.
     */
    static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Adds a question through the add dialog's option and returns its view. */
    static View addQuestion(Activity activity, int option) {
        activity.findViewById(R.id.btn_create_item).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        LinearLayout root = activity.findViewById(R.id.root);
        // Root holds two children before any question, so the first question added is named Q1 and
        // the second Q2.
        View question = root.getChildAt(root.getChildCount() - 1);
        ((EditText) question.findViewById(R.id.ques)).setText("Q" + (root.getChildCount() - 2));
        return question;
    }

    /** Clicks an add button and types into the row it made, found fromEnd children from the end. */
    static View choice(ViewGroup container, View add, int fromEnd, String text) {
        add.performClick();
        // fromEnd 1 picks the last child. With 2, the new row sits just before a trailing child,
        // as in Multiple Choice and Checkboxes, whose last child holds the other switch.
        View row = container.getChildAt(container.getChildCount() - fromEnd);
        ((EditText) row.findViewById(R.id.text)).setText(text);
        return row;
    }

    /** Submit, Yes, then the link the send dialog shows. */
    static String submit(AppCompatActivity activity) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.submit));
        clickYes();
        // The send dialog is waited for by its fragment tag before its message text is read as the
        // link.
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Send Dialog") != null);
        DialogFragment sent = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Send Dialog");
        return ((TextView) sent.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void back(Activity activity) {
        // Back in a designer asks for confirmation, and clickYes accepts it, which saves a draft.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickYes();
    }

    static String formId(String link) {
        // Keeps only the part between /d/ and /viewform: for ".../forms/d/abc/viewform" it returns
        // "abc", and a link without that shape comes back unchanged.
        return link.replaceAll(".*/d/([^/]+)/viewform", "$1");
    }

    @Test
    public void everyTemplateCardOpensItsDesigner() {
        Templates templates = Robolectric.buildActivity(Templates.class).setup().get();
        int cards = 0;
        for (int list : new int[]{R.id.list1, R.id.list2, R.id.list3, R.id.list4}) {
            RecyclerView.Adapter adapter = ((RecyclerView) templates.findViewById(list)).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++, cards++) {
                // Each card is created and bound by hand so its click listener can be fired
                // without laying out the list.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(new LinearLayout(templates), 0);
                adapter.bindViewHolder(holder, i);
                String name = ((TextView) holder.itemView.findViewById(R.id.text)).getText().toString();
                holder.itemView.performClick();
                // getNextStartedActivity returns the intent the click would have started, without
                // starting it.
                Intent intent = shadowOf(templates).getNextStartedActivity();
                if (name.equals("Blank Quiz")) {
                    assertEquals(selrotor.developer.g_forms.Quiz.FormDesign.class.getName(), intent.getComponent().getClassName());
                    assertNull(intent.getExtras());
                    continue;
                }
                assertEquals(FormDesign.class.getName(), intent.getComponent().getClassName());
                // The adapter sends the template id while the test reads the shown name, so this
                // holds only while every card's shown name equals its id.
                assertEquals(name, intent.getStringExtra("temp-id"));
                FormDesign design = Robolectric.buildActivity(FormDesign.class, intent).setup().get();
                LinearLayout root = design.findViewById(R.id.root);
                // Every template fills the designer with its title and questions; Blank leaves it empty.
                boolean blank = name.equals("Blank");
                assertEquals(name, blank, ((EditText) root.findViewById(R.id.form_title)).getText().toString().isEmpty());
                // Blank's root keeps just its two fixed children, and every other template adds at
                // least one question.
                assertEquals(name, blank, root.getChildCount() == 2);
            }
        }
        // Eighteen cards across the four lists, Blank Quiz included.
        assertEquals(18, cards);
    }

    @Test
    public void aFormOfEveryTypeIsSubmittedAndRebuiltTheSame() throws Exception {
        FormDesign design = open(FormDesign.class, "temp-id", "Blank");
        ((EditText) design.findViewById(R.id.form_title)).setText("All types");
        addQuestion(design, R.id.lin1);
        addQuestion(design, R.id.lin2);
        ViewGroup mc = addQuestion(design, R.id.lin3).findViewById(R.id.holder);
        choice(mc, mc.getChildAt(0), 2, "A");
        choice(mc, mc.getChildAt(0), 2, "B");
        // A third choice is added and removed with its cancel button, so only A and B remain. The
        // last child's switch is then turned on, which gives "other":true, while Checkboxes, left
        // off, gets false.
        choice(mc, mc.getChildAt(0), 2, "gone").findViewById(R.id.cancel).performClick();
        ((Switch) mc.getChildAt(mc.getChildCount() - 1).findViewById(R.id.swtch)).setChecked(true);
        ViewGroup boxes = addQuestion(design, R.id.lin4).findViewById(R.id.holder);
        choice(boxes, boxes.getChildAt(0), 2, "C");
        choice(boxes, boxes.getChildAt(0), 2, "D");
        ViewGroup dropdown = addQuestion(design, R.id.lin5).findViewById(R.id.holder);
        // Dropdown rows are numbered, and the first one added shows "1.".
        assertEquals("1.", ((TextView) choice(dropdown, dropdown.getChildAt(0), 1, "E").findViewById(R.id.pos)).getText().toString());
        choice(dropdown, dropdown.getChildAt(0), 1, "F");
        choice(dropdown, dropdown.getChildAt(0), 1, "G");
        View scale = addQuestion(design, R.id.lin6);
        ((Spinner) scale.findViewById(R.id.low)).setSelection(1);
        ((Spinner) scale.findViewById(R.id.high)).setSelection(2);
        ((EditText) scale.findViewById(R.id.ll)).setText("bad");
        ((EditText) scale.findViewById(R.id.hl)).setText("good");
        for (int grid : new int[]{R.id.lin7, R.id.lin8}) {
            View question = addQuestion(design, grid);
            ViewGroup rows = question.findViewById(R.id.rows);
            ViewGroup cols = question.findViewById(R.id.cols);
            assertEquals("1.", ((TextView) choice(rows, rows.getChildAt(1), 1, "R1").findViewById(R.id.pos)).getText().toString());
            choice(rows, rows.getChildAt(1), 1, "R2");
            choice(cols, cols.getChildAt(1), 1, "C1");
            choice(cols, cols.getChildAt(1), 1, "C2");
        }
        ((Switch) ((ViewGroup) addQuestion(design, R.id.lin9).findViewById(R.id.holder)).getChildAt(1).findViewById(R.id.swtch)).setChecked(true);
        ((Switch) addQuestion(design, R.id.lin10).findViewById(R.id.swtch)).setChecked(true);
        // One more question is added and trashed at once, so the form keeps ten questions and root
        // twelve children, the count waited for after reopening.
        addQuestion(design, R.id.lin1).findViewById(R.id.trash).performClick();
        design.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.email)).setChecked(true);
        // Saving the settings dialog with the email box checked yields "email":true in the header.
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();

        String link = submit(design);
        // Submitting sets SHOULD_REFRESH, the flag MainActivity's onResume reads.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SHOULD_REFRESH", false));
        clickYes();
        // The second clickYes presses Send; the started intent is the chooser, whose EXTRA_INTENT
        // holds the ACTION_SEND intent carrying the link.
        Intent sent = shadowOf(design).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));

        // Reopened by id: the fetched structure is kept under "object"; Back saves what the views rebuild.
        FormDesign edit = open(FormDesign.class, "id", formId(link));
        Host.waitFor(() -> ((LinearLayout) edit.findViewById(R.id.root)).getChildCount() == 12);
        JsonArray fetched = JsonParser.parseString(PreferenceManager.getDefaultSharedPreferences(context).getString("object", null)).getAsJsonArray();
        back(edit);
        JsonArray rebuilt = JsonParser.parseString(context.getSharedPreferences("DRAFTS", 0).getString(formId(link), null)).getAsJsonArray();
        // The array saved from the rebuilt views must equal the one fetched, so every type
        // survives fetch, display and save unchanged.
        assertEquals(fetched, rebuilt);

        JsonObject header = rebuilt.get(0).getAsJsonObject();
        assertEquals("All types", header.get("name").getAsString());
        assertTrue(header.get("email").getAsBoolean());
        assertEquals(link, header.get("preview").getAsString());
        String[] types = {"Short Answer", "Paragraph", "Multiple Choice", "Checkboxes", "Dropdown", "Linear Scale",
                "Multiple Choice Grid", "Checkbox Grid", "DateTime", "Duration"};
        for (int i = 0; i < types.length; i++) {
            // Element 0 is the header, so question i sits at i + 1.
            assertEquals(types[i], rebuilt.get(i + 1).getAsJsonObject().get("type").getAsString());
        }
        assertEquals("{\"cols\":[\"A\",\"B\"],\"other\":true}", typedata(rebuilt, 3).toString());
        assertEquals("{\"cols\":[\"C\",\"D\"],\"other\":false}", typedata(rebuilt, 4).toString());
        assertEquals("{\"cols\":[\"E\",\"F\",\"G\"]}", typedata(rebuilt, 5).toString());
        assertEquals("{\"lowerbound\":1,\"upperbound\":5,\"leftlabel\":\"bad\",\"rightlabel\":\"good\"}", typedata(rebuilt, 6).toString());
        // Index 8 is the Checkbox Grid, whose columns and rows come from the grid loop above.
        assertEquals("{\"cols\":[\"C1\",\"C2\"],\"rows\":[\"R1\",\"R2\"]}", typedata(rebuilt, 8).toString());
        assertEquals("{\"year\":false}", typedata(rebuilt, 9).toString());
    }

    static JsonObject typedata(JsonArray form, int question) {
        return form.get(question).getAsJsonObject().getAsJsonObject("typedata");
    }

    @Test
    public void anExistingFormIsEditedSharedAndRefreshed() throws Exception {
        // The form is made directly on the back end from MainActivityTest.FORM, with one question,
        // as root's three children show.
        String link = server.makeForm("new:", String.format(MainActivityTest.FORM, "Survey"));
        FormDesign edit = open(FormDesign.class, "id", formId(link));
        LinearLayout root = edit.findViewById(R.id.root);
        Host.waitFor(() -> root.getChildCount() == 3);
        // The question view's tag is compared after resubmit, so an edit has to keep the existing
        // question rather than replace it.
        Object questionId = root.getChildAt(2).getTag();
        assertNotNull(questionId);

        edit.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent shared = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, shared.getStringExtra(Intent.EXTRA_TEXT));

        ((EditText) edit.findViewById(R.id.form_title)).setText("Survey 2");
        // Refresh refetches and drops the unsaved title edit, restoring "Survey".
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.waitFor(() -> ((EditText) edit.findViewById(R.id.form_title)).getText().toString().equals("Survey"));

        ((EditText) edit.findViewById(R.id.form_title)).setText("Survey 2");
        // Submitting an existing form returns its own link again.
        assertEquals(link, submit(edit));
        FormDesign again = open(FormDesign.class, "id", formId(link));
        Host.waitFor(() -> ((EditText) again.findViewById(R.id.form_title)).getText().toString().equals("Survey 2"));
        assertEquals(questionId, ((LinearLayout) again.findViewById(R.id.root)).getChildAt(2).getTag());

        // A failed fetch reports the error and shows either editor again.
        for (Class<? extends Activity> type : Arrays.asList(FormDesign.class, selrotor.developer.g_forms.Quiz.FormDesign.class)) {
            ShadowToast.reset();
            // The id "missing" names no form, so the fetch fails.
            Activity missing = open(type, "id", "missing");
            Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // After the error toast, both the scroll area and the add button are visible, so
            // editing can go on.
            assertEquals(View.VISIBLE, missing.findViewById(R.id.scroll).getVisibility());
            assertEquals(View.VISIBLE, missing.findViewById(R.id.btn_create_item).getVisibility());
        }
    }

    @Test
    public void backSavesADraftThatReopensInItsEditor() {
        FormDesign design = open(FormDesign.class, "temp-id", "Contact Information");
        back(design);
        assertTrue(design.isFinishing());
        // The draft key is "DRAFT" plus the form title, here the template's "Contact information".
        FormDesign draft = open(FormDesign.class, "draft-id", "DRAFTContact information");
        assertEquals("Contact information", ((EditText) draft.findViewById(R.id.form_title)).getText().toString());
        // Seven root children: the two fixed ones plus the template's five questions.
        assertEquals(7, ((LinearLayout) draft.findViewById(R.id.root)).getChildCount());
        draft.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // A draft has no link, so share shows a toast and starts nothing.
        assertEquals(context.getString(R.string.not_for_draft), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(draft).getNextStartedActivity());

        // An unrelated extra with a null value opens the quiz designer without an id, as a new
        // quiz.
        selrotor.developer.g_forms.Quiz.FormDesign quiz = open(selrotor.developer.g_forms.Quiz.FormDesign.class, "x", null);
        back(quiz);
        selrotor.developer.g_forms.Quiz.FormDesign reopened =
                open(selrotor.developer.g_forms.Quiz.FormDesign.class, "draft-id", "DRAFTQuiz Form");
        // Quiz drafts are stored under "Q" plus the key passed as draft-id, here "QDRAFTQuiz
        // Form".
        assertTrue(context.getSharedPreferences("DRAFTS", 0).contains("QDRAFTQuiz Form"));
        assertEquals(4, ((LinearLayout) reopened.findViewById(R.id.root)).getChildCount());
    }

    @Test
    public void aQuizIsRefusedUntilItsAnswerKeysAreSet() throws Exception {
        selrotor.developer.g_forms.Quiz.FormDesign quiz = open(selrotor.developer.g_forms.Quiz.FormDesign.class, "x", null);
        ViewGroup mc = addQuestion(quiz, R.id.lin3).findViewById(R.id.holder);
        View gone = choice(mc, mc.getChildAt(0), 1, "gone");
        RadioButton right = choice(mc, mc.getChildAt(0), 1, "right").findViewById(R.id.radio);
        RadioButton wrong = choice(mc, mc.getChildAt(0), 1, "wrong").findViewById(R.id.radio);
        // The first choice added starts checked, so removing it leaves the question with no key.
        assertTrue(((RadioButton) gone.findViewById(R.id.radio)).isChecked());
        gone.findViewById(R.id.cancel).performClick();

        quiz.onOptionsItemSelected(new RoboMenuItem(R.id.submit));
        clickYes();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Multiple Choice question 4 needs to have 1 option selected but has 0"));
        // Saving it as a draft meets the same refusal, and the editor stays open.
        ShadowToast.reset();
        back(quiz);
        // The refused save keeps the quiz open, and its toast repeats the key message.
        assertFalse(quiz.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("has 0"));

        // A tap moves the key: only the tapped choice stays checked.
        right.performClick();
        wrong.performClick();
        assertFalse(right.isChecked());
        assertTrue(wrong.isChecked());
        // Adds a Checkboxes question whose only choice, yes, is unchecked next, leaving it with no
        // key.
        ViewGroup boxes = addQuestion(quiz, R.id.lin4).findViewById(R.id.holder);
        ((CheckBox) choice(boxes, boxes.getChildAt(0), 1, "yes").findViewById(R.id.checkbox)).setChecked(false);
        ShadowToast.reset();
        quiz.onOptionsItemSelected(new RoboMenuItem(R.id.submit));
        clickYes();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("needs to have atleast one option selected"));

        ((CheckBox) boxes.getChildAt(1).findViewById(R.id.checkbox)).setChecked(true);
        // With the yes row at child 1 of the holder now checked, every question has a key and
        // submit goes through.
        String link = submit(quiz);
        // The stand-in keeps the tapped choice as the key.
        selrotor.developer.g_forms.Quiz.FormDesign edit = open(selrotor.developer.g_forms.Quiz.FormDesign.class, "id", formId(link));
        LinearLayout root = edit.findViewById(R.id.root);
        Host.waitFor(() -> root.getChildCount() == 6);
        ViewGroup keys = root.getChildAt(4).findViewById(R.id.holder);
        // After the refetch, the Multiple Choice holder's choice rows are at children 1 and 2, and
        // the key sits on "wrong", the last choice tapped.
        assertEquals("wrong", ((EditText) keys.getChildAt(2).findViewById(R.id.text)).getText().toString());
        assertFalse(((RadioButton) keys.getChildAt(1).findViewById(R.id.radio)).isChecked());
        assertTrue(((RadioButton) keys.getChildAt(2).findViewById(R.id.radio)).isChecked());
    }
}
