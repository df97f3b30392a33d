/*
 * Shows charts summarising the stored answers to one form, picked by the "id" intent extra.
 * onCreateView reads that form's JSON from the "MYPREF" shared preferences, parses it with Gson
 * into nested lists and passes it to dataToCharts. dataToCharts walks the question triples and
 * calls makeChart, which counts the answers and hands the counts to a pie, horizontal bar or
 * grouped bar builder. Each returned card goes to ChartAdapter, and its share button saves that
 * card as a PNG and opens a share chooser. A native banner ad is loaded into the layout and
 * destroyed in onDestroy.
 */
package selrotor.developer.g_forms.Fragments;

import selrotor.developer.g_forms.Adapters.ChartAdapter;
import selrotor.developer.g_forms.Models.ColorPalette;
import selrotor.developer.g_forms.R;
import selrotor.developer.g_forms.Views.EmptyRecyclerView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Summary extends Fragment {


    /**
     * Log tag used by every Log call in this fragment.
     */
    private static final String TAG = "Summary";
    /**
     * Adapter for the list of chart cards; it stays null until onCreateView runs, and dataToCharts
     * does nothing while it is null.
     */
    private ChartAdapter chartAdapter;

    private Gson gson;
    private String id;
    /**
     * Slice, bar and legend colours copied from ColorPalette. Builders pick entry i %
     * colors.size(), so charts with more options than colours reuse them in a cycle.
     */
    private ArrayList<Integer> colors = new ArrayList<>();
    private LayoutInflater layoutInflater;
    /**
     * Click handler shared by the share button on every chart card. It must be set before
     * dataToCharts runs, because the chart builders attach it.
     */
    private View.OnClickListener oclShare;
    /**
     * One layout shared by all charts: full width, 600 px tall, 40 px margins left and right.
     */
    private LinearLayout.LayoutParams params;
    /**
     * Banner ad kept in a field so that onDestroy can release it.
     */
    private NativeBannerAd nativeAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_summary, container, false);
        // The empty view is shown by EmptyRecyclerView while the adapter holds no charts, for
        // example when the form has no answer rows.
        EmptyRecyclerView responses = view.findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        OrientationHelper.createVerticalHelper(linearLayoutManager);
        responses.setLayoutManager(linearLayoutManager);
        responses.setEmptyView(view.findViewById(R.id.empty_view));
        // Starts with an empty list; dataToCharts supplies the real chart views later through
        // setChartViews.
        chartAdapter = new ChartAdapter(new ArrayList<>(), getActivity());
        responses.setAdapter(chartAdapter);
        gson = new Gson();

        // Key of the form whose responses are read from shared preferences below.
        id = getActivity().getIntent().getStringExtra("id");
        for (int c : ColorPalette.colors) {
            colors.add(c);
        }
        // Set up before dataToCharts, because every chart builder applies these params to its
        // chart.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600);
        params.setMargins(40, 0, 40, 0);

        // Renders the card that holds the tapped button to a PNG in the cache and offers it to
        // other apps.
        oclShare = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The view two levels above the tapped share button is what gets captured.
                    View target = (View) v.getParent().getParent();
                    File imagePath = new File(getActivity().getCacheDir(), "images");
                    // Creates the cache "images" folder if it is missing, so that opening the
                    // stream below does not fail.
                    imagePath.mkdirs();
                    // Uses a fixed file name, so each share overwrites the image from the one
                    // before.
                    FileOutputStream fos = new FileOutputStream(imagePath + "/image.png");
                    Bitmap bitmap = getBitmapFromView(target);
                    // PNG is lossless, so the quality argument has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
                    fos.close();
                    File image = new File(imagePath, "image.png");
                    // The file must sit under a path the FileProvider with this authority exposes,
                    // or getUriForFile throws and the catch below shows the error toast.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.example.googleforms.fileprovider", image);
                    if (photoURI != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // Lets the receiving app read the content URI without any storage
                        // permission of its own.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setDataAndType(photoURI, getActivity().getContentResolver().getType(photoURI));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                        startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                    }
                } catch (Exception e) {
                    // Any failure while writing the file, rendering or starting the chooser ends
                    // up here as a short toast.
                    Toast.makeText(getActivity(), "There was an error", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, e.getMessage());
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        };
        // Chart builders inflate their card layouts with this inflater, so it must be set before
        // dataToCharts.
        layoutInflater = getActivity().getLayoutInflater();
        // If nothing is stored under this id, getString returns null, Gson gives null, and
        // dataToCharts leaves the list empty.
        dataToCharts(gson.fromJson(getActivity().getSharedPreferences("MYPREF", 0).getString(id, null), Object.class), getActivity());
        setupBannerAd(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Guard for the case where setupBannerAd never ran because onCreateView stopped before it.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Loads a native banner ad and, once it arrives, adds it to the R.id.parent container in place
     * of the temptxt placeholder.
     */
    private void setupBannerAd(final View bannerView) {
        final LinearLayout adContainer = bannerView.findViewById(R.id.parent);
        nativeAd = new NativeBannerAd(getActivity(), "YOUR_PLACEMENT_ID");
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Hides the placeholder text only after an ad has actually loaded; on error the
                // placeholder stays.
                bannerView.findViewById(R.id.temptxt).setVisibility(View.GONE);
                // The callback can come after the fragment is detached, when getActivity is null
                // and rendering would fail.
                if (getActivity() != null) {
                    View adView = NativeBannerAdView.render(getActivity(), nativeAd, NativeBannerAdView.Type.HEIGHT_50);
                    adContainer.addView(adView);
                }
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
     * Expects data to be a list of rows. Row 1 holds the questions as triples (title, type name,
     * input settings), and each row from index 2 on is one response, whose column q is the answer
     * to question q. Does nothing when data, activity or the adapter is null.
     */
    public void dataToCharts(Object data, final Activity activity) {
        if (data != null && activity != null && chartAdapter != null) {
            List<List<Object>> responses = (List<List<Object>>) data;
            // Two rows or fewer means no responses, so no charts are built. This also keeps the
            // pie divisor data.size() - 2 above zero.
            if (responses.size() <= 2)
                return;
            final List<Object> questions = responses.get(1);
            final ArrayList<View> charts = new ArrayList<>();
            // Steps through the triples. For example, i = 6 reads the type at 7 and the settings
            // at 8, and gives question index 2, titled "3) ...".
            for (int i = 0; i < questions.size(); i = i + 3) {
                try {
                    // The settings object is serialised back to JSON and read again as a
                    // JsonObject, so makeChart can use Gson's tree accessors on it.
                    String vinput = gson.toJson(questions.get(i + 2));
                    // The triple number is also the column holding this question's answers in each
                    // response row.
                    final int index = i / 3;
                    View chart = makeChart((String) questions.get(i + 1), responses,
                            gson.fromJson(vinput, JsonObject.class),
                            index, activity);
                    // makeChart returns null for question types it does not chart; those questions
                    // get no card.
                    if (chart != null) {
                        charts.add(chart);
                        TextView title = chart.findViewById(R.id.title);
                        title.setText(String.valueOf(index + 1) + ") " + (String) responses.get(1).get(i));
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, "Chart could not be created", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            // Hands the finished list to the adapter on the UI thread, with the adapter checked
            // again when the Runnable runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chartAdapter != null)
                        chartAdapter.setChartViews(charts);
                }
            });
        }
    }

    /**
     * Draws a view into a new ARGB bitmap of its current size. The view must already be laid out,
     * since a zero width or height makes createBitmap throw.
     */
    private static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Paints the background first, or white when there is none, so transparent parts of the
        // card do not come out transparent in the PNG.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }


    /**
     * Counts one question's answers across response rows 2 onward, then picks a chart: grouped
     * bars for the grids, horizontal bars for checkboxes and linear scale, and a pie for dropdown
     * and multiple choice. cols holds the labels and values or multipleValues hold the counts. Any
     * exception is logged and rethrown to the caller.
     */
    private View makeChart(String chartType, List<List<Object>> data, JsonObject inputField, int indexOfQ,
                           Activity activity) throws Exception {
        View chart = null;
        try {
            // Maps each option label to its slot in values, or to its column in multipleValues.
            Map<String, Integer> responseMap = new HashMap<>();
            int[] values = {};
            int[][] multipleValues = new int[0][0];
            JsonArray cols = null;
            JsonArray rows = null;
            switch (chartType) {
                case "Dropdown":
                    cols = inputField.get("cols").getAsJsonArray();
                    values = new int[cols.size()];
                    for (int i = 0; i < cols.size(); i++) {
                        responseMap.put(cols.get(i).getAsString(), i);
                    }
                    for (int j = 2; j < data.size(); ++j) {
                        // Blank answers are skipped. Every other answer has to match a label in
                        // cols, because no fallback slot exists here.
                        if (!((String) data.get(j).get(indexOfQ)).equals("")) {
                            values[responseMap.get((String) data.get(j).get(indexOfQ))] += 1;
                        }
                    }
                    break;
                case "Multiple Choice":
                    cols = inputField.get("cols").getAsJsonArray();
                    // When the question allows "other", an extra "other" label and slot are added.
                    // For example, cols ["A","B"] become ["A","B","other"] and values gets length
                    // 3.
                    if (inputField.get("other").getAsBoolean()) {
                        cols.add("other");
                    }
                    values = new int[cols.size()];
                    for (int i = 0; i < cols.size(); i++) {
                        responseMap.put(cols.get(i).getAsString(), i);
                    }
                    for (int j = 2; j < data.size(); ++j) {
                        if (!((String) data.get(j).get(indexOfQ)).equals("")) {
                            Integer index = responseMap.get((String) data.get(j).get(indexOfQ));
                            // Free-text answers that match no listed label are counted in the
                            // "other" slot. An answer "xyz" lands in slot 2 of the example above.
                            if (index == null) {
                                index = responseMap.get("other");
                            }
                            values[index] += 1;
                        }
                    }
                    break;
                case "Checkboxes":
                    cols = inputField.get("cols").getAsJsonArray();
                    if (inputField.get("other").getAsBoolean()) {
                        cols.add("other");
                    }
                    values = new int[cols.size()];
                    for (int i = 0; i < cols.size(); i++) {
                        responseMap.put(cols.get(i).getAsString(), i);
                    }
                    for (int j = 2; j < data.size(); ++j) {
                        // String.valueOf lets a blank answer, stored as an empty string, be told
                        // apart from a list of ticks without a cast.
                        if (!String.valueOf(data.get(j).get(indexOfQ)).equals("")) {
                            List<String> answers = (List<String>) data.get(j).get(indexOfQ);
                            // Each ticked option is counted, so the totals can exceed the number
                            // of responses; these questions get a bar chart, not a pie.
                            for (int k = 0; k < answers.size(); ++k) {
                                if (!answers.get(k).equals("")) {
                                    Integer index = responseMap.get(answers.get(k));
                                    if (index == null) {
                                        index = responseMap.get("other");
                                    }
                                    values[index] += 1;
                                }
                            }
                        }
                    }
                    break;
                case "Multiple Choice Grid":
                    cols = inputField.get("cols").getAsJsonArray();
                    rows = inputField.get("rows").getAsJsonArray();
                    for (int i = 0; i < cols.size(); i++) {
                        responseMap.put(cols.get(i).getAsString(), i);
                    }
                    // One row per grid row and one column per option label; a cell counts how
                    // often that option was picked in that row.
                    multipleValues = new int[rows.size()][cols.size()];
                    for (int j = 2; j < data.size(); ++j) {
                        if (!String.valueOf(data.get(j).get(indexOfQ)).equals("")) {
                            List<String> answers = (List<String>) data.get(j).get(indexOfQ);
                            // The answer list is read by position: entry k belongs to grid row k,
                            // and blank entries mean that row was left unanswered.
                            for (int k = 0; k < answers.size(); ++k) {
                                if (!answers.get(k).equals("")) {
                                    Integer index = responseMap.get(answers.get(k));
                                    multipleValues[k][index] += 1;
                                }
                            }
                        }
                    }
                    break;
                case "Checkbox Grid":
                    cols = inputField.get("cols").getAsJsonArray();
                    rows = inputField.get("rows").getAsJsonArray();
                    for (int i = 0; i < cols.size(); i++) {
                        responseMap.put(cols.get(i).getAsString(), i);
                    }
                    multipleValues = new int[rows.size()][cols.size()];
                    for (int j = 2; j < data.size(); ++j) {
                        if (!String.valueOf(data.get(j).get(indexOfQ)).equals("")) {
                            // Each entry of the answer list is itself a list of the options ticked
                            // in grid row k, or an empty string when none were ticked.
                            List<Object> answers = (List<Object>) data.get(j).get(indexOfQ);
                            for (int k = 0; k < answers.size(); ++k) {
                                if (!String.valueOf(answers.get(k)).equals("")) {
                                    List<String> set = (List<String>) answers.get(k);
                                    for (int l = 0; l < set.size(); l++) {
                                        if (!set.get(l).equals("")) {
                                            Integer index = responseMap.get(set.get(l));
                                            multipleValues[k][index] += 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "Linear Scale":
                    int low = inputField.get("low").getAsInt();
                    int high = inputField.get("high").getAsInt();
                    // One slot per scale point. For example, low 1 and high 5 give 5 slots
                    // labelled "1" to "5".
                    values = new int[high - low + 1];
                    cols = new JsonArray();
                    for (int i = low; i <= high; i++) {
                        cols.add(String.valueOf(i));
                    }
                    for (int j = 2; j < data.size(); ++j) {
                        if (!String.valueOf(data.get(j).get(indexOfQ)).equals("")) {
                            // The answer is the scale value as text, so subtracting low gives its
                            // slot: with low = 1, the answer "4" goes to slot 3.
                            int index = Integer.parseInt((String) data.get(j).get(indexOfQ)) - low;
                            values[index] += 1;
                        }
                    }
                    break;
                default:
                    // Unknown question types give null, which dataToCharts skips.
                    return chart;
            }
            Log.d(TAG, chartType);
            if (chartType.equals("Multiple Choice Grid") || chartType.equals("Checkbox Grid")) {
                return makeMultiSetChart(multipleValues, rows, cols, activity);
            } else if (chartType.equals("Checkboxes") || chartType.equals("Linear Scale")) {
                return makeHorizontalChart(values, cols, activity);
            }
            // The divisor is the number of response rows, which dataToCharts guarantees is at
            // least 1.
            return makePieChart(values, cols, data.size() - 2, activity);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a card with a pie of answer shares plus a legend row per label showing its colour and
     * raw count, and tags the card "pie".
     */
    private View makePieChart(int values[], JsonArray cols, int num_of_responses, Activity activity) throws Exception {
        try {
            Log.d(TAG, cols.toString());
            View response = layoutInflater.inflate(R.layout.response_chart, null);
            PieChart chart = new PieChart(activity);
            chart.setLayoutParams(params);
            ArrayList<PieEntry> entries = new ArrayList<>();
            for (int i = 0; i < values.length; ++i) {
                // Each slice is the count divided by the number of responses. For example, 3 of 12
                // gives 0.25, and with percent values on the chart shows each slice as its share
                // of all slices.
                entries.add(new PieEntry((float) values[i] / num_of_responses, ""));
            }

            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setDrawIcons(false);

            dataSet.setSliceSpace(3f);
            dataSet.setIconsOffset(new MPPointF(0, 40));
            dataSet.setSelectionShift(5f);
            dataSet.setColors(colors);

            PieData data = new PieData(dataSet);
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(11f);
            data.setValueTextColor(Color.WHITE);
            chart.setData(data);
            chart.highlightValues(null);
            chart.setUsePercentValues(true);
            chart.getDescription().setEnabled(false);
            chart.setDrawHoleEnabled(true);
            chart.setHoleColor(Color.WHITE);
            // A hole and transparent circle of radius 0 make the chart a full pie, not a ring.
            chart.setHoleRadius(0f);
            chart.setTransparentCircleRadius(0f);
            chart.invalidate();
            chart.setDrawEntryLabels(false);

            LinearLayout parLay = response.findViewById(R.id.lin_par);
            // Index 1 places the chart after the first child of the card layout, above the legend
            // rows added below it.
            parLay.addView(chart, 1);
            for (int i = 0; i < cols.size(); i++) {
                View legend = layoutInflater.inflate(R.layout.legend_view, null);
                View legend_sq = legend.findViewById(R.id.legend_sq);
                // The same i % colors.size() choice as the data set, so each legend square matches
                // its slice.
                legend_sq.setBackgroundColor(colors.get(i % colors.size()));
                String legend_txt = cols.get(i).getAsString();
                TextView legend_txt_view = legend.findViewById(R.id.legend_txt);
                legend_txt_view.setText(legend_txt + "  " + "[" + values[i] + "]");
                parLay.addView(legend);
            }
            // The chart's own legend is emptied, since the rows built above take its place.
            chart.getLegend().setCustom(new LegendEntry[0]);
            parLay.findViewById(R.id.share).setOnClickListener(oclShare);
            response.setTag("pie");
            chart.animateY(1500, Easing.EasingOption.EaseInOutQuad);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a card with one horizontal bar per label, counts starting from zero in whole steps,
     * and legend rows showing each label's count, and tags the card "bar".
     */
    private View makeHorizontalChart(int values[], JsonArray cols, Activity activity) throws Exception {
        try {
            HorizontalBarChart chart = new HorizontalBarChart(activity);
            chart.setLayoutParams(params);
            View response = layoutInflater.inflate(R.layout.response_chart, null);
            YAxis leftAxis = chart.getAxisLeft();
            YAxis rightAxis = chart.getAxisRight();
            XAxis xAxis = chart.getXAxis();
            // Granularity 1 keeps the count axes on whole numbers, because counts can't be
            // fractional.
            rightAxis.setGranularity(1f);
            rightAxis.setAxisMinimum(0f);
            leftAxis.setGranularity(1f);
            leftAxis.setAxisMinimum(0f);
            xAxis.setDrawLabels(false);
            xAxis.setDrawGridLines(false);
            chart.setFitBars(true);
            chart.getDescription().setEnabled(false);
            chart.getLegend().setCustom(new LegendEntry[0]);
            ArrayList<BarEntry> e = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                // Bars are placed 10 units apart and are 9 units wide (set below), which leaves a
                // 1-unit gap between neighbouring bars.
                e.add(new BarEntry(i * 10, values[i]));
            }
            // A chart created just above has no data, so the else branch builds the data set.
            if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                BarDataSet set = (BarDataSet) chart.getData().getDataSetByIndex(0);
                set.setValues(e);
                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
            } else {
                BarDataSet set = new BarDataSet(e, "");
                set.setColors(colors);
                set.setDrawIcons(false);
                ArrayList<IBarDataSet> bars = new ArrayList<>();
                bars.add(set);
                BarData data = new BarData(bars);
                data.setValueTextSize(10f);
                data.setBarWidth(9f);
                chart.setData(data);
            }

            LinearLayout parLay = response.findViewById(R.id.lin_par);
            parLay.addView(chart, 1);
            for (int i = 0; i < cols.size(); i++) {
                View legend = layoutInflater.inflate(R.layout.legend_view, null);
                View legend_sq = legend.findViewById(R.id.legend_sq);
                legend_sq.setBackgroundColor(colors.get(i % colors.size()));
                String legend_txt = cols.get(i).getAsString();
                // An empty label is shown as "None" so that its legend row is not blank.
                if (legend_txt.equals(""))
                    legend_txt = "None";
                TextView legend_txt_view = legend.findViewById(R.id.legend_txt);
                legend_txt_view.setText(legend_txt + "  " + "[" + values[i] + "]");
                parLay.addView(legend);
            }
            parLay.findViewById(R.id.share).setOnClickListener(oclShare);
            response.setTag("bar");
            chart.animateY(1500);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a grouped bar card for grid questions, with one coloured data set per option, one
     * group per grid row, text labels under the groups and a legend per option, and tags the card
     * "msc".
     */
    private View makeMultiSetChart(int multipleValues[][], JsonArray rows, JsonArray cols, final Activity activity) throws Exception {
        try {
            BarChart chart = new BarChart(activity);
            View response = layoutInflater.inflate(R.layout.response_chart, null);
            chart.setLayoutParams(params);
            ArrayList<ArrayList<BarEntry>> dataEntries = new ArrayList<>();
            int numSets = cols.size();
            int numQuestions = rows.size();
            // Data set i collects option i's count for every grid row; x = j places it in group j.
            for (int i = 0; i < numSets; i++) {
                ArrayList<BarEntry> dataPoints = new ArrayList<>();
                for (int j = 0; j < numQuestions; j++) {
                    dataPoints.add(new BarEntry(j, multipleValues[j][i]));
                }
                dataEntries.add(dataPoints);
            }
            List<IBarDataSet> barDataSets = new ArrayList<>();

            if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                List<IBarDataSet> sets = chart.getData().getDataSets();
                for (int i = 0; i < sets.size(); i++) {
                    barDataSets.set(i, sets.get(i));
                }
                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
            } else {
                // Each option gets its own colour from the cycled palette, and its label becomes
                // the data set's name.
                for (int i = 0; i < cols.size(); i++) {
                    BarDataSet set = new BarDataSet(dataEntries.get(i), cols.get(i).getAsString());
                    set.setColor(colors.get(i % colors.size()));
                    barDataSets.add(set);
                }
                BarData data = new BarData(barDataSets);
                chart.setData(data);
            }
            // The bar width has to be set before getGroupWidth and groupBars, because both use it.
            chart.getBarData().setBarWidth(0.2f); // set custom bar width

            chart.getLegend().setCustom(new LegendEntry[0]);
            XAxis xAxis = chart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setDrawLabels(false);
            float groupSpace = 0.4f;
            float barSpace = 0.03f;
            // Group width is sets × (0.2 + 0.03) + 0.4. For example, 3 options give 1.09, and with
            // 4 rows the x axis ends at 4.36, so every group fits.
            xAxis.setAxisMaximum(chart.getBarData().getGroupWidth(groupSpace, barSpace) * rows.size());
            // Moves each group's bars side by side, starting from x = 0.
            chart.groupBars(0, groupSpace, barSpace);
            chart.getDescription().setEnabled(false);
            chart.invalidate();

            LinearLayout parLay = response.findViewById(R.id.lin_par);
            LinearLayout questions = parLay.findViewById(R.id.rows);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, 0, 0, 20);
            questions.setLayoutParams(p);
            // Zero width with weight 1 gives every row label an equal share of the width, one per
            // bar group.
            LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linLayoutParam.weight = 1;
            for (int i = 0; i < rows.size(); i++) {
                TextView qtxt = new TextView(activity);
                qtxt.setText(rows.get(i).getAsString());
                qtxt.setTextSize(10);
                qtxt.setMaxLines(1);
                qtxt.setEllipsize(TextUtils.TruncateAt.END);
                qtxt.setLayoutParams(linLayoutParam);
                qtxt.setTextColor(Color.BLACK);
                qtxt.setGravity(Gravity.CENTER);
                questions.addView(qtxt);
            }
            parLay.addView(chart, 1);
            for (int i = 0; i < cols.size(); i++) {
                View legend = layoutInflater.inflate(R.layout.legend_view, null);
                View legend_sq = legend.findViewById(R.id.legend_sq);
                legend_sq.setBackgroundColor(colors.get(i % colors.size()));
                String legend_txt = cols.get(i).getAsString();
                if (legend_txt.equals(""))
                    legend_txt = "None";
                TextView legend_txt_view = legend.findViewById(R.id.legend_txt);
                // Grid legends show only the option label, since one count per option would not
                // describe the grid.
                legend_txt_view.setText(legend_txt);
                parLay.addView(legend);
            }
            // The share handler captures whichever card holds the tapped button, so the same
            // listener works for every card.
            parLay.findViewById(R.id.share).setOnClickListener(oclShare);
            response.setTag("msc");
            chart.animateY(1500);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
