/*
 * Shows one shop concept, loading the shop and concept rows from the local database through
 * Cupboard by the ids in the launching intent. onCreate binds the views and quits early if either
 * row is missing. Otherwise it fills in the city, address, artwork, seven rows of opening hours
 * and the maps and dial buttons, then cross-fades from the progress bar to the content. onResume,
 * which runs after onCreate, picks an extra block by concept type: an app card, a fuel-prices
 * shortcut or nothing. The concept field is the state both paths share.
 */
package com.quatezo.android.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatezo.android.R;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.ConceptDetail;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.util.Animations;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

/**
 * Displays a shop concept with its address, opening hours and related app.
 */
public class ConceptActivity extends ELeclercActivity {
    /**
     * Read with getLongExtra and a default of -1, so callers must store long values under these
     * keys.
     */
    public static final String EXTRA_SHOP_ID = "shop_id";
    public static final String EXTRA_CONCEPT_ID = "concept_id";

    private ProgressBar loadingProgress;
    private View conceptView;
    private Button locationButton;
    private Button phoneButton;

    private TextView shopLabelText;
    private TextView shopAddressText;
    private TextView hoursMondayText;
    private TextView hoursTuesdayText;
    private TextView hoursWednesdayText;
    private TextView hoursThursdayText;
    private TextView hoursFridayText;
    private TextView hoursSaturdayText;
    private TextView hoursSundayText;
    private ImageView conceptImage;
    private ImageView conceptLogo;

    private View conceptMobileAppView;
    private ImageView conceptMobileAppLogo;
    private TextView conceptMobileAppName;
    private TextView conceptMobileAppAuthor;
    private Button conceptMobileAppInstall;
    private Button conceptMobileAppMoreInfo;

    /**
     * Read by the click listeners and onResume; it stays null when the database lookup fails.
     */
    private ConceptDetail concept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concept);

        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);

        conceptView = findViewById(R.id.concept_layout);
        shopLabelText = (TextView) findViewById(R.id.concept_name_text);
        shopAddressText = (TextView) findViewById(R.id.concept_address_text);
        hoursMondayText = (TextView) findViewById(R.id.hours_monday_text);
        hoursTuesdayText = (TextView) findViewById(R.id.hours_tuesday_text);
        hoursWednesdayText = (TextView) findViewById(R.id.hours_wednesday_text);
        hoursThursdayText = (TextView) findViewById(R.id.hours_thursday_text);
        hoursFridayText = (TextView) findViewById(R.id.hours_friday_text);
        hoursSaturdayText = (TextView) findViewById(R.id.hours_saturday_text);
        hoursSundayText = (TextView) findViewById(R.id.hours_sunday_text);
        locationButton = (Button) findViewById(R.id.location_button);
        phoneButton = (Button) findViewById(R.id.phone_button);
        conceptImage = (ImageView) findViewById(R.id.concept_image);
        conceptLogo = (ImageView) findViewById(R.id.concept_logo);

        conceptMobileAppView = findViewById(R.id.concept_mobileapp);
        conceptMobileAppLogo = (ImageView) findViewById(R.id.concept_mobileapp_logo);
        conceptMobileAppName = (TextView) findViewById(R.id.concept_mobileapp_name);
        conceptMobileAppAuthor = (TextView) findViewById(R.id.concept_mobileapp_author);
        conceptMobileAppInstall = (Button) findViewById(R.id.concept_mobileapp_install_button);
        conceptMobileAppMoreInfo = (Button) findViewById(R.id.concept_mobileapp_moreinfo_button);


        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(this));

        // A missing extra becomes -1, and the null check below handles whatever the lookup returns
        // for it.
        final long shopId = getIntent().getLongExtra(EXTRA_SHOP_ID, -1);
        final long conceptId = getIntent().getLongExtra(EXTRA_CONCEPT_ID, -1);

        Shop shop = dbc.get(Shop.class, shopId);
        concept = dbc.get(ConceptDetail.class, conceptId);


        // Both rows are required. The return stops the rest of onCreate from dereferencing null,
        // and finish closes the screen.
        if (shop == null || concept == null) {
            Log.e("ConceptActivity", "Looking for concept "+conceptId+", but it (or its shop) can not be found in the database!");
            finish();
            return;
        }


        // Uses French casing to upper-case the first character and lower-case the rest, so
        // "SAINT-MALO" becomes "Saint-malo".
        shopLabelText.setText(concept.city.substring(0, 1).toUpperCase(Locale.FRENCH) + concept.city.substring(1).toLowerCase(Locale.FRENCH));
        shopAddressText.setText(concept.getCombinedAddress());

        // Resources are found by name from the type, and getIdentifier returns 0 when none
        // matches. For type "xyz" the lookups are drawable concept_xyz, drawable pic_xyz and
        // string shop_concept_xyz.
        int conceptLogoId = getResources().getIdentifier("concept_" + concept.type, "drawable", getPackageName());
        int conceptImageId = getResources().getIdentifier("pic_" + concept.type, "drawable", getPackageName());
        int conceptLabelId = getResources().getIdentifier("shop_concept_" + concept.type, "string", getPackageName());

        // With no picture for this type, the image view shows a plain grey_blue background
        // instead.
        if (conceptImageId != 0) {
            conceptImage.setImageResource(conceptImageId);
        } else {
            conceptImage.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_blue));
        }
        conceptLogo.setImageResource(conceptLogoId);

        // Each call pairs a row with the Calendar constant used to bold today, the row's label and
        // the day's four strings. The numeric prefix of the concept fields runs from 0 on Monday
        // to 6 on Sunday.
        setOpeningTime(hoursMondayText, Calendar.MONDAY, R.string.shop_monday, concept._0o, concept._0fm, concept._0om, concept._0f);
        setOpeningTime(hoursTuesdayText, Calendar.TUESDAY, R.string.shop_tuesday, concept._1o, concept._1fm, concept._1om, concept._1f);
        setOpeningTime(hoursWednesdayText, Calendar.WEDNESDAY, R.string.shop_wednesday, concept._2o, concept._2fm, concept._2om, concept._2f);
        setOpeningTime(hoursThursdayText, Calendar.THURSDAY, R.string.shop_thursday, concept._3o, concept._3fm, concept._3om, concept._3f);
        setOpeningTime(hoursFridayText, Calendar.FRIDAY, R.string.shop_friday, concept._4o, concept._4fm, concept._4om, concept._4f);
        setOpeningTime(hoursSaturdayText, Calendar.SATURDAY, R.string.shop_saturday, concept._5o, concept._5fm, concept._5om, concept._5f);
        setOpeningTime(hoursSundayText, Calendar.SUNDAY, R.string.shop_sunday, concept._6o, concept._6fm, concept._6om, concept._6f);


        // The daddr parameter is "latitude,longitude", so latitude 48.1 and longitude -1.6 end the
        // URL with daddr=48.1,-1.6.
        locationButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr="
                            + concept.latitude + "," + concept.longitude));
            startActivity(intent);
        });

        // ACTION_DIAL only pre-fills the dialer; the user still has to place the call.
        phoneButton.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + concept.telephone))));
        phoneButton.setText(concept.telephone);


        // Runs last, so the content is fully filled when it replaces the progress bar.
        Animations.crossFade(conceptView, loadingProgress);


    }

    /**
     * The install button's label and action depend on whether the package is installed when this
     * runs. The more-info button passes the package name to AppInfoActivity as app_id.
     */
    private void showMobileApp(String appPackage, String appLabel, String appAuthor, String appIcon) {
        conceptMobileAppView.setVisibility(View.VISIBLE);

        conceptMobileAppName.setText(appLabel);
        conceptMobileAppAuthor.setText(appAuthor);
        ImageLoader.getInstance().displayImage(appIcon, conceptMobileAppLogo);

        if (isAppInstalled(appPackage)) {
            conceptMobileAppInstall.setText(getString(R.string.shop_mobileapp_open));
            conceptMobileAppInstall.setOnClickListener(v -> startActivity(getPackageManager().getLaunchIntentForPackage(appPackage)));
        } else {
            conceptMobileAppInstall.setText(getString(R.string.shop_mobileapp_install));
            // When the app is missing, the button opens the store listing for the package through
            // a market URI.
            conceptMobileAppInstall.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage))));
        }

        conceptMobileAppMoreInfo.setOnClickListener(v -> startActivity(new Intent(ConceptActivity.this, AppInfoActivity.class).putExtra("app_id", appPackage)));
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * the final return means it was found.
     */
    private boolean isAppInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Both o and om empty means closed. Both fm and om set puts all four values into shop_times2.
     * Otherwise one pair goes into shop_times1: o with fm if fm is set, om with f if om is set,
     * else o with f. For example, o "a", fm empty, om empty and f "b" give shop_times1 with a and
     * b.
     */
    private void setOpeningTime(TextView dayText, int dayIndex, int dayLabel, String o, String fm, String om, String f) {
        String textHours;
        if (TextUtils.isEmpty(o) && TextUtils.isEmpty(om)) {
            textHours = getString(R.string.shop_closed);
        } else {
            if (!TextUtils.isEmpty(fm) && !TextUtils.isEmpty(om)) {
                textHours = getString(R.string.shop_times2, o, fm, om, f);
            } else {
                if (!TextUtils.isEmpty(fm)) {
                    textHours = getString(R.string.shop_times1, o, fm);
                } else {
                    if (!TextUtils.isEmpty(om)) {
                        textHours = getString(R.string.shop_times1, om, f);
                    } else {
                        textHours = getString(R.string.shop_times1, o, f);
                    }
                }
            }
        }

        Spannable spanhours = new SpannableString(getString(dayLabel, textHours));
        // Colors the first three characters of the formatted day line blue.
        spanhours.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue)), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dayText.setText(spanhours);

        // Uses the device's current date each call. On a match, the row turns bold while keeping
        // its typeface family.
        Calendar c = Calendar.getInstance();
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        if (dayOfWeek == dayIndex) {
            dayText.setTypeface(dayText.getTypeface(), Typeface.BOLD);
        }
    }

    /**
     * Hides the app card and shows the fuel block, whose button opens MainActivity with
     * start_fragment set to fuelprices.
     */
    private void showButtonFuels() {
        // show button opening the fuel prices screen
        conceptMobileAppView.setVisibility(View.GONE);

        findViewById(R.id.fuels_concept_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.fuels_prices_button).setOnClickListener(v -> startActivity(new Intent(ConceptActivity.this, MainActivity.class).putExtra("start_fragment", "fuelprices")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, returning from the store can switch the button from
        // install to open. concept is null when onCreate gave up, and nothing is shown then.
        if (concept != null) {
            // Type codes are compared as exact strings, and any other type hides the app card.
            if (concept.type.equals("bij")) {
                showMobileApp("com.manege.bijoux", "Le Manège à Bijoux", "Le Manège à Bijoux", "https://lh5.ggpht.com//x2g6KqBuqIzDFc6pONqAnUjM3sjKMCVnBOQgQcs-vfodhb9J-BQrnTskk-zF6bS2qWY=w300");
            } else if (concept.type.equals("sta")) {
                showButtonFuels();
            } else if (concept.type.equals("ali")) {
                showMobileApp("com.infomil.leclercdrive", "LeclercDrive", "E.Leclerc - Infomil", "https://lh6.ggpht.com//bf1BXIcrI9hlw7-v77AfD3vtj1-swotMgj-Zkq1lHxpxYNXwIjGoFZUZEQmVqDVeIw=w300");
            } else {
                conceptMobileAppView.setVisibility(View.GONE);
            }
        }
    }
}
