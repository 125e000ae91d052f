/*
 * Covers text stickers in the editor: the add dialog, editing, dragging the zoom, rotate and text
 * views, deleting, and style tools that act only on the active text. typeText waits past the tap
 * guard, opens the dialog from the given button, types the text and presses OK. tool waits the
 * same time before pressing a bar button, and touch presses a colour picker at a fraction of its
 * width. Each test opens the editor on a 400 by 300 pattern, and activeText names whichever text
 * sticker the tools act on.
 */
package com.garmevia.lasereyephotomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmevia.lasereyephotomaker.sticker.TextSticker;
import com.garmevia.lasereyephotomaker.utils.SbColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Text stickers: adding, editing, moving, turning, resizing and styling each on its own. */
@RunWith(RobolectricTestRunner.class)
public class TextStickerTest {
    private EditorActivity editor;

    private Dialog typeText(View button, String text) {
        TestSupport.idleFor(600);
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et1)).setText(text);
        dialog.findViewById(R.id.ivOk).performClick();
        // Returns the dialog so a caller can check whether it stayed open or which title it shows.
        return dialog;
    }

    private void tool(View button) {
        TestSupport.idleFor(600);
        button.performClick();
    }

    private static void touch(SbColorPicker picker, float fraction) {
        // Sends only a down event, at x = width × fraction and y = 10; with fraction 0.2 on a 500
        // px picker that is x = 100.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.getWidth() * fraction, 10, 0));
    }

    @Test
    public void textIsAddedEditedMovedTurnedAndFittedToItsBox() throws Exception {
        editor = TestSupport.openEditor(TestSupport.pattern(400, 300));
        Dialog empty = typeText(editor.ivAddText, "");
        // Empty text keeps the dialog open and shows an error on the field.
        assertTrue(empty.isShowing());
        assertEquals("Please enter text", ((EditText) empty.findViewById(R.id.et1)).getError().toString());
        empty.dismiss();

        typeText(editor.ivAddText, "Hi");
        // The new sticker becomes the active text.
        TextSticker sticker = editor.activeText;
        TestSupport.idleFor(100);
        assertEquals(View.VISIBLE, editor.llBottomTxtSticker.getVisibility());
        float shortSize = sticker.textView.getTextSize();

        // The edit button opens the same dialog titled Update Text, and the longer line is shrunk
        // to fit the box.
        Dialog update = typeText(sticker.editButton, "A much longer line of text that has to shrink");
        assertEquals("Update Text", ((TextView) update.findViewById(R.id.tvTitle)).getText().toString());
        TestSupport.idleFor(100);
        float longSize = sticker.textView.getTextSize();
        assertTrue(longSize < shortSize);
        TestSupport.screenshot(editor, "editor-text");

        // Dragging the zoom handle by (200, 200) enlarges the text.
        TestSupport.drag(sticker.zoomButton, 0, 0, 200, 200);
        TestSupport.idleFor(100);
        assertTrue(sticker.textView.getTextSize() > longSize);

        TestSupport.drag(sticker.rotateButton, 0, 0, 60, -90);
        assertNotEquals(0, sticker.getRotation(), 1);
        // on a sticker turned by 45 degrees, a drag of 100 straight down is 70 along each of its sides
        sticker.setRotation(45);
        int width = sticker.getWidth(), height = sticker.getHeight();
        TestSupport.drag(sticker.zoomButton, 0, 0, 0, 100);
        // A 100 px drag at 45 degrees is cos 45 × 100, about 70, along each side, and each
        // dimension is expected to grow by 140, twice that.
        assertEquals(width + 140, sticker.getLayoutParams().width);
        assertEquals(height + 140, sticker.getLayoutParams().height);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sticker.getLayoutParams();
        int left = lp.leftMargin;
        TestSupport.drag(sticker.textView, 200, 100, 150, 100);
        // Dragging the text view 50 px left moves its left margin by the same 50 px.
        assertEquals(left - 50, lp.leftMargin);

        sticker.closeButton.performClick();
        assertEquals(-1, editor.flEditor.indexOfChild(sticker));
        // Closing removes the sticker from the frame and brings back the main bottom bar.
        assertEquals(View.VISIBLE, editor.llBottom.getVisibility());
    }

    @Test
    public void fontColourGradientShadowAndOpacityStyleOnlyTheSelectedText() throws Exception {
        editor = TestSupport.openEditor(TestSupport.pattern(400, 300));
        typeText(editor.ivAddText, "One");
        TextSticker first = editor.activeText;
        typeText(editor.ivAddText, "Two");
        TextSticker second = editor.activeText;
        TestSupport.idleFor(100);

        tool(editor.ivStyle);
        TestSupport.item(editor.rcStyle, 1).findViewById(R.id.tvFont).performClick();
        // Font 1 is applied to the second text only; the first keeps its typeface.
        assertEquals(1, second.getFontPos());
        assertNotEquals(first.textView.getTypeface(), second.textView.getTypeface());

        tool(editor.ivTxtGradient);
        TestSupport.item(editor.rcTxtGradient, 0).findViewById(R.id.ivB).performClick();
        assertNotNull(second.textView.gradientBitmap);

        tool(editor.ivTxtColor);
        touch(editor.sbTxtColor, 0.2f);
        // Picking a colour clears the gradient and resets its position to -1.
        assertNull(second.textView.gradientBitmap);
        assertEquals(-1, second.getGradientPos());
        assertNotEquals(Color.WHITE, second.textView.getCurrentTextColor());
        assertEquals(Color.WHITE, first.textView.getCurrentTextColor());

        tool(editor.ivTxtShadow);
        touch(editor.sbTxtShadowColor, 0.7f);
        editor.sbTxtShadow.setProgress(80);
        assertEquals(second.getShadowColor(), second.textView.getShadowColor());
        assertNotEquals(first.getShadowColor(), second.getShadowColor());
        // Shadow progress 80 is expected to give a radius of 16.2, in the colour the sticker
        // records.
        assertEquals(16.2f, second.textView.getShadowRadius(), 0.01);

        tool(editor.ivTxtOpacity);
        editor.sbTxtOpacity.setProgress(50);
        // Opacity progress 50 is expected to give an alpha of 0.525 on the second text, while the
        // first stays fully opaque.
        assertEquals(0.525f, second.textView.getAlpha(), 0.001);
        assertEquals(1f, first.textView.getAlpha(), 0.001);
        assertFalse(editor.activeText == first);

        // selecting the first text shows its own values without restyling it
        first.textView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A down event alone on the first text makes it active.
        assertTrue(editor.activeText == first);
        assertEquals(Color.WHITE, first.textView.getCurrentTextColor());
        assertEquals(first.getShadowColor(), first.textView.getShadowColor());
    }

    @Test
    public void gradientAndFontChangeNoTextOnceAnImageStickerIsTapped() throws Exception {
        editor = TestSupport.openEditor(TestSupport.pattern(400, 300));
        tool(editor.ivSticker);
        TestSupport.item(editor.rcSticker, 0).findViewById(R.id.ivB).performClick();
        View image = editor.activeSticker;
        typeText(editor.ivAddText, "Hi");
        TextSticker text = editor.activeText;
        TestSupport.idleFor(100);

        tool(editor.ivTxtGradient);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 50, 50, 0));
        // Tapping an image sticker clears the active text.
        assertNull(editor.activeText);
        TestSupport.item(editor.rcTxtGradient, 0).findViewById(R.id.ivB).performClick();
        tool(editor.ivStyle);
        TestSupport.item(editor.rcStyle, 1).findViewById(R.id.tvFont).performClick();
        assertEquals(-1, text.getGradientPos());
        // With no active text, the gradient and font choices leave the text at gradient -1 and
        // font 0.
        assertEquals(0, text.getFontPos());
    }
}
