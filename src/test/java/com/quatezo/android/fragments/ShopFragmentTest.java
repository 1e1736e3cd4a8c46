/*
 * Robolectric tests of the shop screen and the concept pages it links to. Shops 1 and 2 are opened
 * through Screens. The tests check name, address, weekly hours with today in bold, the exceptions
 * pager, the map, and the intents fired by the phone, directions and change-shop buttons. One test
 * writes an opening and a closure exception into the database, then pauses and resumes the
 * activity so the hours are read again. The last test registers a package with a launcher activity
 * and checks that the concept's app button launches it.
 */
package com.quatezo.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.ConceptActivity;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.activities.SelectShopActivity;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.ClosureException;
import com.quatezo.android.models.pojos.OpeningException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import nl.qbusict.cupboard.CupboardFactory;

public class ShopFragmentTest extends AppTestBase {

    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from SUNDAY = 1 to SATURDAY = 7; slot 0 is never
     * read.
     */
    private static final int[] DAYS = {0, R.id.hours_sunday_text, R.id.hours_monday_text, R.id.hours_tuesday_text,
            R.id.hours_wednesday_text, R.id.hours_thursday_text, R.id.hours_friday_text, R.id.hours_saturday_text};

    /**
     * Today shifted by a number of days, in the default time zone; day(7) falls on the same
     * weekday as day(0).
     */
    private static Calendar day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return c;
    }

    private static TextView hours(Activity a, Calendar day) {
        // For a Wednesday, DAY_OF_WEEK is 4, so the Wednesday hours view is returned.
        return a.findViewById(DAYS[day.get(Calendar.DAY_OF_WEEK)]);
    }

    private static boolean bold(TextView t) {
        // Tests the BOLD bit, so BOLD_ITALIC also counts; a view with no typeface counts as not
        // bold.
        return t.getTypeface() != null && (t.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static Intent next() {
        // Consumes the recorded intent, so each call must follow its click in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsTheSelectedShopAndOpensItsConcept() throws Exception {
        MainActivity main = Screens.open("shop", 1);
        assertTrue(Screens.screen(main) instanceof ShopFragment);
        assertEquals("Cesson-sévigné", ((TextView) main.findViewById(R.id.shop_name_text)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.shop_address_text)).getText().toString().contains("Centre commercial Les Landes"));
        // Only today's row is bold; tomorrow's is checked as the contrast.
        assertTrue(bold(hours(main, day(0))));
        assertFalse(bold(hours(main, day(1))));
        assertTrue(hours(main, day(5)).getText().toString().endsWith("09:00 - 12:30"));
        // Shop 1 is expected to have two exceptions in the pager.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.exceptions_pager)).getAdapter().getCount());
        assertNotNull(((MapView) main.findViewById(R.id.shop_map)).getMap().getCamera());

        main.findViewById(R.id.phone_button).performClick();
        // The phone button dials through a tel: URI holding the shop's number.
        assertEquals("tel:0299000001", next().getDataString());
        main.findViewById(R.id.location_button).performClick();
        // Directions open a maps address with the shop's latitude and longitude as the
        // destination.
        assertEquals("http://maps.google.com/maps?daddr=48.1213,-1.603", next().getDataString());
        main.findViewById(R.id.change_shop_button).performClick();
        assertEquals(SelectShopActivity.class.getName(), next().getComponent().getClassName());

        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.concepts_hlist)).getChildAt(0)).getChildAt(0).performClick();
        // Clicking the first concept item starts ConceptActivity, which startNextActivity builds
        // from the recorded intent.
        ConceptActivity concept = (ConceptActivity) startNextActivity();
        assertEquals("Cesson-sévigné", ((TextView) concept.findViewById(R.id.concept_name_text)).getText().toString());
        // Today's concept hours must hold more than four characters and be bold, like the shop's
        // own row.
        assertTrue(hours(concept, day(0)).getText().toString().length() > 4);
        assertTrue(bold(hours(concept, day(0))));
        concept.findViewById(R.id.phone_button).performClick();
        assertEquals("tel:0299000011", next().getDataString());
        concept.findViewById(R.id.location_button).performClick();
        assertEquals("http://maps.google.com/maps?daddr=48.122,-1.601", next().getDataString());
        // This concept has no mobile app section; its fuel prices button goes back to MainActivity
        // with the "fuelprices" start fragment.
        assertFalse(shown(concept, R.id.concept_mobileapp));
        concept.findViewById(R.id.fuels_prices_button).performClick();
        assertEquals("fuelprices", next().getStringExtra(MainActivity.EXTRA_START_FRAGMENT));
    }

    @Test
    public void hoursFollowTheExceptionsOfTheGivenShop() throws Exception {
        // The selected shop stays 1, while the shop_id extra makes the screen show shop 2.
        MainActivity main = Screens.open(1, MainActivity.EXTRA_START_FRAGMENT, "shop", "shop_id", "2");
        OpeningException afternoon = new OpeningException();
        afternoon.shopId = 2L;
        // Exception dates are stored in seconds, hence the division by 1000; tomorrow's entry
        // replaces the normal hours with 14:00 to 19:00.
        afternoon.date = day(1).getTimeInMillis() / 1000;
        afternoon.om = "14:00";
        afternoon.f = "19:00";
        ClosureException closed = new ClosureException();
        closed.shopId = 2L;
        // The closure time keeps the current time of day, not midnight, yet must still mark today
        // as closed.
        closed.date = day(0).getTimeInMillis() / 1000;

        // Written after the screen was built, so the pause and resume below must make it read the
        // database again for these rows to show.
        CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(main)).put(afternoon, closed);
        Screens.controller.pause().resume();

        assertEquals("Saint-herblain", ((TextView) main.findViewById(R.id.shop_name_text)).getText().toString());
        assertTrue(hours(main, day(0)).getText().toString().endsWith(main.getString(R.string.shop_closed)));
        assertTrue(hours(main, day(1)).getText().toString().endsWith("14:00 - 19:00"));
        // Days 2 to 6 have no exceptions and follow shop 2's weekly hours: Sunday morning only,
        // Saturday one range, other days two ranges.
        for (int i = 2; i < 7; i++) {
            int weekday = day(i).get(Calendar.DAY_OF_WEEK);
            String expected = weekday == Calendar.SUNDAY ? "09:00 - 12:30"
                    : weekday == Calendar.SATURDAY ? "09:00 - 19:00" : "09:00 - 12:30 / 14:00 - 19:30";
            assertTrue(hours(main, day(i)).getText().toString().endsWith(expected));
        }

        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.concepts_hlist)).getChildAt(0)).getChildAt(0).performClick();
        ConceptActivity concept = (ConceptActivity) startNextActivity();
        // Shop 2's first concept shows the mobile app section but no fuel section.
        assertTrue(shown(concept, R.id.concept_mobileapp));
        assertFalse(shown(concept, R.id.fuels_concept_layout));
    }

    @Test
    public void theOpenButtonOfAnInstalledConceptAppLaunchesIt() throws Exception {
        // Selected before ConceptActivity starts.
        selectShop(2);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.manege.bijoux";
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = installed.packageName;
        launcher.activityInfo.name = "Main";
        // The package plus a MAIN/LAUNCHER resolve entry let the shadow package manager find a
        // launch activity for it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(installed.packageName), launcher);
        // Started directly with shop and concept ids rather than through the shop screen.
        ConceptActivity concept = start(ConceptActivity.class, new Intent()
                .putExtra(ConceptActivity.EXTRA_SHOP_ID, 2L).putExtra(ConceptActivity.EXTRA_CONCEPT_ID, 21L));

        concept.findViewById(R.id.concept_mobileapp_install_button).performClick();
        // The button starts an activity in the installed package.
        assertEquals("com.manege.bijoux", next().getComponent().getPackageName());
    }
}
