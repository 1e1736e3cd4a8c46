/*
 * Shows the details of one application whose id arrives in the launching intent: title,
 * description, version, release notes, icon and a pager of screenshots. onCreate binds the views,
 * reads the id and sends a tracking event. onResume warns when offline, registers on the event bus
 * and starts a background task. The task's result event arrives on the main thread, where the
 * matching entry is picked from the list and shown. The button either launches the installed
 * package or opens its store page, based on the install map delivered with the same event.
 */
package com.quatezo.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsanex.appwheel.webservices.ApplicationLec;
import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.tasks.GetApplicationsLeclercInfoTask;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.util.List;
import java.util.Map;

public class AppInfoActivity extends ELeclercActivity {
    /**
     * Intent key for the id; the id is matched against each loaded entry and also used as the
     * package name to launch or look up in the store.
     */
    public static final String EXTRA_APP_ID = "app_id";
    private String applicationId;
    /**
     * Stays null until an event contains a matching id; a later event without a match leaves the
     * earlier value in place.
     */
    private ApplicationLec application = null;
    /**
     * Install flags keyed by application id, taken from the same event; read by the button label
     * and by the click handler.
     */
    private Map<String, Boolean> applicationInstalls;

    private TextView moreTitleText;
    private Button moreOpenButton;
    private TextView moreVersionText;
    private TextView moreDescriptionText;
    private TextView moreNewsText;
    private ImageView moreIconImage;
    private ViewPager moreScreenshotsPager;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appinfo);
        moreTitleText = (TextView) findViewById(R.id.moretitle_text);
        moreOpenButton = (Button) findViewById(R.id.moreopen_button);
        moreVersionText = (TextView) findViewById(R.id.moreversion_text);
        moreDescriptionText = (TextView) findViewById(R.id.more_description);
        moreNewsText = (TextView) findViewById(R.id.morenews_text);
        moreIconImage = (ImageView) findViewById(R.id.moreicon_image);
        moreScreenshotsPager = (ViewPager)findViewById(R.id.screenshots_pager);

        applicationId = getIntent().getStringExtra(EXTRA_APP_ID);

        // The tracking path joins fixed segments and the id with pipes, e.g. id "x" gives
        // "/applications|liste ou roue|x".
        EulerianApi.getInstance().track(
                new EulerianProperties.Builder<>(
                        "/applications|liste ou roue|" + applicationId
                ).build()
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The dialog only warns, with text chosen by airplane mode; the load below is started
        // anyway.
        if (!Utility.isOnline(this)) {
            ErrorDialog.showDialog(getSupportFragmentManager(), getString((Utility.isAirplaneModeOn(this)) ? R.string.error_noconnection_airplanetext : R.string.error_noconnectiontext), false);
        }

        // Registering before the task starts means its result event cannot be posted before this
        // subscriber is listening.
        EventBus.getDefault().register(this);
        // Runs on every resume, so the install state is refreshed after returning from the store
        // or the launched app.
        AsyncExecutor.create().execute(new GetApplicationsLeclercInfoTask(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so events are only delivered while the activity
        // is resumed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread because of its method name, so views can be updated
     * directly.
     */
    public void onEventMainThread(GetApplicationsLeclercInfoTask.ApplicationsLoaded event) {

        // The first entry with an equal id wins; the break ignores later duplicates.
        for (ApplicationLec candidate : event.applications) {
            if (candidate.id.equals(applicationId)) {
                application = candidate;
                break;
            }
        }

        if (application == null) {
            // No view is filled in this case, so the screen keeps its layout defaults.
            Log.d(AppInfoActivity.class.getSimpleName(), "Application with ID '" + applicationId + "' not found");
        } else {
            applicationInstalls = event.applicationInstalls;

            moreTitleText.setText(application.title);
            moreDescriptionText.setText(application.description);
            moreVersionText.setText(getString(R.string.appwheel_nouveautes, application.version));
            moreNewsText.setText(application.releaseNotes);

            ImageLoader.getInstance().displayImage(application.icon, moreIconImage);

            moreOpenButton.setText( applicationInstalls.get(application.id) ? R.string.appwheel_ouvrir : R.string.appwheel_install );
            // The lambda reads the application field when clicked, not when it is set.
            moreOpenButton.setOnClickListener(v -> openOrInstallApplication(application));
            moreScreenshotsPager.setAdapter(new ScreenshotsAdapter(application.screenShots));
            setTitle(application.title);
        }
    }

    private void openOrInstallApplication(final ApplicationLec application) {
        if (applicationInstalls.get(application.id)) {
            startActivity(getPackageManager().getLaunchIntentForPackage(application.id));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + application.id)));
        }
    }

    /**
     * Each page is an ImageView inflated from the item layout and filled asynchronously from one
     * screenshot URL.
     */
    private class ScreenshotsAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;
        private List<String> screenshots;

        public ScreenshotsAdapter(List<String> screenshots) {
            layoutInflater = LayoutInflater.from(getApplicationContext());
            this.screenshots = screenshots;
        }

        @Override
        public int getCount() {
            return screenshots.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            ImageView photoImage = (ImageView)layoutInflater.inflate(R.layout.item_screenshot, container, false);
            ImageLoader.getInstance().displayImage(screenshots.get(position), photoImage);
            container.addView(photoImage);
            return photoImage;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 70% of the pager width, so part of the next screenshot shows beside
            // the current one.
            return 0.7f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned for this position.
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page key returned by instantiateItem is the view itself, so identity comparison
            // is enough.
            return view == o;
        }
    }
}
