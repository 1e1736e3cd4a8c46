package com.pelsanex.appwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.AppInfoActivity;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.adapters.NavigationDrawerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class AppsWheelFragmentTest extends AppTestBase {

    /**
     * Text of the TextView with that id under root; a missing id or a view that is not a TextView
     * fails the test with an exception.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void partnerAppsListWheelAndMore() throws Exception {
        // Registers com.quatezo.photo with a MAIN/LAUNCHER activity, so the app sees it as
        // installed and its row offers to open it rather than install it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo photo = new PackageInfo();
        photo.packageName = "com.quatezo.photo";
        pm.installPackage(photo);
        ComponentName photoMain = new ComponentName("com.quatezo.photo", "com.quatezo.photo.Main");
        pm.addActivityIfNotPresent(photoMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(photoMain, launcher);

        MainActivity main = openMain();
        View screen = main.getWindow().getDecorView();
        tapDrawer(main, NavigationDrawerAdapter.ITEM_APPS);
        ListView list = main.findViewById(R.id.apps_list);
        // The adapter is set only once the background load returns, so the looper is run until
        // then.
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        View drive = list.getAdapter().getView(0, null, list), photoRow = list.getAdapter().getView(1, null, list);
        assertEquals("Quatezo Drive", text(drive, R.id.title_text));
        assertEquals("Installer", text(drive, R.id.open_button));
        assertEquals("Ouvrir", text(photoRow, R.id.open_button));
        photoRow.findViewById(R.id.open_button).performClick();
        // Opening an installed app starts an intent aimed at that app's package.
        assertEquals("com.quatezo.photo", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        // This menu item switches the list to the wheel display.
        shadowOf(main).clickMenuItem(R.id.menu_item_appsdisplay);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main, R.id.wheel_view));
        AppsWheelView wheel = main.findViewById(R.id.wheel_view);
        // The tap below lands min*3/8 above the centre, for example 300 pixels above it on an
        // 800-pixel wheel, where stone 0's centre lies.
        float min = Math.min(wheel.getWidth(), wheel.getHeight());
        // stone 0 sits at the top of the wheel
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, wheel.getHeight() / 2f - min * 3 / 8, 0));
        // A lone ACTION_UP on the stone is enough to select it and fill the detail texts.
        assertEquals("Quatezo Drive", text(screen, R.id.apptitle_text));
        assertEquals("Commandez en ligne, retirez en magasin.", text(screen, R.id.appdescription_text));
        main.findViewById(R.id.appopen_button).performClick();
        // Drive is not installed, so the open button sends a market link for its package.
        assertEquals("market://details?id=com.quatezo.drive", shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.appmore_button).performClick();
        // AppInfoActivity loads its details in the background, and its title becomes the app's
        // name once they arrive.
        AppInfoActivity info = (AppInfoActivity) startNextActivity();
        idleUntil(() -> "Quatezo Drive".equals(info.getTitle().toString()));
        View infoScreen = info.getWindow().getDecorView();
        assertEquals("Quatezo Drive", text(infoScreen, R.id.moretitle_text));
        assertEquals("Nouveautés de la version 5.1", text(infoScreen, R.id.moreversion_text));
        assertEquals("Nouveaux créneaux de retrait.", text(infoScreen, R.id.morenews_text));
        assertEquals(2, ((ViewPager) info.findViewById(R.id.screenshots_pager)).getAdapter().getCount());
    }

    @Test
    public void leavingTheScreenBeforeTheListHasLoadedIsHarmless() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Background AsyncTask work is collected instead of run, so the list load can be held
        // until after the activity is gone.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        selectShop(1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        tapDrawer(main.get(), NavigationDrawerAdapter.ITEM_APPS);
        main.pause().stop().destroy();
        // Exactly one background task was queued while the screen was open.
        assertEquals(1, background.size());
        // Running it now and idling delivers its result to a destroyed screen; the test passes as
        // long as nothing throws.
        background.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
