/*
 * A text sticker that can be dragged, rotated and resized: a RelativeLayout inflated from a
 * layout, holding an auto-resizing text view plus close, edit, rotate and zoom handles. A drag on
 * the text moves the sticker by rewriting its FrameLayout margins. The rotate handle turns the
 * whole view about its centre. The zoom handle changes width and height and shifts the margins so
 * the centre stays put. The three gesture listeners share the touchOffset and centre fields and
 * reset them on ACTION_DOWN, and they cast the parent to FrameLayout. StickerListener hears about
 * presses, edits and deletes, and the style fields hold values for callers to read back.
 */
package com.garmevia.lasereyephotomaker.sticker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmevia.lasereyephotomaker.R;
import com.garmevia.lasereyephotomaker.utils.GarmeViaUtils;

@SuppressLint({"WrongConstant"})
public class TextSticker extends RelativeLayout {

    // Called without a null check on touch-down, edit and close, so it must be non-null.
    public StickerListener listener;
    // Always this sticker itself.
    public RelativeLayout rootView;
    public TextAutoResized textView;
    public ImageView editButton;
    public ImageView closeButton;
    public ImageView rotateButton;
    public ImageView zoomButton;
    public ImageView bgImage;
    public ImageView outRing;
    // Optional; receives every event on the text while the text view is unfocused.
    StickerTouchListener touchListener;
    // Re-read from getParent() on each move or rotate event.
    FrameLayout parentLayout;
    // Starts equal to strokeColor, applied in the constructor.
    int shadowColor;
    // Sticker centre in parent coordinates, captured on rotate ACTION_DOWN.
    int centerX, centerY;
    // Shared by all three gestures with different meanings: finger minus margin when moving,
    // vector from the centre (y up) when rotating, start touch point when zooming.
    int touchOffsetX, touchOffsetY;
    // Size, margins and rotation captured at gesture start, so each move applies its whole delta
    // to a fixed base instead of accumulating.
    int startWidth;
    int startHeight;
    float startLeftMargin;
    float startTopMargin;
    float startRotation;

    int colorText = Color.WHITE;
    int strokeColor = 0xff3e2723;
    int fontPos = 0;
    int opacity = 100;
    // -1 means no gradient; setGradientPos(-1) clears the bitmap.
    int gradientPos = -1;
    // Padding values are only recorded for their getters; nothing here applies them to a view.
    int paddingLeft = 0;
    int paddingTop = 0;
    int paddingRight = 0;
    int paddingBottom = 0;
    int shadowBlur = 1;
    int strokeWidth = 20;

    public TextSticker(final Context context, StickerListener stickerListener) {

        super(context);
        GarmeViaUtils.dpToPx(60);
        listener = stickerListener;
        // Initial 300x300 px params, set on the sticker after inflation.
        RelativeLayout.LayoutParams stickerLayoutParams = new RelativeLayout.LayoutParams(300,300);
        rootView = this;
        touchOffsetX = 0;
        touchOffsetY = 0;
        centerX = 0;
        centerY = 0;
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_text_sticker, this, true);
        rootView.setLayoutParams(stickerLayoutParams);
        // The layout was inflated with this as root and attached, so its children are found
        // directly.
        textView = findViewById(R.id.textviewart);
        textView.setTextColor(colorText);
        textView.setEnableSizeCache(true);
        textView.setTextSize(400.0f);
        closeButton = findViewById(R.id.close);
        editButton = findViewById(R.id.edit);
        rotateButton = findViewById(R.id.rotate);
        zoomButton = findViewById(R.id.zoom);
        outRing = findViewById(R.id.outring);
        bgImage = findViewById(R.id.ivBg);
        // Moving is driven by touches on the text itself, resizing and rotation by their handles.
        textView.setOnTouchListener(createMoveListener());
        zoomButton.setOnTouchListener(createZoomListener());
        rotateButton.setOnTouchListener(createRotateListener());
        // Close and edit share one listener that tells them apart by view identity.
        closeButton.setOnClickListener(createButtonClickListener());
        editButton.setOnClickListener(createButtonClickListener());
        // Handles stay hidden until the first press on the text.
        hideControls();
        // Must run after textView is found, since it applies the shadow to it.
        setShadowColor(strokeColor);
    }

    private OnClickListener createButtonClickListener() {
        return new OnClickListener() {
            public void onClick(View view) {
                // Close hides the sticker before notifying the listener; removal from the parent
                // is left to the listener.
                if (view == closeButton) {
                    setVisibility(View.GONE);
                    listener.onDelete(TextSticker.this);
                } else if (view == editButton) {
                    listener.onEdit(TextSticker.this);
                }
            }
        };
    }

    private OnTouchListener createMoveListener() {
        return new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();

                // Masks off the pointer index, leaving the action itself.
                int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
                // While the text view has focus, touches do not move the sticker or show controls.
                if (!textView.isFocused()) {
                    if (touchListener != null) {
                        touchListener.onTouch(motionEvent);
                    }
                    if (action == MotionEvent.ACTION_DOWN) {
                        listener.onTouchDown(TextSticker.this);
                        rootView.performClick();
                        showControls();
                        // Keeps the finger's offset from the top-left margin so the sticker does
                        // not jump on the first move: raw x 500 with leftMargin 200 gives 300, and
                        // a move to 520 sets leftMargin 220.
                        touchOffsetX = (int) (motionEvent.getRawX() - layoutParams.leftMargin);
                        touchOffsetY = (int) (motionEvent.getRawY() - layoutParams.topMargin);
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        int rawX = (int) motionEvent.getRawX();
                        int rawY = (int) motionEvent.getRawY();
                        parentLayout = (FrameLayout) getParent();
                        try {
                            // Accepts a new margin only while at least a third of the sticker
                            // stays inside the parent: width 300 allows left margins above -200
                            // and below parentWidth - 100. Otherwise that axis keeps its old
                            // value.
                            if (rawX - touchOffsetX > (-(rootView.getWidth() * 2 / 3)) && rawX - touchOffsetX < parentLayout.getWidth() - (rootView.getWidth() / 3)) {
                                layoutParams.leftMargin = rawX - touchOffsetX;
                            }
                            if (rawY - touchOffsetY > (-(rootView.getHeight() * 2 / 3)) && rawY - touchOffsetY < parentLayout.getHeight() - (rootView.getHeight() / 3)) {
                                layoutParams.topMargin = rawY - touchOffsetY;
                            }
                            // Large negative right and bottom margins keep the FrameLayout from
                            // shrinking the sticker near the parent's right or bottom edge.
                            layoutParams.rightMargin = -1000;
                            layoutParams.bottomMargin = -1000;
                            rootView.setLayoutParams(layoutParams);
                        } catch (Exception e) {
                        }
                    }
                    rootView.invalidate();
                }
                // Returning false lets the text view process the event as well.
                return false;
            }
        };
    }

    private OnTouchListener createRotateListener() {
        return new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
                int x;
                int y;
                // Converts the touch to parent coordinates, the space the margins and centre are
                // in.
                parentLayout = (FrameLayout) getParent();
                int[] parentLocation = new int[2];
                parentLayout.getLocationOnScreen(parentLocation);
                x = ((int) motionEvent.getRawX()) - parentLocation[0];
                y = ((int) motionEvent.getRawY()) - parentLocation[1];
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        textView.clearFocus();
                        startRotation = rootView.getRotation();
                        centerX = layoutParams.leftMargin + (getWidth() / 2);
                        centerY = layoutParams.topMargin + (getHeight() / 2);
                        touchOffsetX = x - centerX;
                        // Y is taken as centre minus touch so atan2 sees a y-up vector.
                        touchOffsetY = centerY - y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // angle between the start vector and the current vector around the sticker's center
                        int angle = (int) (Math.toDegrees(Math.atan2(touchOffsetY, touchOffsetX)) - Math.toDegrees(Math.atan2(centerY - y, x - centerX)));
                        // Example: the start vector points right (0°) and the finger moves
                        // straight below the centre (-90°), giving 90; a positive rotation turns
                        // the sticker clockwise with the finger. Negative results wrap by adding
                        // 360.
                        if (angle < 0) {
                            angle += 360;
                        }
                        // A hardware layer keeps redrawing cheap while the view rotates.
                        rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        // Applied to the start rotation, not the previous one; 300 + 90 gives 30.
                        rootView.setRotation((startRotation + angle) % 360);
                        break;
                }
                rootView.invalidate();
                textView.invalidate();
                textView.refreshTextSize();
                // Consuming ACTION_DOWN is what delivers the following move events to this handle.
                return true;
            }
        };
    }



    private OnTouchListener createZoomListener() {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        textView.clearFocus();
                        // The drag is always measured from this start point, not from the previous
                        // event.
                        touchOffsetX = x;
                        touchOffsetY = y;
                        startWidth = rootView.getWidth();
                        startHeight = rootView.getHeight();
                        rootView.getLocationOnScreen(new int[2]);
                        startLeftMargin = layoutParams.leftMargin;
                        startTopMargin = layoutParams.topMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        rootView.performLongClick();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Direction of the drag in screen coordinates, wrapped to 0–360.
                        float angle = (float) Math.toDegrees(Math.atan2(y - touchOffsetY, x - touchOffsetX));
                        if (angle < 0.0f) {
                            angle += 360.0f;
                        }
                        // project the drag onto the sticker's rotated axes
                        double distance = Math.sqrt(((x - touchOffsetX) * (x - touchOffsetX)) + ((y - touchOffsetY) * (y - touchOffsetY)));
                        // Subtracting the sticker's rotation expresses the drag along its own
                        // axes. At rotation 90, a straight-down drag of 50 (angle 90) gives x 50,
                        // y 0, so it widens the sticker.
                        x = (int) (distance * Math.cos(Math.toRadians(angle - rootView.getRotation())));
                        y = (int) (distance * Math.sin(Math.toRadians(angle - rootView.getRotation())));
                        // Doubled because the margin moves back by half, so the sticker grows on
                        // both sides and keeps its centre: a 40 px rightward drag at rotation 0
                        // adds 80 to the width and takes 40 off leftMargin.
                        x *= 2;
                        y *= 2;
                        // Width must stay in 320–1199 and height in 220–1799; a change outside the
                        // range is dropped for that axis, not clamped.
                        if (startWidth + x >= 320 && startWidth + x < 1200) {
                            layoutParams.width = startWidth + x;
                            layoutParams.leftMargin = (int) (startLeftMargin - x / 2);
                        }
                        if (startHeight + y >= 220 && startHeight + y < 1800) {
                            layoutParams.height = startHeight + y;
                            layoutParams.topMargin = (int) (startTopMargin - y / 2);
                        }
                        rootView.setLayoutParams(layoutParams);
                        rootView.invalidate();
                        break;
                    // Pointer down and up arrive here because the action is masked, and a second
                    // finger also fires a long-click.
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                        rootView.performLongClick();
                        break;
                }
                rootView.invalidate();
                textView.refreshTextSize();
                textView.invalidate();
                invalidate();
                return true;
            }
        };
    }


    // Hides every handle and the outline ring; the text stays visible.
    public void hideControls() {
        closeButton.setVisibility(GONE);
        rotateButton.setVisibility(GONE);
        zoomButton.setVisibility(GONE);
        outRing.setVisibility(GONE);
        editButton.setVisibility(GONE);
    }

    public void showControls() {
        closeButton.setVisibility(VISIBLE);
        rotateButton.setVisibility(VISIBLE);
        zoomButton.setVisibility(VISIBLE);
        outRing.setVisibility(VISIBLE);
        // The edit handle shows only when getTagName() is 0, which this class always returns.
        editButton.setVisibility(getTagName() == 0 ? VISIBLE : GONE);
    }

    public int getColorText() {
        return colorText;
    }

    public int getFontPos() {
        return fontPos;
    }

    public int getGradientPos() {
        return gradientPos;
    }

    public int getOpacity() {
        return opacity;
    }

    public int getShadowBlur() {
        return shadowBlur;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getTagName() {
        // setTagName writes the text view's tag and does not change this value.
        return 0;
    }

    public String getText() {
        return textView.getText().toString();
    }

    public int getbB() {
        return paddingBottom;
    }

    public int getbL() {
        return paddingLeft;
    }

    public int getbR() {
        return paddingRight;
    }

    public int getbT() {
        return paddingTop;
    }

    // The bitmap goes to the background image view, while the nine-patch overload sets the text
    // view's own background.
    public void setBg(Bitmap bitmap) {
        bgImage.setImageBitmap(bitmap);
    }

    public void setBg(NinePatchDrawable ninePatchDrawable) {
        textView.setBackground(ninePatchDrawable);
    }

    public void setBgPos(int position) {
    }

    public void setColorText(int color) {
        colorText = color;
        textView.setTextColor(color);
    }

    // Takes a file path, and does not update fontPos.
    public void setFont(String fontPath) {
        textView.setTypeface(Typeface.createFromFile(fontPath));
    }

    public void setFontPos(int position) {
        fontPos = position;
    }

    public void setGradient(Bitmap bitmap) {
        // Writes straight into the text view's field; invalidate makes it redraw with the bitmap.
        textView.gradientBitmap = bitmap;
        textView.invalidate();
    }

    public void setGradientPos(int position) {
        // Only -1 clears the bitmap; other positions are just recorded, and the bitmap itself
        // comes through setGradient.
        if (position == -1) {
            textView.gradientBitmap = null;
            textView.invalidate();
        }
        gradientPos = position;
    }

    public void setOnTouchEvent(StickerTouchListener stickerTouchListener) {
        touchListener = stickerTouchListener;
    }

    public void setOpacity(int percent) {
        opacity = percent;
        // The percentage goes to GarmeViaUtils.interpolate together with the 0.05–1.0 range, and
        // the result becomes the text view's alpha.
        textView.setAlpha(GarmeViaUtils.interpolate(100, percent, 0.05f, 1.0f));
    }

    public void setShadowBlur(int blur) {
        shadowBlur = blur;
        // Both shadow setters reapply the whole shadow from the stored blur and colour with a
        // fixed 1,1 offset, so changing one keeps the other.
        textView.applyShadow(GarmeViaUtils.interpolate(100, blur, 1.0f, 20.0f), 1.0f, 1.0f, shadowColor);
        textView.invalidate();
    }

    public void setShadowColor(int color) {
        shadowColor = color;
        textView.applyShadow(GarmeViaUtils.interpolate(100, shadowBlur, 1.0f, 20.0f), 1.0f, 1.0f, shadowColor);
        textView.invalidate();
    }

    public void setStrokeColor(int color) {
        // Only records the value for getStrokeColor; nothing here draws a stroke.
        strokeColor = color;
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    public void setTagName(int tag) {
        // Stored on the text view as a String.
        textView.setTag(tag + "");
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setbB(int padding) {
        paddingBottom = padding;
    }

    public void setbL(int padding) {
        paddingLeft = padding;
    }

    public void setbR(int padding) {
        paddingRight = padding;
    }

    public void setbT(int padding) {
        paddingTop = padding;
    }

    // onTouchDown fires on each press on the unfocused text, and onEdit and onDelete come from the
    // handles.
    public interface StickerListener {
        void onTouchDown(TextSticker textSticker);

        void onEdit(TextSticker textSticker);

        void onDelete(TextSticker textSticker);
    }


}
