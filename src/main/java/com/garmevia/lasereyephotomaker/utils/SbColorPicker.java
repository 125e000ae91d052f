/*
 * Maps a spot on a drawn bar to a colour by blending linearly between eight evenly spaced stops.
 * Touches overwrite the shared position field and call the listener only when the colour under the
 * thumb changes. setColor scans the bar for the closest colour and moves the thumb there. onDraw
 * paints the same stops as a gradient across the current width, so the bar on screen and colorAt
 * agree.
 */
package com.garmevia.lasereyephotomaker.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider over a colour spectrum, black at its left end and white at its right; moving it picks
 * the colour under the thumb.
 */
public class SbColorPicker extends View {
    public interface OnColorChangeListener {
        void onColorChange(int oldColor, int newColor, int color);
    }

    private static final int[] SPECTRUM = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangeListener listener;
    /**
     * Thumb place as a fraction of the view width; a drag past either edge stores values outside 0
     * to 1, which colorAt and onDraw clamp.
     */
    private float position;

    public SbColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(6);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /** The colour at a point of the bar, 0 at its left end and 1 at its right. */
    private static int colorAt(float position) {
        // Clamping makes a finger beyond the ends give black or white. Example: 0.5 scales to 3.5,
        // giving index 3 (green) and fraction 0.5 toward cyan, so rgb(0, 255, 128).
        float scaled = Math.max(0f, Math.min(1f, position)) * (SPECTRUM.length - 1);
        // At position 1 the scaled value is 7, which would index past the last pair; capping at 6
        // with fraction 1 returns white.
        int index = Math.min((int) scaled, SPECTRUM.length - 2);
        float fraction = scaled - index;
        int from = SPECTRUM[index], to = SPECTRUM[index + 1];
        return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }

    /** Moves the thumb to the given colour, or the nearest on the bar, without telling the listener. */
    public void setColor(int color) {
        // Starts above the largest squared distance, 3 × 255² = 195075, so the first sample always
        // wins.
        int best = Integer.MAX_VALUE;
        // Takes 701 samples, 100 per segment; the strict less-than keeps the leftmost sample on
        // ties.
        for (int step = 0; step <= 700; step++) {
            int candidate = colorAt(step / 700f);
            int dr = Color.red(candidate) - Color.red(color), dg = Color.green(candidate) - Color.green(color), db = Color.blue(candidate) - Color.blue(color);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < best) {
                best = distance;
                position = step / 700f;
            }
        }
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int oldColor = colorAt(position);
        // Down, move and up events all move the thumb; max(1, …) avoids dividing by zero before
        // layout gives the view a width.
        position = event.getX() / Math.max(1, getWidth());
        int color = colorAt(position);
        invalidate();
        if (listener != null && color != oldColor) {
            listener.onColorChange(oldColor, color, color);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        barPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, SPECTRUM, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, getHeight() / 4f, getWidth(), getHeight() * 3 / 4f, barPaint);
        float x = Math.max(0f, Math.min(1f, position)) * getWidth();
        // A radius of half the height minus 4 keeps the 6-pixel stroke, which reaches 3 pixels
        // past the radius, inside the view's height.
        canvas.drawCircle(x, getHeight() / 2f, getHeight() / 2f - 4, thumbPaint);
    }
}
