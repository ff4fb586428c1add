/*
 * Renders the gauge into a bitmap and samples one pixel to tell where the needle points; both
 * tests take the gauge from MainActivity's inflated layout. needleAt is public and static because
 * MainActivityTest reuses it.
 */
package com.teldalio.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.teldalio.smartthermo.MainActivity;
import com.teldalio.smartthermo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GaugeViewTest {
    private static final int SIZE = 200;

    /**
     * Draws the gauge at SIZE x SIZE and tells whether its needle crosses the point halfway out
     * at the angle of the given value on a -30..50 scale, drawn clockwise over 270 degrees from
     * the lower left.
     */
    public static boolean needleAt(GaugeView gauge, float value) {
        // Measure and layout must come first: without them the width and height are zero and
        // onDraw draws everything at radius zero.
        gauge.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        gauge.layout(0, 0, SIZE, SIZE);
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(bitmap));
        // For 20 this is 303.75 degrees, giving cos ≈ 0.556 and sin ≈ -0.831, so the sampled pixel
        // is about (128, 58). At radius 90 the needle reaches 72, so the point 50 out lies on it.
        double angle = Math.toRadians(135 + 270 * (value + 30) / 80);
        int pixel = bitmap.getPixel((int) Math.round(SIZE / 2 + 50 * Math.cos(angle)),
                (int) Math.round(SIZE / 2 + 50 * Math.sin(angle)));
        // Looks for a strongly red, nearly opaque pixel; the grey and dark paints of the dial and
        // labels fail the green or red bound.
        return Color.red(pixel) > 180 && Color.green(pixel) < 100 && Color.alpha(pixel) > 200;
    }

    @Test
    public void needlePointsAtTheTargetValue() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GaugeView gauge = activity.findViewById(R.id.gauge_view);

        gauge.setTargetValue(20);
        assertTrue(needleAt(gauge, 20));
        // -10 maps to 202.5 degrees, far from 303.75, so the sampled point there must be off the
        // needle.
        assertFalse(needleAt(gauge, -10));

        gauge.setTargetValue(-10);
        assertTrue(needleAt(gauge, -10));
        assertFalse(needleAt(gauge, 20));
    }

    @Test
    public void valuesOffTheScaleStopAtItsEnds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GaugeView gauge = activity.findViewById(R.id.gauge_view);

        gauge.setTargetValue(80);
        // 80 is clamped to 50, the lower-right end; -60 is clamped to -30.
        assertTrue(needleAt(gauge, 50));
        gauge.setTargetValue(-60);
        assertTrue(needleAt(gauge, -30));
    }
}
