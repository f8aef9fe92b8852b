/*
 * Draws an animated radar search graphic: three concentric rings, a rotating wedge, four fixed
 * dots and a pulsing centre dot. All geometry is recomputed from the view size and the uptime
 * clock on each onDraw. Each frame schedules the next while the view is shown, so the animation
 * needs no separate timer or stored state.
 */
package com.pribevex.tuktuk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public final class RadarSearchView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarSearchView(Context c) { super(c); init(); }
    public RadarSearchView(Context c, @Nullable AttributeSet a) { super(c, a); init(); }
    public RadarSearchView(Context c, @Nullable AttributeSet a, int d) { super(c, a, d); init(); }

    private void init() {
        setBackgroundColor(0xFFFFFFFF);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(1));
        ringPaint.setColor(Color.parseColor("#DFF39A"));
        sweepPaint.setStyle(Paint.Style.FILL);
        sweepPaint.setColor(Color.parseColor("#B7F000"));
        sweepPaint.setAlpha(26);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.parseColor("#B7EC22"));
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(Color.parseColor("#B5EB16"));
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w * 0.50f, cy = h * 0.490f;
        // The radius is bounded by both width and height; for a 1000 x 1600 px view it is min(540,
        // 688) = 540, giving inner rings of about 184 and 362.
        float r = Math.min(w * 0.54f, h * 0.43f);
        float r1 = r * 0.34f, r2 = r * 0.67f;
        ringPaint.setAlpha(190);
        c.drawCircle(cx, cy, r1, ringPaint);
        c.drawCircle(cx, cy, r2, ringPaint);
        c.drawCircle(cx, cy, r, ringPaint);
        long now = SystemClock.uptimeMillis();
        // one full sweep every 5.6 s, starting at 12 o'clock
        float angle = (now % 5600L) / 5600f * 360f - 90f;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        // Draws a 40-degree filled wedge centred on the current angle; useCenter is true, so it is
        // a pie slice rather than a bare arc.
        c.drawArc(oval, angle - 20f, 40f, true, sweepPaint);
        // Dot angles follow the Canvas convention, clockwise from 3 o'clock because y grows
        // downward, so -48 sits up and to the right.
        drawDot(c, cx, cy, r1, -48, dp(3.2f));
        drawDot(c, cx, cy, r2, 58, dp(3.8f));
        drawDot(c, cx, cy, r2, -23, dp(2.7f));
        drawDot(c, cx, cy, r,  122, dp(2.6f));
        // Scales the centre dot between 0.84 and 1.16 of its size, completing one cycle about
        // every 2.07 s (2π × 330 ms).
        float pulse = 1f + 0.16f * (float) Math.sin(now / 330.0);
        c.drawCircle(cx, cy, dp(5.6f) * pulse, centerPaint);
        // Asks for a redraw on the next frame only while visible, so the loop stops once the view
        // or an ancestor is hidden.
        if (isShown()) postInvalidateOnAnimation();
    }

    private void drawDot(Canvas c, float cx, float cy, float radius, float degree, float size) {
        double rad = Math.toRadians(degree);
        float x = cx + (float) Math.cos(rad) * radius;
        float y = cy + (float) Math.sin(rad) * radius;
        c.drawCircle(x, y, size, dotPaint);
    }
    /**
     * Converts density-independent units to pixels using the screen density.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
