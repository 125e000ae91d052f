/*
 * Opens the editor on a sample photo and checks the twelve effect thumbnails by average colour and
 * by one grey pixel, then taps one to apply it. The checks rely on fixed positions in the strip: 0
 * unfiltered, 2 black and white, 3 greener, 8 sepia and 10 warmer.
 */
package com.garmevia.lasereyephotomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Effect panel: twelve thumbnails of the photo, each its named effect. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    /** Mean of each channel, red, green and blue. */
    private static double[] means(Bitmap bitmap) {
        // Sums each channel over every pixel in doubles, then divides by the pixel count.
        double[] sum = new double[3];
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int p : pixels) {
            sum[0] += Color.red(p);
            sum[1] += Color.green(p);
            sum[2] += Color.blue(p);
        }
        for (int i = 0; i < 3; i++) sum[i] /= pixels.length;
        return sum;
    }

    @Test
    public void effectStripHoldsEachNamedEffectAndATapAppliesIt() throws Exception {
        EditorActivity editor = TestSupport.openEditor(TestSupport.astronaut());
        Bitmap photo = editor.currentBitmap;
        assertEquals(12, editor.rcEffect.getAdapter().getItemCount());
        assertTrue(editor.effectBitmaps.get(0).sameAs(photo));
        for (int i = 1; i < 12; i++) {
            // Every other thumbnail must differ from the photo; the filter's name labels any
            // failure.
            assertFalse(editor.filters.get(i).name(), editor.effectBitmaps.get(i).sameAs(photo));
        }
        double[] source = means(photo);
        double[] sepia = means(editor.effectBitmaps.get(8));
        // Sepia leans toward brown: the mean red is above the green, which is above the blue.
        assertTrue(sepia[0] > sepia[1] && sepia[1] > sepia[2]);
        Bitmap blackWhite = editor.effectBitmaps.get(2);
        int pixel = blackWhite.getPixel(200, 200);
        assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
        // The mean green must rise by more than 20 out of 255.
        assertTrue(means(editor.effectBitmaps.get(3))[1] > source[1] + 20);
        double[] warm = means(editor.effectBitmaps.get(10));
        assertTrue(warm[0] > source[0] && warm[2] < source[2]);

        editor.ivEffect.performClick();
        TestSupport.item(editor.rcEffect, 8).findViewById(R.id.ivB).performClick();
        // Applying an effect hands over the thumbnail object itself.
        assertSame(editor.effectBitmaps.get(8), EditorActivity.currentBitmap);
        TestSupport.idleFor(600);
        EditorActivity.currentBitmap = photo;
        // With currentBitmap set back to the photo, a second tap on the same thumbnail leaves it
        // in place.
        TestSupport.item(editor.rcEffect, 8).findViewById(R.id.ivB).performClick();
        assertSame(photo, EditorActivity.currentBitmap);
        TestSupport.screenshot(editor, "editor-sepia");
    }
}
