/*
 * Draws a round dial: a grey-free arc from the lower left clockwise to the lower right, a tick and
 * label at every STEP from MIN_VALUE to MAX_VALUE, and a needle from the centre. setTargetValue
 * stores the value and asks for a redraw; onDraw then rebuilds everything from the view's current
 * size. angleOf is the one mapping from value to angle, shared by ticks and needle so the needle
 * lines up with the labels.
 */
package com.teldalio.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * A dial in degrees Celsius with a needle at the value last given to setTargetValue. The scale
 * runs clockwise from MIN_VALUE to MAX_VALUE over SWEEP_ANGLE degrees; values outside it pin the
 * needle to its ends.
 */
public class GaugeView extends View {
    /**
     * With STEP 10 the ticks fall at -30, -20, … 50: nine marks, all whole numbers, so the float
     * loop hits 50 exactly.
     */
    private static final float MIN_VALUE = -30;
    private static final float MAX_VALUE = 50;
    private static final float STEP = 10;
    // Angles in degrees, clockwise from three o'clock, as Canvas takes them
    private static final float START_ANGLE = 135;
    /**
     * 135 + 270 = 405 degrees, i.e. the scale ends at 45 degrees, lower right.
     */
    private static final float SWEEP_ANGLE = 270;

    private final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by each draw; onDraw resets its bounds before use.
     */
    private final RectF oval = new RectF();
    /**
     * Kept unclamped; only angleOf limits it, at draw time.
     */
    private float value = 0;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dialPaint.setStyle(Paint.Style.STROKE);
        dialPaint.setColor(0xFF607D8B);
        needlePaint.setColor(0xFFD32F2F);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(0xFF263238);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTargetValue(float value) {
        this.value = value;
        // Without invalidate the needle would keep its old position until something else redraws
        // the view.
        invalidate();
    }

    /**
     * Clamps first, then maps linearly. For 20: (20 + 30) / 80 = 0.625, 270 × 0.625 = 168.75, plus
     * 135 gives 303.75 degrees. 80 clamps to 50 and gives 405.
     */
    private static double angleOf(float value) {
        float v = Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
        return Math.toRadians(START_ANGLE + SWEEP_ANGLE * (v - MIN_VALUE) / (MAX_VALUE - MIN_VALUE));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // 0.9 leaves a margin inside the smaller half-side; a 200×200 view gives radius 90.
        float radius = Math.min(cx, cy) * 0.9f;
        // Widths and text size follow the radius: at 90 the dial stroke is 3, the needle 4.5, the
        // text 11.25.
        dialPaint.setStrokeWidth(radius / 30);
        needlePaint.setStrokeWidth(radius / 20);
        textPaint.setTextSize(radius / 8);

        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, dialPaint);
        for (float mark = MIN_VALUE; mark <= MAX_VALUE; mark += STEP) {
            double a = angleOf(mark);
            float cos = (float) Math.cos(a);
            float sin = (float) Math.sin(a);
            // Each tick runs from 0.88 of the radius to the rim.
            canvas.drawLine(cx + cos * radius * 0.88f, cy + sin * radius * 0.88f,
                    cx + cos * radius, cy + sin * radius, dialPaint);
            // Locale.US keeps the digits and minus sign independent of the device locale. The
            // label sits at 0.72 of the radius; drawText's y is the baseline, so a third of the
            // text size moves it down toward the centre of the label.
            canvas.drawText(String.format(Locale.US, "%.0f", mark), cx + cos * radius * 0.72f,
                    cy + sin * radius * 0.72f + textPaint.getTextSize() / 3, textPaint);
        }

        double a = angleOf(value);
        // The needle reaches 0.8 of the radius, so at radius 90 it ends 72 from the centre.
        canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * radius * 0.8f,
                cy + (float) Math.sin(a) * radius * 0.8f, needlePaint);
        // needlePaint keeps Paint's default FILL style, so this is a solid hub.
        canvas.drawCircle(cx, cy, radius / 12, needlePaint);
    }
}
