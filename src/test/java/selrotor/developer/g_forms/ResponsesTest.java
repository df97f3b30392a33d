/*
 * Robolectric tests of ResponseActivity, covering its Summary and Individual tabs, its menu
 * actions and its cached response table, all run against the local back end that Host starts. Each
 * test makes a form on that server from a JSON template, adds responses to it, and uses open() to
 * show the screen for the form's id, waiting until the action bar reports the expected number of
 * responses. Rows are reached through MainActivityTest.row, nested labels through texts(), and
 * tabs through fragment(). The response table is cached in the MYPREF preferences under the form
 * id. The last test points the scriptUrl preference at a local server to check that a run
 * returning no result leaves that cache as it was.
 */
package selrotor.developer.g_forms;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selrotor.developer.g_forms.Quiz.Fragments.Individual;
import selrotor.developer.g_forms.Quiz.Fragments.Summary;
import selrotor.developer.g_forms.Quiz.ResponseActivity;
import selrotor.developer.g_forms.host.Host;
import selrotor.developer.g_forms.host.ScriptServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResponsesTest {
    /**
     * One question of each kind that gets a chart, plus a trailing short answer, which gets none.
     * Choice questions list their options in cols, and grids list rows and cols.
     */
    static final String CHARTABLE = "[{\"name\":\"Charts\",\"description\":\"\",\"preview\":\"\",\"email\":true,\"edit\":false,\"limit\":false,\"summary\":false},"
            + "{\"type\":\"Multiple Choice\",\"title\":\"mc\",\"desc\":\"\",\"typedata\":{\"cols\":[\"A\",\"B\"],\"other\":true},\"req\":false},"
            + "{\"type\":\"Checkboxes\",\"title\":\"boxes\",\"desc\":\"\",\"typedata\":{\"cols\":[\"C\",\"D\"],\"other\":false},\"req\":false},"
            + "{\"type\":\"Dropdown\",\"title\":\"drop\",\"desc\":\"\",\"typedata\":{\"cols\":[\"E\",\"F\"]},\"req\":false},"
            + "{\"type\":\"Linear Scale\",\"title\":\"scale\",\"desc\":\"\",\"typedata\":{\"lowerbound\":1,\"upperbound\":3,\"leftlabel\":\"\",\"rightlabel\":\"\"},\"req\":false},"
            + "{\"type\":\"Multiple Choice Grid\",\"title\":\"grid\",\"desc\":\"\",\"typedata\":{\"rows\":[\"R1\",\"R2\"],\"cols\":[\"X\",\"Y\"]},\"req\":false},"
            + "{\"type\":\"Checkbox Grid\",\"title\":\"boxgrid\",\"desc\":\"\",\"typedata\":{\"rows\":[\"R1\",\"R2\"],\"cols\":[\"X\",\"Y\"]},\"req\":false},"
            + "{\"type\":\"Short Answer\",\"title\":\"words\",\"desc\":\"\",\"typedata\":{},\"req\":false}]";
    /**
     * Every question carries points, and Pick and Tick carry ans flags in the same order as cols.
     * Pick is worth 2 with a as the right choice. Tick is worth 3, with c and d to be ticked and e
     * left clear.
     */
    static final String QUIZ = "[{\"name\":\"Quiz\",\"description\":\"\",\"email\":false,\"limit\":true,\"summary\":false,\"preview\":\"\"},"
            + "{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{\"points\":\"0\"}},"
            + "{\"type\":\"Multiple Choice\",\"title\":\"Pick\",\"desc\":\"\",\"typedata\":{\"points\":\"2\",\"cols\":[\"a\",\"b\"],\"ans\":[true,false]}},"
            + "{\"type\":\"Checkboxes\",\"title\":\"Tick\",\"desc\":\"\",\"typedata\":{\"points\":\"3\",\"cols\":[\"c\",\"d\",\"e\"],\"ans\":[true,true,false]}}]";

    private ScriptServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Host.startBackEnd("user@example.com");
        // FileProvider caches its roots in a static map, and each test has its own folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ResponseActivity open(String link, int responses) throws Exception {
        // DesignerTest.formId turns the link returned by makeForm into the value passed as the id
        // extra.
        ResponseActivity activity = DesignerTest.open(ResponseActivity.class, "id", DesignerTest.formId(link));
        // The title reads "Responses: n" once the table has loaded, so matching it is how the test
        // knows loading has finished.
        Host.waitFor(() -> ("Responses: " + responses).contentEquals(activity.getSupportActionBar().getTitle()));
        return activity;
    }

    /**
     * Returns the first attached fragment of the given type, or fails the test with that type's
     * name.
     */
    private static <T extends Fragment> T fragment(ResponseActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getName());
    }

    private static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        // Walks the tree depth first, taking a view's own text before its children's, so the
        // labels come out in layout order. Every view that carries the id is cast to TextView.
        if (view.getId() == id) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return texts;
    }

    /**
     * After the email, the answers follow the question order: mc, boxes, drop, scale, grid,
     * boxgrid and words. Grid answers hold one entry per row, and an empty string marks a row left
     * blank.
     */
    private String chartable() throws Exception {
        String link = server.makeForm("new:", CHARTABLE);
        String id = DesignerTest.formId(link);
        server.addResponse(id, "a@example.com", "A", Arrays.asList("C", "D"), "E", "3", Arrays.asList("X", "Y"),
                Arrays.asList(Arrays.asList("X", "Y"), ""), "hi");
        // "something else" is not among mc's choices, so it counts as other.
        server.addResponse(id, "b@example.com", "something else", Arrays.asList("C"), "F", "1", Arrays.asList("", "Y"),
                Arrays.asList(Arrays.asList("Y"), Arrays.asList("X")), "");
        // An all-blank response is still counted among the three, but it adds to no chart.
        server.addResponse(id, "", "", "", "", "", "", "", "");
        return link;
    }

    @Test
    public void summaryShowsOneChartPerChartableQuestionWithItsCounts() throws Exception {
        ResponseActivity activity = open(chartable(), 3);
        RecyclerView charts = fragment(activity, Summary.class).getView().findViewById(R.id.list);
        // Six charts, because the seven questions include one short answer that gets no chart.
        assertEquals(6, charts.getAdapter().getItemCount());
        List<List<String>> legends = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            View chart = MainActivityTest.row(charts, i);
            legends.add(texts(chart, R.id.legend_txt));
            // Chart titles are numbered from 1, in question order.
            assertEquals((i + 1) + ") " + new String[]{"mc", "boxes", "drop", "scale", "grid", "boxgrid"}[i],
                    texts(chart, R.id.title).get(0));
        }
        // Worked example for mc: A comes from the first response, and other from the second
        // response's "something else". No response picked B, yet B is still listed with 0.
        assertEquals(Arrays.asList("A  [1]", "B  [0]", "other  [1]"), legends.get(0));
        // C was ticked by both the first and second responses, and D only by the first.
        assertEquals(Arrays.asList("C  [2]", "D  [1]"), legends.get(1));
        assertEquals(Arrays.asList("E  [1]", "F  [1]"), legends.get(2));
        // Every value from the lower bound 1 to the upper bound 3 is listed, so 2 appears with a
        // count of 0.
        assertEquals(Arrays.asList("1  [1]", "2  [0]", "3  [1]"), legends.get(3));
        // The grid's legend holds the column names and no counts.
        assertEquals(Arrays.asList("X", "Y"), legends.get(4));
        ViewGroup rowLabels = MainActivityTest.row(charts, 5).findViewById(R.id.rows);
        // The rows container lists the row labels in order, so child 1 is R2.
        assertEquals("R2", ((TextView) rowLabels.getChildAt(1)).getText().toString());
        // The grids' counts are the chart's data: one bar set per column, one bar per row.
        com.github.mikephil.charting.charts.BarChart grid = (com.github.mikephil.charting.charts.BarChart)
                ((ViewGroup) MainActivityTest.row(charts, 5).findViewById(R.id.lin_par)).getChildAt(1);
        // Worked example for boxgrid: for R1, X was ticked once (first response) and Y twice
        // (first and second responses); for R2, X was ticked once (second response) and Y never.
        assertEquals(1f, grid.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
        assertEquals(2f, grid.getData().getDataSetByIndex(1).getEntryForIndex(0).getY(), 0);
        assertEquals(1f, grid.getData().getDataSetByIndex(0).getEntryForIndex(1).getY(), 0);
        assertEquals(0f, grid.getData().getDataSetByIndex(1).getEntryForIndex(1).getY(), 0);
        // A chart still shown in one row moves into the next holder it is bound to.
        RecyclerView.Adapter adapter = charts.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(charts, 0);
        adapter.bindViewHolder(holder, 0);
        // Binding position 0 into a new holder, while the laid-out row still holds that chart,
        // leaves exactly one child in the root, so the chart is not added twice.
        assertEquals(1, ((ViewGroup) holder.itemView.findViewById(R.id.root)).getChildCount());
    }

    @Test
    public void individualTabListsTheResponsesAndStepsRoundThem() throws Exception {
        ResponseActivity activity = open(chartable(), 3);
        RecyclerView list = fragment(activity, Individual.class).getView().findViewById(R.id.list);
        // One row for each response, in the order the responses were added.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = MainActivityTest.row(list, 0);
        assertEquals("a@example.com", ((TextView) first.findViewById(R.id.email)).getText().toString());
        // The time text begins with a year-month-day date followed by a space.
        assertTrue(((TextView) first.findViewById(R.id.time)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d .*"));
        // A recycled row keeps no earlier email.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0);
        // Position 2 is the blank response, so rebinding must clear the email shown for position
        // 0.
        adapter.bindViewHolder(holder, 2);
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.email)).getText().toString());

        first.performClick();
        // Goes from a view inside the dialog up to its root, where the navigation buttons live.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.title).getRootView();
        TextView title = dialog.findViewById(R.id.title);
        assertEquals("Response 1", title.getText().toString());
        // Going back from the first response wraps round to the last.
        dialog.findViewById(R.id.prev).performClick();
        assertEquals("Response 3", title.getText().toString());
        dialog.findViewById(R.id.next).performClick();
        // Going forward from the third response wraps round to the first, and the next step
        // reaches the second.
        dialog.findViewById(R.id.next).performClick();
        assertEquals("Response 2", title.getText().toString());
        RecyclerView answers = dialog.findViewById(R.id.list);
        assertEquals("something else", ((TextView) MainActivityTest.row(answers, 0).findViewById(R.id.ans)).getText().toString());
        // Grid answers keep their rows, as in the CSV export.
        assertEquals("[, Y]", ((TextView) MainActivityTest.row(answers, 4).findViewById(R.id.ans)).getText().toString());
        assertEquals("[[Y], [X]]", ((TextView) MainActivityTest.row(answers, 5).findViewById(R.id.ans)).getText().toString());

        // Shares the first response as plain text.
        MainActivityTest.row(list, 0).findViewById(R.id.share).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Each question gives a title line, an answer line and a blank line. Checkbox answers are
        // written in bracketed, comma-separated form.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("mc\nA\n\nboxes\n[C, D]\n\n"));
    }

    @Test
    public void aChartIsSharedAsAnImage() throws Exception {
        ResponseActivity activity = open(chartable(), 3);
        RecyclerView charts = fragment(activity, Summary.class).getView().findViewById(R.id.list);
        // Shares the first chart, the one for mc.
        MainActivityTest.row(charts, 0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent, and the send intent carries the image's URI as its
        // stream.
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.example.googleforms.fileprovider", image.getAuthority());
        // The chart is written as a non-empty PNG at images/image.png in the cache folder.
        assertTrue(new File(context.getCacheDir(), "images/image.png").length() > 0);
    }

    @Test
    public void responsesExportAsCsvWithMarksAndTheLinkIsShared() throws Exception {
        // The CSV export writes to external storage, so the test grants that permission first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String link = server.makeForm("new:", QUIZ);
        String id = DesignerTest.formId(link);
        // Marks worked through: Pick a is right for 2, and c with d is exactly Tick's answer for
        // 3, making 5. Name is worth 0.
        server.addResponse(id, "a@example.com", "Ann", "a", Arrays.asList("c", "d"));
        // b is wrong, and c alone misses d, so this response scores 0: Tick gives no part marks.
        server.addResponse(id, "b@example.com", "Bob", "b", Arrays.asList("c"));
        // The order of ticks does not matter: d then c still earns Tick's 3, and with a that makes
        // 5.
        server.addResponse(id, "c@example.com", "", "a", Arrays.asList("d", "c"));
        ResponseActivity activity = open(link, 3);

        // The share menu item opens the save dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.save_btn).getRootView();
        // The suggested file name is the form's name.
        assertEquals("Quiz", ((EditText) dialog.findViewById(R.id.name_et)).getText().toString());
        Button save = dialog.findViewById(R.id.save_btn);
        // The first click writes the file and puts the written file's path into the name field,
        // which the next line reads back.
        save.performClick();
        String path = ((EditText) dialog.findViewById(R.id.name_et)).getText().toString();
        // The header is the question titles in order followed by Marks, and every cell is quoted.
        assertEquals(Arrays.asList("\"Name\",\"Pick\",\"Tick\",\"Marks\"", "\"Ann\",\"a\",\"[c, d]\",\"5\"",
                "\"Bob\",\"b\",\"[c]\",\"0\"", "\"\",\"a\",\"[d, c]\",\"5\""), Files.readAllLines(new File(path).toPath()));
        // Once saved, the same button is relabelled and a second click opens the file.
        assertEquals("Open File", save.getText().toString());
        save.performClick();
        // The view intent arrives wrapped in a chooser.
        Intent open = ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is handed over through the FileProvider, with leave to read it.
        assertEquals("content://com.example.googleforms.fileprovider/exports/Quiz.csv", open.getData().toString());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // share_link sends the form link as plain text through a chooser.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share_link));
        assertEquals(link, ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));

        server.addResponse(id, "d@example.com", "Dee", "b", Arrays.asList("e"));
        // A refresh fetches the response added just before it, bringing the count to 4.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.waitFor(() -> "Responses: 4".contentEquals(activity.getSupportActionBar().getTitle()));

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, a refresh shows the no_connection toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(context.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

        // Offline, a new screen shows the cached table, and exports it with the same marks.
        ResponseActivity cached = DesignerTest.open(ResponseActivity.class, "id", id);
        // No waiting here: the title comes from the cached table as soon as the screen starts.
        assertEquals("Responses: 4", cached.getSupportActionBar().getTitle().toString());
        cached.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        View offline = ShadowDialog.getLatestDialog().findViewById(R.id.save_btn).getRootView();
        offline.findViewById(R.id.save_btn).performClick();
        List<String> lines = Files.readAllLines(new File(((EditText) offline.findViewById(R.id.name_et)).getText().toString()).toPath());
        assertEquals("\"Ann\",\"a\",\"[c, d]\",\"5\"", lines.get(1));
    }

    @Test
    public void aRunWithoutAResultKeepsTheCachedTable() throws Exception {
        String link = server.makeForm("new:", QUIZ);
        String id = DesignerTest.formId(link);
        server.addResponse(id, "a@example.com", "Ann", "a", Arrays.asList("c"));
        open(link, 1);
        // The table cached under the form id by the successful load above.
        String cached = context.getSharedPreferences("MYPREF", 0).getString(id, null);
        // A back end whose run finishes with no result.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 200 with a body that only says the run is done, with no result in it.
        empty.createContext("/", exchange -> {
            byte[] body = "{\"done\":true}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("scriptUrl", "http://127.0.0.1:" + empty.getAddress().getPort() + "/").commit();
        try {
            // Clearing earlier toasts makes sure the wait below only sees the toast from this
            // load.
            ShadowToast.reset();
            DesignerTest.open(ResponseActivity.class, "id", id);
            Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(context.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
            // The failed load leaves the cached table exactly as it was.
            assertEquals(cached, context.getSharedPreferences("MYPREF", 0).getString(id, null));
        } finally {
            // Stopping inside finally, with no delay, frees the port even when an assertion fails.
            empty.stop(0);
        }
    }
}
