package com.quatezo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quatezo.android.activities.LaunchActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;

/**
 * The host's part of a start: runs the launcher activity against the web-service stand-in,
 * starts each activity the app asks for, then prints the front screen's texts and saves it as
 * target/screen.png. Views named in -Dlauncher.tap (id names, comma separated) are tapped in turn
 * once the screen has settled, as a user would; "list_id:position" taps that row of a list.
 * Android's clock is set to the real time, as on a device.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Activity front = start(LaunchActivity.class, new Intent());
        front = settle(front);
        for (String tap : System.getProperty("launcher.tap", "").split(",")) {
            if (tap.isEmpty()) continue;
            String[] row = tap.split(":");
            View view = front.findViewById(front.getResources().getIdentifier(row[0], "id", front.getPackageName()));
            if (row.length == 1) {
                view.performClick();
            } else {
                AdapterView<?> list = (AdapterView<?>) view;
                int position = Integer.parseInt(row[1]);
                list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
            }
            front = settle(front);
        }
        System.out.println("Front screen: " + front.getClass().getSimpleName());
        View root = front.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /** Runs the looper for a while, following each activity the app starts. */
    private static Activity settle(Activity front) throws Exception {
        long quietUntil = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < quietUntil) {
            idleUntil(() -> true);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            ResolveInfo inApp = next == null || next.getComponent() != null ? null
                    : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
            if (inApp != null && inApp.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                // A link the app itself takes is started in the app, as Android resolves it.
                next.setClassName(inApp.activityInfo.packageName, inApp.activityInfo.name);
            }
            if (next != null && next.getComponent() == null) {
                System.out.println("Outside the app: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            } else if (next != null) {
                front = startNextActivity();
                quietUntil = System.currentTimeMillis() + 6000;
            }
            Thread.sleep(50);
        }
        return front;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
