/*
 * Keeps the text at the largest whole pixel size, up to maxTextSize, that TextSizeChecker reports
 * as fitting the box inside the paddings. Each change of text, size, typeface, spacing or box runs
 * refreshTextSize. That method binary-searches the size and can reuse results cached under a key
 * of text, box, typeface and limit. onDraw paints the text through gradientBitmap when one is set.
 */
package com.garmevia.lasereyephotomaker.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A text view whose text takes the largest size that fits its own box, never above the size set.
 * While gradientBitmap is set the text is painted with it, stretched across the view.
 */
public class TextAutoResized extends AppCompatTextView {
    /**
     * Null while the TextView constructor runs, because this class's assignments come after super.
     * refreshTextSize and setTextSize skip fitting in that case.
     */
    public TextPaint textPaint;
    public int availableWidth;
    public float spacingMult = 1.0f;
    public float spacingAdd = 0.0f;
    public Bitmap gradientBitmap;
    /**
     * A checkSize result below 0 is taken to mean the text fits at that size.
     */
    private final SizeChecker sizeChecker = new TextSizeChecker(this);
    private final Map<String, Integer> sizeCache = new HashMap<>();
    private boolean sizeCacheEnabled;
    /**
     * In pixels. This is the top of the search, not the size shown.
     */
    private float maxTextSize;
    /**
     * Set while the fitted size is applied, so a refresh reached from that call returns at once.
     */
    private boolean fitting;

    public TextAutoResized(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new TextPaint(getPaint());
        maxTextSize = getTextSize();
    }

    public void setEnableSizeCache(boolean enabled) {
        sizeCacheEnabled = enabled;
        sizeCache.clear();
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Records the request as the new limit; the size shown may end up smaller.
        maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        if (textPaint == null) {
            super.setTextSize(unit, size);
            return;
        }
        sizeCache.clear();
        refreshTextSize();
    }

    @Override
    public void setTypeface(Typeface typeface) {
        super.setTypeface(typeface);
        refreshTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        spacingMult = mult;
        spacingAdd = add;
        refreshTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        refreshTextSize();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        refreshTextSize();
    }

    /** Fits the text to the box again: the largest size that TextSizeChecker finds fitting. */
    public void refreshTextSize() {
        if (textPaint == null || fitting) return;
        availableWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before layout the box is empty, so nothing is fitted.
        if (availableWidth <= 0 || availableHeight <= 0) return;
        String key = getText() + "|" + availableWidth + "x" + availableHeight + "|" + getTypeface() + "|" + maxTextSize;
        Integer size = sizeCacheEnabled ? sizeCache.get(key) : null;
        if (size == null) {
            textPaint.set(getPaint());
            RectF box = new RectF(0, 0, availableWidth, availableHeight);
            // For example, with limit 40: 20 fits, so low becomes 21; 30 fails, so high becomes
            // 29; and so on. size keeps the last fitting value and stays 1 if none fits.
            int low = 1, high = (int) maxTextSize;
            size = 1;
            while (low <= high) {
                // The unsigned shift halves the sum without going negative.
                int middle = (low + high) >>> 1;
                if (sizeChecker.checkSize(middle, box) < 0) {
                    size = middle;
                    low = middle + 1;
                } else {
                    high = middle - 1;
                }
            }
            if (sizeCacheEnabled) sizeCache.put(key, size);
        }
        fitting = true;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        fitting = false;
    }

    public void applyShadow(float radius, float dx, float dy, int color) {
        setShadowLayer(radius, dx, dy, color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gradientBitmap != null && getWidth() > 0 && getHeight() > 0) {
            BitmapShader shader = new BitmapShader(gradientBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // Stretches the gradient over the view, e.g. a 100x20 gradient on a 400x80 view scales
            // by 4 both ways. CLAMP repeats the edge pixels beyond the bitmap.
            matrix.setScale((float) getWidth() / gradientBitmap.getWidth(), (float) getHeight() / gradientBitmap.getHeight());
            shader.setLocalMatrix(matrix);
            getPaint().setShader(shader);
        } else {
            // Clears any earlier shader, so removing gradientBitmap returns the text to plain
            // colour.
            getPaint().setShader(null);
        }
        super.onDraw(canvas);
    }
}
