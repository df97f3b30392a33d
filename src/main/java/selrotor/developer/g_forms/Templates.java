/*
 * An activity that shows form templates in four horizontal rows, each backed by its own
 * TemplateAdapter over a list of TemplateForm entries. onCreate builds the rows first and then
 * requests a native banner ad. When the ad loads, the temptxt view is hidden and the rendered ad
 * is added to the parent layout. The ad object is kept in a field so onDestroy can release it.
 */
package selrotor.developer.g_forms;

import selrotor.developer.g_forms.Adapters.TemplateAdapter;
import selrotor.developer.g_forms.Models.TemplateForm;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;

import java.util.ArrayList;

public class Templates extends AppCompatActivity {
    /**
     * Kept so the load listener can render it and onDestroy can destroy it.
     */
    private NativeBannerAd nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_templates);
        setContentView(R.layout.activity_templates);
        initialiseTemplates();

        setupBannerAd();
    }

    @Override
    protected void onDestroy() {
        // The field is null only if setupBannerAd never ran.
        if (nativeAd != null) {
             nativeAd.destroy();
        }
        super.onDestroy();
    }

    private void setupBannerAd() {
        final LinearLayout adContainer = findViewById(R.id.parent);
        // Create a native ad request with a placement ID
        nativeAd = new NativeBannerAd(this, "YOUR_PLACEMENT_ID");

        NativeAdListener nativeAdListener = new NativeAdListener() {

            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            // Nothing changes on failure, so temptxt stays visible where the ad would have gone.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // temptxt is hidden only once there is an ad to take its place.
                findViewById(R.id.temptxt).setVisibility(View.GONE);
                // Inflate Native Banner Ad into Container
                View adView = NativeBannerAdView.render(Templates.this, nativeAd, NativeBannerAdView.Type.HEIGHT_50);
                // The ad view is appended after whatever the parent layout already holds.
                adContainer.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        };

        // Request an ad
        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
    }

    private String getResString(int i){
        // A shorthand used to read each template's localized title.
        return getResources().getString(i);
    }

    private void initialiseTemplates() {

        //blank & blank quiz
        ArrayList<TemplateForm> list1 = new ArrayList<>();
        // Each entry pairs a localized string from resources with a fixed English name and a
        // drawable.
        list1.add(new TemplateForm(getResString(R.string.blank), "Blank", R.drawable.blank));
        list1.add(new TemplateForm(getResString(R.string.gquiz), "Blank Quiz", R.drawable.gquiz));

        //contact information, find a time, rsvp
        ArrayList<TemplateForm> list2 = new ArrayList<>();
        // The second row holds event and contact templates, six in all.
        list2.add(new TemplateForm(getResString(R.string.CI), "Contact Information", R.drawable.contact_info));
        list2.add(new TemplateForm(getResString(R.string.FT), "Find a Time", R.drawable.find_time));
        list2.add(new TemplateForm(getResString(R.string.RSVP), "RSVP", R.drawable.event_rsp));
        list2.add(new TemplateForm(getResString(R.string.PI), "Party Invite", R.drawable.party_invite));
        list2.add(new TemplateForm(getResString(R.string.TSU), "T-Shirt Sign Up", R.drawable.shirt_signup));
        list2.add(new TemplateForm(getResString(R.string.ER), "Event Registration", R.drawable.event_register));

        //event feedback, order form, job application
        ArrayList<TemplateForm> list3 = new ArrayList<>();
        // The third row holds six business templates.
        list3.add(new TemplateForm(getResString(R.string.EF), "Event Feedback", R.drawable.event_feedback));
        list3.add(new TemplateForm(getResString(R.string.OF), "Order Form", R.drawable.order_form));
        list3.add(new TemplateForm(getResString(R.string.JA), "Job Application", R.drawable.job_app));
        list3.add(new TemplateForm(getResString(R.string.TOR), "Time Off Request", R.drawable.timeoff));
        list3.add(new TemplateForm(getResString(R.string.WR), "Work Request", R.drawable.work_req));
        list3.add(new TemplateForm(getResString(R.string.CF), "Customer Feedback", R.drawable.customer_feed));

        //exit ticket, assessment , worksheet
        ArrayList<TemplateForm> list4 = new ArrayList<>();
        // The fourth row holds four classroom templates.
        list4.add(new TemplateForm(getResString(R.string.ET), "Exit Ticket", R.drawable.exit_ticket));
        list4.add(new TemplateForm(getResString(R.string.AS), "Assessment", R.drawable.assessment));
        list4.add(new TemplateForm(getResString(R.string.WS), "Worksheet", R.drawable.worksheet));
        list4.add(new TemplateForm(getResString(R.string.CE), "Course Evaluation", R.drawable.cross_eval));

        // set adapters and layout managers
        RecyclerView templateRV1 = findViewById(R.id.list1);
        RecyclerView templateRV2 = findViewById(R.id.list2);
        RecyclerView templateRV3 = findViewById(R.id.list3);
        RecyclerView templateRV4 = findViewById(R.id.list4);

        // Each RecyclerView needs its own LayoutManager instance, because a LayoutManager can be
        // attached to only one RecyclerView.
        RecyclerView.LayoutManager layoutManager1 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView.LayoutManager layoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView.LayoutManager layoutManager3 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView.LayoutManager layoutManager4 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        // Each row gets its own adapter over its own list, so the four rows scroll and bind
        // independently.
        RecyclerView.Adapter adapter1 = new TemplateAdapter(this, list1);
        RecyclerView.Adapter adapter2 = new TemplateAdapter(this, list2);
        RecyclerView.Adapter adapter3 = new TemplateAdapter(this, list3);
        RecyclerView.Adapter adapter4 = new TemplateAdapter(this, list4);

        // Every row scrolls horizontally and is laid out from start to end, since none is
        // reversed.
        templateRV1.setLayoutManager(layoutManager1);
        templateRV1.setAdapter(adapter1);

        templateRV2.setLayoutManager(layoutManager2);
        templateRV2.setAdapter(adapter2);

        templateRV3.setLayoutManager(layoutManager3);
        templateRV3.setAdapter(adapter3);

        templateRV4.setLayoutManager(layoutManager4);
        templateRV4.setAdapter(adapter4);
    }
}
