/*
 * Robolectric tests that drive MainActivity, and the FormOptions screen it opens, against a local
 * back end that Host starts for one account. setUp makes the survey and then the quiz, so the
 * newest-first list shows the quiz at position 0 and the survey at position 1. Most tests go
 * through start(), which waits for the latest dialog to close before the list is read. The row
 * helpers lay a RecyclerView out so its rows can be fetched, and ResponsesTest reuses them. State
 * also passes through shared preferences: the stored account name, the DRAFTS store and the
 * SHOULD_REFRESH flag.
 */
package selrotor.developer.g_forms;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selrotor.developer.g_forms.host.Host;
import selrotor.developer.g_forms.host.ScriptServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Form template for String.format: the first object is the header, whose %s becomes the form
     * name, and the second is a required short-answer question with no points entry.
     */
    static final String FORM = "[{\"name\":\"%s\",\"description\":\"d\",\"preview\":\"\",\"email\":false,\"edit\":false,\"limit\":false,\"summary\":false},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{},\"req\":true}]";
    /**
     * Quiz template: the header has limit set, and the question's typedata carries a points value.
     * The form made from it, Quiz one, is the one the tap test expects to open with isQuiz true.
     */
    static final String QUIZ = "[{\"name\":\"%s\",\"description\":\"\",\"email\":false,\"limit\":true,\"summary\":false,\"preview\":\"\"},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{\"points\":\"0\"}}]";

    private ScriptServer server;
    /**
     * The Robolectric application, whose default and named shared preferences are the same ones
     * the activities read and write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A fresh back end for each test, stopped in tearDown, so forms made by one test never
        // reach another.
        server = Host.startBackEnd("user@example.com");
        // The order matters: the survey is made first, so the newest-first list puts Quiz one at
        // row 0 and Survey at row 1.
        server.makeForm("new:", String.format(FORM, "Survey"));
        server.makeForm("new:", String.format(QUIZ, "Quiz one"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tests read the list only after the dialog shown during startup is no longer showing.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /**
     * Convenience overload that looks the RecyclerView up by its id in the activity.
     */
    static View row(Activity activity, int list, int position) {
        return row((RecyclerView) activity.findViewById(list), position);
    }

    /** Lays the list out so that its rows exist, and returns one. */
    static View row(RecyclerView recyclerView, int position) {
        // Rows only exist once the list has been measured and laid out. The 480 x 10000 box is
        // tall enough for every row these tests use, because findViewByPosition returns null for a
        // position that has no laid-out view.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 480, 10000);
        return recyclerView.getLayoutManager().findViewByPosition(position);
    }

    private static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posts to the main looper, so the test sees its effect
        // straight away.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void signsInOnceThenListsTheFormsNewestFirst() throws Exception {
        // With no stored account name, the activity has to ask for one.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("accountName").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The account chooser is started for a result rather than as a plain activity.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(chooser);
        // Hands the account back as if it had been picked in the chooser.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // The picked name is kept under accountName, which is what spares a later start from
        // asking again.
        assertEquals("user@example.com", PreferenceManager.getDefaultSharedPreferences(context).getString("accountName", null));
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(activity, R.id.list, 0);
        // Quiz one was made last, so it comes first in the newest-first list.
        assertEquals("Quiz one", ((TextView) first.findViewById(R.id.text_form_name)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.text_form_date)).getText().toString().startsWith("Opened "));
        // The back end's 160 x 120 preview, which FormData halves, not the dummy.
        android.graphics.Bitmap preview = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) first.findViewById(R.id.img_form)).getDrawable()).getBitmap();
        assertEquals(80, preview.getWidth());
        assertEquals(60, preview.getHeight());

        // A second start asks no more.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The account name stored above means no chooser is started this time.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void longPressDeletesTheFormOnTheBackEnd() throws Exception {
        MainActivity activity = start();
        // Row 1 is Survey, and a long press on its dummy view asks for confirmation before
        // deleting.
        row(activity, R.id.list, 1).findViewById(R.id.dummy).performLongClick();
        clickYes();
        // First the list shrinks to one row, and then the dialog raised for the delete closes.
        Host.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount() == 1);
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Quiz one", ((TextView) row(activity, R.id.list, 0).findViewById(R.id.text_form_name)).getText().toString());
        // Gone on the back end too: a new start lists one form.
        assertEquals(1, ((RecyclerView) start().findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void tapOpensFormOptionsWhichRoutesByIsQuiz() throws Exception {
        MainActivity activity = start();
        // Row 0 is Quiz one, the form built from the QUIZ template.
        row(activity, R.id.list, 0).findViewById(R.id.dummy).performClick();
        Intent options = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormOptions.class.getName(), options.getComponent().getClassName());
        assertTrue(options.getBooleanExtra("isQuiz", false));

        // Builds FormOptions from the exact intent MainActivity sent, so its title and extras are
        // the real ones.
        FormOptions quiz = Robolectric.buildActivity(FormOptions.class, options).setup().get();
        assertEquals("Quiz one", quiz.getTitle().toString());
        quiz.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(quiz).getNextStartedActivity();
        // For a quiz, editing goes to the FormDesign class in the Quiz package.
        assertEquals(selrotor.developer.g_forms.Quiz.FormDesign.class.getName(), edit.getComponent().getClassName());
        // The form id is passed unchanged from the options screen to the editor.
        assertEquals(options.getStringExtra("id"), edit.getStringExtra("id"));
        quiz.findViewById(R.id.responses).performClick();
        Intent responses = shadowOf(quiz).getNextStartedActivity();
        assertEquals(selrotor.developer.g_forms.Quiz.ResponseActivity.class.getName(), responses.getComponent().getClassName());
        assertEquals(options.getStringExtra("id"), responses.getStringExtra("id"));

        // A hand-made intent with isQuiz false; the id "f" only has to be present and is not
        // looked up here.
        FormOptions form = Robolectric.buildActivity(FormOptions.class, new Intent(context, FormOptions.class)
                .putExtra("id", "f").putExtra("title", "Survey").putExtra("isQuiz", false)).setup().get();
        form.findViewById(R.id.edit).performClick();
        // Without the quiz flag, editing goes to the top-level FormDesign.
        assertEquals(FormDesign.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void draftsAreListedReopenedAndDeleted() throws Exception {
        // Drafts are stored in the DRAFTS preferences under a key made of QDRAFT followed by the
        // draft's name, with the draft's JSON as the value.
        context.getSharedPreferences("DRAFTS", Context.MODE_PRIVATE).edit()
                .putString("QDRAFTMy quiz", String.format(QUIZ, "My quiz")).commit();
        MainActivity activity = start();
        View draft = row(activity, R.id.drafts, 0);
        // The draft row reuses the email and time views: the first shows the draft name and the
        // second the form_description string.
        assertEquals("My quiz", ((TextView) draft.findViewById(R.id.email)).getText().toString());
        assertEquals(context.getString(R.string.form_description), ((TextView) draft.findViewById(R.id.time)).getText().toString());

        draft.performClick();
        Intent reopen = shadowOf(activity).getNextStartedActivity();
        assertEquals(selrotor.developer.g_forms.Quiz.FormDesign.class.getName(), reopen.getComponent().getClassName());
        // Worked example: the stored key QDRAFTMy quiz is opened with the draft-id DRAFTMy quiz,
        // which is the key without its leading Q.
        assertEquals("DRAFTMy quiz", reopen.getStringExtra("draft-id"));

        draft.performLongClick();
        clickYes();
        // Confirming the long press removes the key from DRAFTS and the row from the drafts list.
        assertFalse(context.getSharedPreferences("DRAFTS", Context.MODE_PRIVATE).contains("QDRAFTMy quiz"));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.drafts)).getAdapter().getItemCount());
    }

    @Test
    public void listReloadsOnResumeAfterASubmit() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // This form is made after the first load, so it only appears once the list is loaded
        // again.
        server.makeForm("new:", String.format(FORM, "Made elsewhere"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SHOULD_REFRESH", true).commit();
        // Pausing and then resuming runs onResume, which is where the flag is checked.
        controller.pause().resume();
        // Three forms: the two made in setUp plus the one just added.
        Host.waitFor(() -> ((RecyclerView) controller.get().findViewById(R.id.list)).getAdapter().getItemCount() == 3);
        // The default passed here is true, so reading false shows that the flag was stored back as
        // false after the reload.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SHOULD_REFRESH", true));
    }

    @Test
    public void offlineShowsTheToastAndCallsNothing() throws Exception {
        // A null active network puts the app offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(context.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        // Offline, no dialog is ever shown and the list stays empty.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
    }
}
