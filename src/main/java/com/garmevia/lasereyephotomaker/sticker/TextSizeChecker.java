/*
 * Measures a TextAutoResized's text at a candidate size and reports whether it fits a rectangle:
 * -1 if it fits, 1 if not. The size is written into the view's own paint, so that paint is left at
 * the last size tested. Text limited to one line is measured directly. Other text is laid out with
 * a StaticLayout wrapped at the view's availableWidth, and text that needs more lines than the
 * limit counts as too large.
 */
package com.garmevia.lasereyephotomaker.sticker;

import android.annotation.TargetApi;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.method.TransformationMethod;

public final class TextSizeChecker implements SizeChecker {
    final TextAutoResized textView;

    final RectF textBounds;

    public TextSizeChecker(TextAutoResized textView) {
        this.textBounds = new RectF();
        this.textView = textView;
    }

    @TargetApi(16)
    @Override
    public final int checkSize(int size, RectF bounds) {
        // Every measurement below reads this paint, so the size must be set first.
        textView.textPaint.setTextSize(size);
        TransformationMethod transformationMethod = textView.getTransformationMethod();
        // Measures the text as displayed after any transformation method, falling back to the raw
        // text.
        CharSequence text = (transformationMethod != null ? transformationMethod.getTransformation(textView.getText(), textView) : textView.getText()).toString();
        if (textView.getMaxLines() == 1) {
            textBounds.bottom = textView.textPaint.getFontSpacing();
            textBounds.right = textView.textPaint.measureText(String.valueOf(text));
        } else {
            // Wrapping at availableWidth means only the height and the widest line can overflow
            // the bounds; includePad true adds font padding to the height.
            StaticLayout staticLayout = new StaticLayout(text, textView.textPaint, textView.availableWidth, Layout.Alignment.ALIGN_NORMAL, textView.spacingMult, textView.spacingAdd, true);
            // -1 means there is no line limit; with a limit, too many wrapped lines returns 1
            // without checking bounds.
            if (textView.getMaxLines() == -1 || staticLayout.getLineCount() <= textView.getMaxLines()) {
                textBounds.bottom = staticLayout.getHeight();
                int lineCount = staticLayout.getLineCount();
                // The widest line sets the right edge, truncated to an int.
                int maxLineWidth = -1;
                for (int line = 0; line < lineCount; line++) {
                    if (maxLineWidth < staticLayout.getLineWidth(line)) {
                        maxLineWidth = (int) staticLayout.getLineWidth(line);
                    }
                }
                textBounds.right = maxLineWidth;
            } else {
                return 1;
            }
        }
        // Left and top are never moved from 0, so contains() compares sizes only, provided bounds
        // also starts at the origin.
        textBounds.offsetTo(0.0f, 0.0f);
        // -1 when the text fits inside the given bounds, 1 when it is too large
        return bounds.contains(textBounds) ? -1 : 1;
    }
}
