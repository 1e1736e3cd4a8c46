/*
 * Fades views in and out with the platform's view animation APIs, setting a faded-out view to GONE
 * when its animation ends so it no longer takes layout space. crossFade runs both fades together
 * for the system short animation duration, while fadeIn and fadeOut use ObjectAnimator with its
 * default duration.
 */
package com.quatezo.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class Animations {

    public static void crossFade(final View in, final View out) {
        int mShortAnimationDuration = in.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        in.setAlpha(0f);
        in.setVisibility(View.VISIBLE);

        // Clearing the listener drops any end listener left on this view's animator by an earlier
        // fade-out, which would otherwise set it GONE after it has faded in.
        in.animate()
          .alpha(1f)
          .setDuration(mShortAnimationDuration)
          .setListener(null);

        out.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        out.setVisibility(View.GONE);
                    }
                });
    }

    public static void fadeIn(final View in) {
        in.setAlpha(0f);
        in.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(in, "alpha", 0f, 1f).start();
    }

    public static void fadeOut(final View out) {
        out.setAlpha(1f);
        // The view is made visible first so the fade from full opacity can be seen even if it was
        // hidden.
        out.setVisibility(View.VISIBLE);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(out, "alpha", 1f, 0f);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                out.setVisibility(View.GONE);
            }
        });
        fadeOut.start();
    }
}
