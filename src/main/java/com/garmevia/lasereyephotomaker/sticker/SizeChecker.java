/*
 * Callback that compares a candidate integer size against a rectangle.
 */
package com.garmevia.lasereyephotomaker.sticker;

import android.graphics.RectF;

public interface SizeChecker {
    int checkSize(int size, RectF bounds);
}
