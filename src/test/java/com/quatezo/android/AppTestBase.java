package com.quatezo.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatezo.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
