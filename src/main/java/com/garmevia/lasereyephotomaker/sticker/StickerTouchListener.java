/*
 * Callback that receives the raw touch events a text sticker forwards.
 */
package com.garmevia.lasereyephotomaker.sticker;

import android.view.MotionEvent;

public interface StickerTouchListener {
    boolean onTouch(MotionEvent event);
}
