/*
 * Moves, resizes and turns an image sticker by changing its FrameLayout margins, size and rotation
 * from raw screen touches. Each touch-down records the start margins, size and rotation, plus the
 * touch's distance and angle from the sticker's centre. Later moves are measured against those
 * values. Deletion and selection are left to the SelectionListener.
 */
package com.garmevia.lasereyephotomaker.sticker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.garmevia.lasereyephotomaker.R;
import com.garmevia.lasereyephotomaker.utils.GarmeViaUtils;

/**
 * Image sticker on the editor's canvas. A touch selects it and drags it through its margins; while
 * selected it shows a border, a delete handle (top left) and a handle that resizes and turns it
 * (bottom right), as TextSticker's zoom and rotate handles do.
 */
public class StickerImageView extends AppCompatImageView {
    /**
     * onSelect fires on a touch-down outside both handles, and onRemove fires from the delete
     * handle. The view does not remove itself.
     */
    public interface SelectionListener {
        void onSelect(StickerImageView stickerView);

        void onRemove(StickerImageView stickerView);
    }

    public boolean isLeftEye, isRightEye;
    public int imageIndex;
    private final SelectionListener listener;
    private final Drawable deleteHandle, turnHandle;
    private final Paint borderPaint = new Paint();
    private final int handleSize = GarmeViaUtils.dpToPx(24);
    private boolean controlsShown, resizing;
    private float downX, downY, centerX, centerY, startDistance, startAngle, startRotation;
    private int startLeft, startTop, startSize;
    /**
     * Refreshed on each touch-down. Moves subtract it from raw screen coordinates, so the
     * sticker's own shift or turn during a gesture does not skew the touch.
     */
    private final int[] parentOnScreen = new int[2];

    public StickerImageView(Context context, SelectionListener listener) {
        super(context);
        this.listener = listener;
        deleteHandle = ContextCompat.getDrawable(context, R.drawable.handle_delete);
        turnHandle = ContextCompat.getDrawable(context, R.drawable.handle_zoom);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(Color.WHITE);
        // Half-handle padding keeps the image inside the border, leaving room for the corner
        // handles.
        setPadding(handleSize / 2, handleSize / 2, handleSize / 2, handleSize / 2);
    }

    public void select() {
        controlsShown = true;
        invalidate();
    }

    public void deselect() {
        controlsShown = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!controlsShown) return;
        int half = handleSize / 2;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
        deleteHandle.setBounds(0, 0, handleSize, handleSize);
        deleteHandle.draw(canvas);
        turnHandle.setBounds(getWidth() - handleSize, getHeight() - handleSize, getWidth(), getHeight());
        turnHandle.draw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The parent must be a FrameLayout, as both this cast and the one below require.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ((FrameLayout) getParent()).getLocationOnScreen(parentOnScreen);
        }
        // The touch, in the parent's coordinates.
        float x = event.getRawX() - parentOnScreen[0], y = event.getRawY() - parentOnScreen[1];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Uses local coordinates. The top-left handle square deletes only while selected,
                // so the first tap on a sticker selects it instead.
                if (controlsShown && event.getX() < handleSize && event.getY() < handleSize) {
                    listener.onRemove(this);
                    return true;
                }
                resizing = controlsShown && event.getX() > getWidth() - handleSize && event.getY() > getHeight() - handleSize;
                // A resize starts from a sticker that is already selected, so it is not selected
                // again.
                if (!resizing) listener.onSelect(this);
                downX = x;
                downY = y;
                startLeft = layoutParams.leftMargin;
                startTop = layoutParams.topMargin;
                // Width stands for the size, since resizing sets width and height alike.
                startSize = getWidth();
                startRotation = getRotation();
                // The centre stays where it is while the handle resizes and turns the sticker.
                centerX = startLeft + startSize / 2f;
                centerY = startTop + getHeight() / 2f;
                startDistance = (float) Math.hypot(x - centerX, y - centerY);
                startAngle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (resizing) {
                    float dx = x - centerX, dy = y - centerY;
                    // Scales by the ratio of distances from the centre. For example, with a 300 px
                    // start, 150 px away at down and 200 px now: 300 * 200 / 150 = 400. The size
                    // never drops below three handles, and max(1, ..) covers a down exactly at the
                    // centre.
                    int size = Math.max(handleSize * 3, Math.round(startSize * (float) Math.hypot(dx, dy) / Math.max(1, startDistance)));
                    layoutParams.width = size;
                    layoutParams.height = size;
                    // Margins are recomputed from the fixed centre, so the sticker grows about it.
                    layoutParams.leftMargin = Math.round(centerX - size / 2f);
                    layoutParams.topMargin = Math.round(centerY - size / 2f);
                    // Adds the angle swept around the centre, e.g. moving from 45° to 90° turns it
                    // a further 45°.
                    setRotation(startRotation + (float) Math.toDegrees(Math.atan2(dy, dx)) - startAngle);
                } else {
                    // A plain drag shifts the start margins by the finger's travel since
                    // touch-down.
                    layoutParams.leftMargin = startLeft + Math.round(x - downX);
                    layoutParams.topMargin = startTop + Math.round(y - downY);
                }
                setLayoutParams(layoutParams);
                return true;
            default:
                return true;
        }
    }
}
