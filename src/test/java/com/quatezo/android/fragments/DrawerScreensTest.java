/*
 * Opens the drawer entries for information, videos and phone help on a MainActivity from openMain,
 * and checks what each one shows or starts. The information buttons start the help pager, credits
 * and conditions activities, which are read back with startNextActivity. The videos entry loads a
 * URL into a WebView, and phone help fires a dial intent.
 */
package com.quatezo.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.HelpActivity;
import com.quatezo.android.activities.InfoConditionsActivity;
import com.quatezo.android.activities.InfoCreditsActivity;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.adapters.NavigationDrawerAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DrawerScreensTest extends AppTestBase {

    /** MainActivity as the app opens it once shops are synced and a shop is chosen. */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String loadedUrl(Activity activity) {
        // Robolectric's shadow WebView records the last URL it was asked to load.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void infoButtonsOpenHelpCreditsAndConditions() throws Exception {
        MainActivity main = openMain();
        tapDrawer(main, NavigationDrawerAdapter.ITEM_INFO);
        assertEquals("Informations", main.getTitle().toString());
        assertEquals("1.0.24", text(main, R.id.version_text));

        main.findViewById(R.id.help_button).performClick();
        Activity help = startNextActivity();
        assertTrue(help instanceof HelpActivity);
        ViewPager pager = help.findViewById(R.id.help_pager);
        // The help guide has five pages.
        assertEquals(5, pager.getAdapter().getCount());
        View first = null; // the page laid out where the pager shows
        // The pager also keeps neighbouring pages as children, so the page on screen is the one
        // whose left edge matches the scroll offset, not necessarily child 0.
        for (int i = 0; i < pager.getChildCount(); i++) if (pager.getChildAt(i).getLeft() == pager.getScrollX()) first = pager.getChildAt(i);
        assertEquals(help.getString(R.string.start_yourshop_title), ((TextView) first.findViewById(R.id.title_text)).getText().toString());
        assertEquals(help.getString(R.string.start_yourshop_text), ((TextView) first.findViewById(R.id.explanation_text)).getText().toString());
        // getCreatedFromResId shows that the banner was built from the first help image resource.
        assertEquals(R.drawable.aide_image1, shadowOf(((ImageView) first.findViewById(R.id.banner_image)).getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.credits_button).performClick();
        assertTrue(startNextActivity() instanceof InfoCreditsActivity);
        main.findViewById(R.id.conditions_button).performClick();
        Activity conditions = startNextActivity();
        assertTrue(conditions instanceof InfoConditionsActivity);
        String cgu = text(conditions, R.id.conditions_text);
        assertTrue(cgu.startsWith("Conditions générales d’utilisation"));
        // No '<' in the displayed text means the conditions markup was rendered rather than shown
        // raw.
        assertFalse(cgu.contains("<"));
    }

    @Test
    public void videosEntryShowsTheVideosPage() throws Exception {
        MainActivity main = openMain();
        tapDrawer(main, NavigationDrawerAdapter.ITEM_VIDEOS);
        assertEquals("Vidéos", main.getTitle().toString());
        // The page receives the videos_url string resource unchanged.
        assertEquals(main.getString(R.string.videos_url), loadedUrl(main));
    }

    @Test
    public void helpLineEntryDialsTheNumber() throws Exception {
        MainActivity main = openMain();
        tapDrawer(main, NavigationDrawerAdapter.ITEM_HELP);
        assertEquals("Aide par téléphone", main.getTitle().toString());
        assertTrue(shown(main, R.id.phone_button));
        main.findViewById(R.id.phone_button).performClick();
        // The dial intent is read from the application's record of started activities.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number filled in, so the call itself is left to
        // the user.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0800000000", dial.getDataString());
    }
}
