/*
 * Drives MainActivity's navigation once a shop is selected. The bottom tabs and each drawer row
 * must put the expected fragment into content_frame, store rows must open a market page, and back
 * must return to home with the first tab selected. The @Before method waits for HomeFragment, so
 * every test starts from the home screen. content() and tab() read and wait on whatever fragment
 * currently fills the frame.
 */
package com.quatezo.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsanex.appwheel.AppsWheelFragment;
import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.fragments.AlloFragment;
import com.quatezo.android.fragments.CardFragment;
import com.quatezo.android.fragments.CardScanFragment;
import com.quatezo.android.fragments.CategoriesFragment;
import com.quatezo.android.fragments.CouponsFragment;
import com.quatezo.android.fragments.GasStationFragment;
import com.quatezo.android.fragments.HomeFragment;
import com.quatezo.android.fragments.InfoFragment;
import com.quatezo.android.fragments.OnlinePurchaseFragment;
import com.quatezo.android.fragments.ProspectusFragment;
import com.quatezo.android.fragments.ScanFragment;
import com.quatezo.android.fragments.ShopFragment;
import com.quatezo.android.fragments.ShoppingFragment;
import com.quatezo.android.fragments.VideosFragment;
import com.quatezo.android.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestBase {

    private MainActivity activity;

    @Before
    public void startWithShop() throws Exception {
        selectShop(1);
        activity = start(MainActivity.class, new Intent());
        // Fragment transactions commit on the main looper, so the home screen is waited for before
        // any test touches the UI.
        idleUntil(() -> content() instanceof HomeFragment);
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void tab(int position, Class<?> screen) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Selecting a tab only queues the fragment change; the wait holds until a fragment of the
        // expected type is in the frame.
        idleUntil(() -> screen.isInstance(content()));
    }

    @Test
    public void tabsOpenTheirScreensAndTheCatalogCountShows() {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Mes bons", tabs.getTabAt(3).getText().toString());
        tab(1, CategoriesFragment.class);
        tab(2, CardScanFragment.class);
        tab(3, CouponsFragment.class);
        // Storing a loyalty card makes tab 2 show the card instead of the card scanner, which the
        // next tab call checks.
        Preferences.from(activity).setLoyatyCard("9130000000012", "1234");
        tab(2, CardFragment.class);
        tab(0, HomeFragment.class);

        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // Row 0 is built straight from the adapter instead of being taken from the list's
        // children. Its count badge becomes visible once the catalog count has loaded, here 2.
        View countText = drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.count_text);
        idleUntil(() -> countText.getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) countText).getText().toString());
    }

    @Test
    public void everyDrawerEntryOpensItsScreenAndBackReturnsHome() {
        // o is a short alias so the many online-purchase rows fit in the table below.
        Object o = OnlinePurchaseFragment.class;
        // There is one entry per drawer row, in order. A Class is the fragment the row must show,
        // a String is the package whose store page it opens, and null is a row that is only
        // counted.
        Object[] expected = {ProspectusFragment.class, ShopFragment.class, ScanFragment.class, CategoriesFragment.class,
                GasStationFragment.class, VideosFragment.class, null, CardScanFragment.class, CouponsFragment.class,
                ShoppingFragment.class, null, "com.infomil.leclercdrive", o, o, o, o, o, o, "com.manege.bijoux", o, o, o, o,
                o, o, o, o, o, o, null, AppsWheelFragment.class, AlloFragment.class, InfoFragment.class};
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // The table length must equal the row count, so adding or removing a drawer row means
        // editing the table.
        assertEquals(expected.length, drawer.getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = (View) drawer.getItemAtPosition(i);
            // The row view doubles as the clicked view, and both position and id are i.
            drawer.performItemClick(row, i, i);
            if (expected[i] instanceof String) {
                Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("market://details?id=" + expected[i], store.getDataString());
            } else if (expected[i] != null) {
                Class<?> screen = (Class<?>) expected[i];
                idleUntil(() -> screen.isInstance(content()));
                // Online-purchase rows all share one fragment type, so each one is checked by the
                // title taking the row's text and by a web page starting with http being loaded.
                if (screen == OnlinePurchaseFragment.class) {
                    assertEquals(((TextView) row).getText(), activity.getTitle());
                    String url = shadowOf((WebView) content().getView().findViewById(R.id.webview)).getLastLoadedUrl();
                    assertTrue(url, url.startsWith("http"));
                }
            }
        }
        // After the last row, back leads to home and the tab bar returns to position 0.
        activity.onBackPressed();
        idleUntil(() -> content() instanceof HomeFragment);
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabLayout)).getSelectedTabPosition());
    }
}
