/*
 * Places one circular stone per slot, evenly spaced round a circle that fits the view, draws each
 * slot's bitmap inside its stone and outlines the selected stone. setApplications sizes the bitmap
 * array to the list, and that array's length, not the list, drives layout, drawing and
 * hit-testing; updateBitmapStone fills the slots later. Lifting a finger inside a stone makes it
 * the selection and reports the matching application to the fragment, so setApplications must run
 * before a touch can select anything.
 */
package com.pelsanex.appwheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelsanex.appwheel.webservices.ApplicationLec;

import java.util.List;

/**
 * Draws one stone per application round a wheel. Touching a stone selects it and tells the
 * fragment.
 */
public class AppsWheelView extends View {

    private final Paint stonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private AppsWheelFragment fragment;
    private List<ApplicationLec> applications;
    private Bitmap[] bitmaps = new Bitmap[0];
    /**
     * -1 means no stone is selected, because no loop index in onDraw or onTouchEvent can equal it.
     */
    private int indexSelected = -1;

    public AppsWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stonePaint.setColor(Color.LTGRAY);
        selectedPaint.setColor(Color.BLUE);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(6);
    }

    /**
     * Replaces the stones: bitmaps and selection are cleared.
     */
    public void setApplications(AppsWheelFragment fragment, List<ApplicationLec> applications) {
        this.fragment = fragment;
        this.applications = applications;
        // The new array holds only nulls, so every stone draws as a bare circle until its bitmap
        // arrives.
        this.bitmaps = new Bitmap[applications.size()];
        this.indexSelected = -1;
        invalidate();
    }

    public int getIndexSelected() {
        return indexSelected;
    }

    /**
     * Out-of-range indices are ignored, and a stored bitmap appears on the next draw.
     */
    public void updateBitmapStone(int index, Bitmap bitmap) {
        if (index >= 0 && index < bitmaps.length) {
            bitmaps[index] = bitmap;
        }
    }

    private float stoneRadius() {
        // A stone's radius is an eighth of the shorter side, so an 800 by 600 view gives 75.
        return Math.min(getWidth(), getHeight()) / 8f;
    }

    private float stoneX(int i) {
        float wheelRadius = Math.min(getWidth(), getHeight()) / 2f - stoneRadius();
        // Stone 0 sits at the top, a quarter turn back from angle zero, and later stones follow
        // clockwise on screen. With an 800x600 view and 4 stones, the wheel radius is 300 - 75 =
        // 225, stone 0 is at (400, 75) and stone 1 is at (625, 300).
        return getWidth() / 2f + wheelRadius * (float) Math.cos(2 * Math.PI * i / bitmaps.length - Math.PI / 2);
    }

    private float stoneY(int i) {
        float wheelRadius = Math.min(getWidth(), getHeight()) / 2f - stoneRadius();
        return getHeight() / 2f + wheelRadius * (float) Math.sin(2 * Math.PI * i / bitmaps.length - Math.PI / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = stoneRadius();
        for (int i = 0; i < bitmaps.length; i++) {
            float x = stoneX(i);
            float y = stoneY(i);
            canvas.drawCircle(x, y, r, stonePaint);
            if (bitmaps[i] != null) {
                // The bitmap fills a square inset to 0.7 of the radius, 105 px wide for r = 75.
                // Its corners lie at 0.99 of the radius, so the bitmap stays inside the circle.
                rect.set(x - r * 0.7f, y - r * 0.7f, x + r * 0.7f, y + r * 0.7f);
                canvas.drawBitmap(bitmaps[i], null, rect, null);
            }
            if (i == indexSelected) {
                canvas.drawCircle(x, y, r, selectedPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float r = stoneRadius();
            for (int i = 0; i < bitmaps.length; i++) {
                float dx = event.getX() - stoneX(i);
                float dy = event.getY() - stoneY(i);
                // Comparing squared distances avoids a square root, and a point exactly on the rim
                // counts as a hit.
                if (dx * dx + dy * dy <= r * r) {
                    // Tapping the stone that is already selected fires nothing and skips the
                    // redraw.
                    if (i != indexSelected) {
                        indexSelected = i;
                        fragment.onSelectedApplicationChanged(applications.get(i));
                        invalidate();
                    }
                    break;
                }
            }
        }
        // Consuming every event, ACTION_DOWN included, is what lets the later ACTION_UP reach this
        // view.
        return true;
    }
}
