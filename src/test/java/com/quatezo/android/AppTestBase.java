package com.quatezo.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.adapters.NavigationDrawerAdapter;
import com.quatezo.android.tasks.GetShopsListTask;
import com.quatezo.android.util.Preferences;
import com.quatezo.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the app against the web-service stand-in, with the app's singletons fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startStandIn() {
        StandIn.start();
        StandIn.reset();
    }

    @After
    public void resetSingletons() throws Exception {
        // Tracking hits still being stored would reopen this test's database for the next one.
        Field tracker = Class.forName("com.pelsanex.eulerian.network.EulerianApi").getDeclaredField("instance");
        tracker.setAccessible(true);
        if (tracker.get(null) != null) {
            Field executor = tracker.getType().getDeclaredField("executor");
            executor.setAccessible(true);
            ExecutorService hits = (ExecutorService) executor.get(tracker.get(null));
            hits.shutdown();
            hits.awaitTermination(10, TimeUnit.SECONDS);
        }
        ImageLoader.getInstance().destroy();
        clear("com.quatezo.android.db.CupboardDBHelper", "database");
        clear("com.quatezo.android.util.Preferences", "instance");
        clear("com.quatezo.android.util.CouponsFactory", "_instance");
        clear("com.pelsanex.eulerian.EulerianPreferences", "instance");
        clear("com.pelsanex.eulerian.network.EulerianApi", "instance");
        clear("de.greenrobot.event.EventBus", "defaultInstance");
    }

    private static void clear(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Lets the main looper run, and the app's background tasks with it, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // Counted in sleeps, not clock time: Robolectric may hold the clock still.
        for (int tries = 0; ; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (tries == 1000) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app asked for, started as Android would. */
    public static Activity startNextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Shops synced by the app's own task and one selected, as the start and the shop choice leave them. */
    public static void selectShop(long shopId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new GetShopsListTask(app).run();
        Preferences.from(app).setSelectedShop(shopId);
    }

    /** MainActivity with shop 1 selected and the given extras (name, value, ...). */
    public static MainActivity openMain(String... extras) throws Exception {
        selectShop(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return start(MainActivity.class, intent);
    }

    /** Taps the drawer row of the given entry; returns the row's label. */
    public static String tapDrawer(MainActivity activity, int item) {
        ListView list = activity.findViewById(R.id.drawer_list);
        int position = ((NavigationDrawerAdapter) list.getAdapter()).getPosition(item);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.getAdapter().getItem(position)).getText().toString();
    }

    public static <T extends View> T await(Activity activity, int id) {
        idleUntil(() -> shown(activity, id));
        return activity.findViewById(id);
    }

    /** Whether a database cursor (or other closeable) that code in the given class opened is still open. */
    public static boolean cursorLeftOpenBy(Class<?> c) {
        for (Throwable opened : ShadowCloseGuard.getErrors())
            for (StackTraceElement frame : opened.getStackTrace())
                if (frame.getClassName().split("\\$")[0].equals(c.getName())) return true;
        return false;
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
