/*
 * Keeps a crop frame in the photo's own pixels and maps it to the screen using scale and shown,
 * which fit() recomputes before each draw and touch. A touch-down picks a corner within reach or,
 * failing that, starts a move if it lands inside the frame. Moves then change the frame within the
 * photo's bounds. getCroppedBitmap cuts the frame out of the bitmap after rounding its edges.
 */
package com.garmevia.lasereyephotomaker.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a photo fitted to the view with a crop frame over it. Dragging inside the frame moves it,
 * dragging a corner resizes it; the frame is kept inside the photo, in the photo's own pixels.
 */
public class CropFrameView extends View {
    /**
     * Drag code that follows the corner indices 0 to 3. dragging is -1 when nothing is held.
     */
    private static final int MOVE = 4;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final RectF frame = new RectF();
    private final RectF shown = new RectF();
    private Bitmap bitmap;
    /**
     * Screen pixels per photo pixel, set by fit().
     */
    private float scale;
    private int dragging = -1;
    private float lastX, lastY;

    public CropFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.WHITE);
        shadePaint.setColor(0x99000000);
    }

    /** Shows the photo with the frame over all of it. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        frame.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        requestLayout();
        invalidate();
    }

    /** The pixels under the frame. */
    public Bitmap getCroppedBitmap() {
        int left = Math.round(frame.left), top = Math.round(frame.top);
        // Edges are rounded and each side is at least 1 px. For example, left 10.4 and right 200.6
        // give x 10 and width 191.
        return Bitmap.createBitmap(bitmap, left, top, Math.max(1, Math.round(frame.right) - left), Math.max(1, Math.round(frame.bottom) - top));
    }

    private void fit() {
        // The smaller ratio is used so the whole photo fits. For example, a 2000x1000 photo in a
        // 1000x800 view gives scale 0.5, shown as 1000x500 starting 150 from the top.
        scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
        shown.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        fit();
        canvas.drawBitmap(bitmap, null, shown, null);
        float left = shown.left + frame.left * scale, top = shown.top + frame.top * scale;
        float right = shown.left + frame.right * scale, bottom = shown.top + frame.bottom * scale;
        // Four shade strips: full width above and below the frame, and at the sides only between
        // its top and bottom, so none of them overlap.
        canvas.drawRect(shown.left, shown.top, shown.right, top, shadePaint);
        canvas.drawRect(shown.left, bottom, shown.right, shown.bottom, shadePaint);
        canvas.drawRect(shown.left, top, left, bottom, shadePaint);
        canvas.drawRect(right, top, shown.right, bottom, shadePaint);
        canvas.drawRect(left, top, right, bottom, framePaint);
        for (float[] corner : new float[][]{{left, top}, {right, top}, {left, bottom}, {right, bottom}}) {
            canvas.drawCircle(corner[0], corner[1], 12, framePaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        fit();
        // Converts the touch to photo pixels.
        float x = (event.getX() - shown.left) / scale, y = (event.getY() - shown.top) / scale;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Converts 48 screen pixels to photo pixels, e.g. 96 at scale 0.5.
            float reach = 48 / scale;
            float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.left, frame.bottom}, {frame.right, frame.bottom}};
            dragging = -1;
            for (int i = 0; i < corners.length; i++) {
                // When several corners are within reach, the last one in order wins.
                if (Math.abs(x - corners[i][0]) < reach && Math.abs(y - corners[i][1]) < reach) dragging = i;
            }
            if (dragging == -1 && frame.contains(x, y)) dragging = MOVE;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && dragging != -1) {
            // Smallest allowed side in photo pixels, capped at the photo's shorter side so that it
            // can always fit.
            float minimum = Math.min(Math.min(bitmap.getWidth(), bitmap.getHeight()), 48 / scale);
            if (dragging == MOVE) {
                // Clamps the step so the frame stays inside the photo. For example, with left at
                // 10, a step of -30 moves only -10.
                float dx = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, x - lastX));
                float dy = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, y - lastY));
                frame.offset(dx, dy);
            } else {
                // Even corners hold the left edge and odd corners the right; indices under 2 hold
                // the top.
                if (dragging % 2 == 0) frame.left = Math.max(0, Math.min(x, frame.right - minimum));
                else frame.right = Math.min(bitmap.getWidth(), Math.max(x, frame.left + minimum));
                if (dragging < 2) frame.top = Math.max(0, Math.min(y, frame.bottom - minimum));
                else frame.bottom = Math.min(bitmap.getHeight(), Math.max(y, frame.top + minimum));
            }
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            dragging = -1;
        }
        // Updated on every event, touch-down included, so the first move is measured from the
        // touch-down.
        lastX = x;
        lastY = y;
        return true;
    }
}
