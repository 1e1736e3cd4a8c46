/*
 * Checks the wheel's hit testing on a fixed 800x800 layout. Only an ACTION_UP inside a stone
 * selects it, and a selection fills the title view on the screen.
 */
package com.pelsanex.appwheel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.adapters.NavigationDrawerAdapter;

import org.junit.Test;

public class AppsWheelViewTest extends AppTestBase {

    private static void touch(AppsWheelView wheel, int action, float x, float y) {
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void onlyALiftedTouchOnAStoneSelectsIt() throws Exception {
        MainActivity main = openMain();
        tapDrawer(main, NavigationDrawerAdapter.ITEM_APPS);
        idleUntil(() -> main.findViewById(R.id.apps_list) != null && ((ListView) main.findViewById(R.id.apps_list)).getAdapter() != null);
        shadowOf(main).clickMenuItem(R.id.menu_item_appsdisplay);
        shadowOf(Looper.getMainLooper()).idle();

        // Three stones (Drive, Photo, Voyages) of radius 100, 300 from the centre, the first on top.
        AppsWheelView wheel = main.findViewById(R.id.wheel_view);
        // A fixed size pins the geometry: the centre is at (400,400) and stone 0's centre at
        // (400,100).
        wheel.layout(0, 0, 800, 800);
        TextView title = main.findViewById(R.id.apptitle_text);
        // A DOWN on stone 0 followed by an UP at the centre, which lies off every stone, selects
        // nothing, so the index stays -1.
        touch(wheel, MotionEvent.ACTION_DOWN, 400, 100);
        touch(wheel, MotionEvent.ACTION_UP, 400, 400);
        assertEquals(-1, wheel.getIndexSelected());
        // (140,550) is 260 left of and 150 below the centre, about 300 away at the lower left, so
        // it falls within stone 2's radius of 100.
        touch(wheel, MotionEvent.ACTION_UP, 140, 550);
        assertEquals(2, wheel.getIndexSelected());
        assertEquals("Quatezo Voyages", title.getText().toString());
        // The mirror point (660,550) hits stone 1 at the lower right.
        touch(wheel, MotionEvent.ACTION_UP, 660, 550);
        assertEquals("Quatezo Photo", title.getText().toString());
    }
}
