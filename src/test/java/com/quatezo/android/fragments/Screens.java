/*
 * Opens MainActivity the same way each time: clock aligned, shop selected, intent extras set, then
 * a full Robolectric lifecycle. Also looks up the fragment in the content frame or a dialog
 * fragment by tag. The controller stays in a static field so a test can drive lifecycle steps,
 * such as pause and resume, after open returns.
 */
package com.quatezo.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Instant;

/** Opens MainActivity on a screen the way the app does: shops synced, a shop selected, then the start_fragment extra. */
class Screens {

    /**
     * Replaced on every open, so it always refers to the activity opened last.
     */
    static ActivityController<MainActivity> controller;

    static MainActivity open(String startFragment, long selectedShop) throws Exception {
        return open(selectedShop, MainActivity.EXTRA_START_FRAGMENT, startFragment);
    }

    /** extras: name, value, name, value... */
    static MainActivity open(long selectedShop, String... extras) throws Exception {
        // Aligns the shadowed clock with real time so date-based views agree with the test's
        // Calendar days.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Context app = RuntimeEnvironment.getApplication();
        AppTestBase.selectShop(selectedShop);
        Intent intent = new Intent(app, MainActivity.class);
        // Extras are read in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup runs create, start, postCreate, resume and visible, so views are laid out by the
        // time the activity is returned.
        return controller.setup().get();
    }

    static Object screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static DialogFragment dialog(MainActivity main, Class<?> type) {
        // Looks up by the class name as tag and returns null if no such dialog is added.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(type.getName());
    }
}
