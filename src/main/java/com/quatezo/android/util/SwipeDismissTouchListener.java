/*
 * Touch listener that turns a horizontal drag on one view into a swipe. It tracks the finger from
 * ACTION_DOWN, then moves and fades the view once the drag is clearly horizontal. On release it
 * decides from distance or fling velocity whether to slide the view out and call the callback with
 * the token, or to animate it back. A VelocityTracker lives from each ACTION_DOWN until reset runs
 * on ACTION_UP or ACTION_CANCEL.
 */
package com.quatezo.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be swiped away horizontally. Past half its width, or on a fling, the view slides out
 * and the callback is told; otherwise it slides back into place.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface OnDismissCallback {
        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final OnDismissCallback callback;
    /**
     * Distance in pixels a finger must travel before a drag counts as movement.
     */
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token, OnDismissCallback callback) {
        this.view = view;
        this.token = token;
        this.callback = callback;
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        slop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so only brisk flings dismiss the view.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // Used for both the slide-out and the snap-back.
        animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The view moves under the finger, so its translation is added back for the velocity.
        event.offsetLocation(view.getTranslationX(), 0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                // Claiming ACTION_DOWN makes the rest of the gesture arrive here.
                return true;

            case MotionEvent.ACTION_MOVE: {
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // A swipe starts when horizontal travel exceeds slop and vertical travel is under
                // half of it. With slop 16, dx 30 with dy 10 starts a swipe, but dx 30 with dy 20
                // does not.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Keeps the parent, such as a scrolling list, from taking over the gesture.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    // Alpha falls linearly to 0 at half the width: for width 400, dx 100 gives 0.5
                    // and dx 200 or more gives 0.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / view.getWidth())));
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                velocityTracker.addMovement(event);
                // Units of 1000 give velocities in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float deltaX = event.getRawX() - downX;
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                boolean dismiss = false;
                boolean dismissRight = false;
                // This uses integer division, so a 401-pixel view needs more than 200 pixels of
                // travel.
                if (swiping && Math.abs(deltaX) > view.getWidth() / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (swiping && Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityX) <= maxFlingVelocity
                        && Math.abs(velocityY) < Math.abs(velocityX) && (velocityX < 0) == (deltaX < 0)) {
                    // A fling dismisses only if it is mostly horizontal, within the system speed
                    // limits and in the same direction as the drag so far.
                    dismiss = true;
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    view.animate()
                            .translationX(dismissRight ? view.getWidth() : -view.getWidth())
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    callback.onDismiss(view, token);
                                }
                            });
                } else if (swiping) {
                    // A drag that never became a swipe left the view untouched, so a tap needs no
                    // animation.
                    snapBack();
                }
                // This runs right after the animation starts. reset touches only the tracker and
                // the swiping flag, which the animation does not use.
                reset();
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                if (swiping) snapBack();
                reset();
                return true;
        }
        // Other actions, such as a second pointer, are not consumed.
        return false;
    }

    private void snapBack() {
        view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
    }

    private void reset() {
        velocityTracker.recycle();
        velocityTracker = null;
        swiping = false;
    }
}
