/*
 * Renders a photo effect from the unfiltered source into a new bitmap, shows it and reports it to
 * a listener. setSourceBitmap must run before setFilterEffect, because apply reads source. apply
 * either runs a per-pixel routine or builds a ColorMatrix and draws the source through it. Effects
 * never stack, since each one starts again from source.
 */
package com.garmevia.lasereyephotomaker.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Random;

/**
 * Shows the source photo with the current effect. Each setFilterEffect renders a new filtered
 * bitmap and hands it, on a later pass of the main thread, to the listener set by then.
 */
public class ImageFilterView extends AppCompatImageView {
    public interface OnFilterReady {
        void onReady(Bitmap filtered);
    }

    private Bitmap source;
    private OnFilterReady onFilterReady;

    public ImageFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSourceBitmap(Bitmap bitmap) {
        source = bitmap;
        setImageBitmap(bitmap);
    }

    public void setOnFilterReady(OnFilterReady listener) {
        onFilterReady = listener;
    }

    public void setFilterEffect(FilterType type) {
        Bitmap filtered = apply(source, type);
        setImageBitmap(filtered);
        // Deferred with post, so the listener used is whichever one is set when the runnable runs.
        // If none is set, the bitmap is only shown.
        post(() -> {
            if (onFilterReady != null) onFilterReady.onReady(filtered);
        });
    }

    /**
     * Per-pixel effects return early. The matrix effects break out of the switch and share the
     * draw at the end.
     */
    static Bitmap apply(Bitmap source, FilterType type) {
        ColorMatrix matrix = new ColorMatrix();
        switch (type) {
            case NONE:
                // NONE still returns a mutable ARGB_8888 copy, so the listener never gets source
                // itself.
                return source.copy(Bitmap.Config.ARGB_8888, true);
            case AUTO_FIX:
                return autoFix(source);
            case BLACK_WHITE:
                matrix.setSaturation(0);
                // Greyscale first, then contrast 1.5 applied to the grey result.
                matrix.postConcat(contrast(1.5f));
                break;
            case BRIGHTNESS:
                // Adds 40 to red, green and blue, e.g. red 100 becomes 140. The colour filter caps
                // results at 255.
                matrix.set(new float[]{1, 0, 0, 0, 40, 0, 1, 0, 0, 40, 0, 0, 1, 0, 40, 0, 0, 0, 1, 0});
                break;
            case CONTRAST:
                matrix = contrast(1.4f);
                break;
            case CROSS_PROCESS:
                // Gammas above 1 darken red and green, while 0.75 lifts blue, e.g. blue 64 becomes
                // 90.
                return curves(source, 1.3f, 1.15f, 0.75f);
            case FILL_LIGHT:
                // One gamma below 1 on every channel lifts shadows and mid tones, e.g. grey 128
                // becomes 157.
                return curves(source, 0.7f, 0.7f, 0.7f);
            case SATURATE:
                matrix.setSaturation(1.8f);
                break;
            case SEPIA:
                matrix.set(new float[]{0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0});
                break;
            case SHARPEN:
                return sharpen(source);
            case TEMPERATURE:
                // Red is multiplied by 1.15 and blue by 0.8, e.g. 200 becomes 230 and 160
                // respectively, which warms the photo.
                matrix.setScale(1.15f, 1.0f, 0.8f, 1.0f);
                break;
            case GRAIN:
                return grain(source);
        }
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    private static ColorMatrix contrast(float amount) {
        // The offset keeps 128 fixed and spreads other values away from it. With amount 1.4 the
        // offset is -51.2, so 200 becomes 229 and 50 becomes 19.
        float offset = 128 * (1 - amount);
        return new ColorMatrix(new float[]{amount, 0, 0, 0, offset, 0, amount, 0, 0, offset, 0, 0, amount, 0, offset, 0, 0, 0, 1, 0});
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static Bitmap toBitmap(int[] pixels, Bitmap like) {
        Bitmap bitmap = Bitmap.createBitmap(like.getWidth(), like.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, like.getWidth(), 0, 0, like.getWidth(), like.getHeight());
        return bitmap;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /** Stretches the tones so that the darkest and lightest percent reach black and white. */
    private static Bitmap autoFix(Bitmap source) {
        int[] pixels = pixels(source);
        int[] histogram = new int[256];
        // Luma uses integer weights of 3, 6 and 1 tenths. White gives (765 + 1530 + 255) / 10 =
        // 255, so the index stays within 0..255.
        for (int pixel : pixels) histogram[(Color.red(pixel) * 3 + Color.green(pixel) * 6 + Color.blue(pixel)) / 10]++;
        int low = 0, high = 255;
        // Moves low up until the darkest tones hold 1% of the pixels, e.g. 100 of 10,000. With
        // fewer than 100 pixels the limit is 0, so low stays 0 and high stays 255.
        for (int count = 0; low < 255 && (count += histogram[low]) < pixels.length / 100; ) low++;
        for (int count = 0; high > 0 && (count += histogram[high]) < pixels.length / 100; ) high--;
        // Kept at least 1, so a flat photo where high is not above low does not divide by zero.
        float range = Math.max(1, high - low);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Each channel is stretched with the luma limits. For example, with low 20, high 230
            // and red 125: 105 * 255 / 210 = 127.5, which rounds to 128.
            pixels[i] = Color.argb(Color.alpha(p), clamp((Color.red(p) - low) * 255 / range), clamp((Color.green(p) - low) * 255 / range), clamp((Color.blue(p) - low) * 255 / range));
        }
        return toBitmap(pixels, source);
    }

    /** A gamma curve for each channel: below 1 lifts the tone, above 1 darkens it. */
    private static Bitmap curves(Bitmap source, float red, float green, float blue) {
        int[] pixels = pixels(source);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Normalises each channel to 0..1, raises it to the gamma and scales it back, so 0 and
            // 255 stay fixed.
            pixels[i] = Color.argb(Color.alpha(p), clamp(255 * (float) Math.pow(Color.red(p) / 255f, red)),
                    clamp(255 * (float) Math.pow(Color.green(p) / 255f, green)), clamp(255 * (float) Math.pow(Color.blue(p) / 255f, blue)));
        }
        return toBitmap(pixels, source);
    }

    /** The 3x3 kernel 0 -1 0 / -1 5 -1 / 0 -1 0; the border pixels stay as they are. */
    private static Bitmap sharpen(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        // Reads only from in and writes to the clone, so each pixel sees unsharpened neighbours
        // and the border keeps its input values.
        int[] in = pixels(source), out = in.clone();
        // Skips the outer rows and columns, so a photo under 3 pixels wide or high comes back
        // unchanged.
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                int[] around = {in[i - 1], in[i + 1], in[i - width], in[i + width]};
                int[] sum = new int[3];
                for (int shift = 0; shift < 3; shift++) {
                    // Shifts of 16, 8 and 0 pick red, green and blue. For example, a centre of 100
                    // with four neighbours of 90 gives 500 - 360 = 140.
                    int value = 5 * ((in[i] >> (16 - 8 * shift)) & 0xff);
                    for (int p : around) value -= (p >> (16 - 8 * shift)) & 0xff;
                    sum[shift] = clamp(value);
                }
                out[i] = Color.argb(Color.alpha(in[i]), sum[0], sum[1], sum[2]);
            }
        }
        return toBitmap(out, source);
    }

    private static Bitmap grain(Bitmap source) {
        int[] pixels = pixels(source);
        Random random = new Random();
        for (int i = 0; i < pixels.length; i++) {
            // Noise runs from -30 to 30 and is the same for all three channels, so the grain has
            // no colour. An unseeded Random gives different grain on each call.
            int p = pixels[i], noise = random.nextInt(61) - 30;
            pixels[i] = Color.argb(Color.alpha(p), clamp(Color.red(p) + noise), clamp(Color.green(p) + noise), clamp(Color.blue(p) + noise));
        }
        return toBitmap(pixels, source);
    }
}
