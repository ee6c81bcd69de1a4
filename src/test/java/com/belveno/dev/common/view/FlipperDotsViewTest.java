/*
 * Renders FlipperDotsView into a bitmap with Robolectric's native graphics and reads pixel colours
 * at the expected dot centres to see which dot is drawn lit. It covers choosing the current dot,
 * stepping past either end with dec and inc, and changing the dot count, including zero.
 */
package com.belveno.dev.common.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlipperDotsViewTest {

    @Test
    public void drawsTheCurrentDotLitAndSteppingWraps() {
        FlipperDotsView dots = new FlipperDotsView(RuntimeEnvironment.getApplication());
        dots.layout(0, 0, 100, 20);
        // Dots count from 0, so this lights the second dot.
        dots.setCurrentDot(1);
        // five dots of radius 8 in 100 px
        int[] five = {8, 29, 50, 71, 92};
        assertEquals("-X---", lit(dots, five));
        dots.dec();
        // From dot 1, the first dec goes to 0 and the second wraps to the last dot, 4.
        dots.dec();
        assertEquals("----X", lit(dots, five));
        // From the last dot, inc wraps to dot 0.
        dots.inc();
        assertEquals("X----", lit(dots, five));
        dots.setDotsCount(3);
        // With three dots, setting dot 3 is expected to light the first.
        dots.setCurrentDot(3);
        // three dots of radius 15
        assertEquals("X--", lit(dots, new int[] {15, 50, 85}));
        dots.setDotsCount(0);
        // With no dots, the pixel at (8, 8) is neither white nor dark grey.
        assertEquals("?", lit(dots, new int[] {8}));
    }

    /** X for each white dot, - for each grey one, read at the dots' centres. */
    private static String lit(FlipperDotsView dots, int[] centres) {
        Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(bitmap));
        StringBuilder out = new StringBuilder();
        for (int x : centres) {
            // The y reading is centres[0], which equals the radius and so the dots' vertical
            // centre: (8, 8), (29, 8) and so on for five dots.
            int pixel = bitmap.getPixel(x, centres[0]);
            out.append(pixel == Color.WHITE ? 'X' : pixel == Color.DKGRAY ? '-' : '?');
        }
        return out.toString();
    }
}
