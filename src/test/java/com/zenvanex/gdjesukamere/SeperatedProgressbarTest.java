/*
 * Draws the ring at level 5000 into a 100 by 100 bitmap. It then samples pixels around the ring to
 * check where each colour lands: first colour up to the level, second after it, the third at 90°,
 * and nothing at the centre.
 */
package com.zenvanex.gdjesukamere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeperatedProgressbarTest {

    /** The colour on the middle of the ring at an angle clockwise from the top. */
    private static int colourAt(Bitmap bitmap, double degrees) {
        // The sample radius is 50 less 100/16 = 6.25, which gives 43.75. At 45° that lands on
        // pixel (80, 19), from 50 + 30.94 and 50 − 30.94 truncated.
        double r = 50 - 100 / 16.0;
        return bitmap.getPixel((int) (50 + r * Math.sin(Math.toRadians(degrees))), (int) (50 - r * Math.cos(Math.toRadians(degrees))));
    }

    @Test
    public void drawsFirstColourUpToTheLevelAndSecondAfterIt() {
        SeperatedProgressbar ring = new SeperatedProgressbar(4, Color.RED, Color.BLUE, Color.GREEN);
        ring.setBounds(0, 0, 100, 100);
        // setLevel returns whether the drawable reacted to the change. 5000 is half of the 10000
        // maximum, so the first colour should end at 180°.
        assertTrue(ring.setLevel(5000));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(bitmap));

        assertEquals(Color.RED, colourAt(bitmap, 45));
        // 170° and 190° straddle 180°, pinning where the first colour stops and the second begins.
        assertEquals(Color.RED, colourAt(bitmap, 170));
        assertEquals(Color.BLUE, colourAt(bitmap, 190));
        assertEquals(Color.BLUE, colourAt(bitmap, 315));
        assertEquals(Color.GREEN, colourAt(bitmap, 90));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }
}
