/*
 * Checks the stickers placed on the editor's frame. On the astronaut photo, face detection yields
 * two laser eyes that are positioned and turned to match the face. A face with a hidden eye gets
 * none, and a photo with no face gets one sticker at the centre once a laser is chosen. Image
 * stickers move, resize, turn and delete one at a time. The helpers read sticker centres from
 * FrameLayout margins and sizes, send down and up touch pairs, and draw a sticker into a bitmap to
 * see whether its delete handle shows.
 */
package com.garmevia.lasereyephotomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garmevia.lasereyephotomaker.sticker.StickerImageView;
import com.google.android.gms.vision.face.Face;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Laser eyes on the detected eyes, and image stickers. */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    /**
     * Keeps child order, so index 0 is the sticker added first; children of other types, such as
     * text stickers, are skipped.
     */
    private static List<StickerImageView> stickers(EditorActivity editor) {
        List<StickerImageView> found = new ArrayList<>();
        for (int i = 0; i < editor.flEditor.getChildCount(); i++) {
            View child = editor.flEditor.getChildAt(i);
            if (child instanceof StickerImageView) found.add((StickerImageView) child);
        }
        return found;
    }

    private static float[] centre(View sticker) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sticker.getLayoutParams();
        // The centre comes from layout params, so rotation does not change it: leftMargin 100 and
        // width 60 give x = 130.
        return new float[]{lp.leftMargin + lp.width / 2f, lp.topMargin + lp.height / 2f};
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down at 0 ms and an up at 1 ms make a tap, and idling for zero runs any click posted
        // by it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idleFor(0);
    }

    /** Whether the sticker draws its delete handle, in its top left corner. */
    private static boolean handlesShown(StickerImageView sticker) {
        // Draws the sticker onto a transparent bitmap; with a padding of 40, pixel (20, 40) is
        // non-zero only if something is drawn there.
        Bitmap drawn = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(drawn));
        return drawn.getPixel(sticker.getPaddingLeft() / 2, sticker.getPaddingTop()) != 0;
    }

    @Test
    public void laserEyesSitOnTheDetectedEyesAndFollowTheChosenImage() throws Exception {
        EditorActivity editor = TestSupport.openEditor(TestSupport.astronaut());
        List<StickerImageView> eyes = stickers(editor);
        assertEquals(2, eyes.size());
        // The two eyes are told apart by their flags, not by the order they were added in.
        StickerImageView left = eyes.get(0).isLeftEye ? eyes.get(0) : eyes.get(1);
        StickerImageView right = eyes.get(0).isRightEye ? eyes.get(0) : eyes.get(1);
        assertTrue(left.isLeftEye && right.isRightEye);
        // the astronaut's eyes stand near (247, 101) (her left) and (201, 101) in the 512 px photo
        Face face = EditorActivity.detectedFaces.valueAt(0);
        // The allowed error is a fifth of the face width: a face 100 px wide gives 20 px.
        float scale = editor.flEditor.getWidth() / 512f, reach = face.getWidth() / 5;
        assertEquals(247 * scale, centre(left)[0], reach);
        assertEquals(101 * scale, centre(left)[1], reach);
        assertEquals(201 * scale, centre(right)[0], reach);
        assertEquals(101 * scale, centre(right)[1], reach);
        // The eye is turned by the face's tilt with its sign flipped.
        assertEquals(-face.getEulerZ(), left.getRotation(), 0.01);

        // With no sticker tapped, a laser choice changes both eyes.
        TestSupport.item(editor.rcGarmeVia, 1).findViewById(R.id.ivB).performClick();
        assertTrue(left.imageIndex == 1 && right.imageIndex == 1);

        // Tapping the left eye makes it the active sticker, so the next choice changes it alone.
        tap(left, left.getWidth() / 2f, left.getHeight() / 2f);
        assertSame(left, editor.activeSticker);
        TestSupport.item(editor.rcGarmeVia, 2).findViewById(R.id.ivB).performClick();
        assertEquals(2, left.imageIndex);
        assertEquals(1, right.imageIndex);
        View chosen = TestSupport.item(editor.rcGarmeVia, 2).findViewById(R.id.flA);
        assertEquals(editor.getResources().getColor(R.color.selected), ((ColorDrawable) chosen.getBackground()).getColor());
        // Changing the image adds no sticker.
        assertEquals(2, stickers(editor).size());
    }

    @Test
    public void aFaceWithAnEyeNotFoundGetsNoEyeStickers() throws Exception {
        Bitmap photo = TestSupport.astronaut().copy(Bitmap.Config.ARGB_8888, true);
        Paint skin = new Paint();
        // Takes the skin colour 24 px below the eye and paints a circle of radius 14 over the eye
        // centre.
        skin.setColor(photo.getPixel(247, 125));
        new Canvas(photo).drawCircle(247, 101, 14, skin); // covers her left eye
        EditorActivity editor = TestSupport.openEditor(photo);
        // The face is still found, but with one eye missing no eye stickers are placed.
        assertEquals(1, EditorActivity.detectedFaces.size());
        assertTrue(stickers(editor).isEmpty());
    }

    @Test
    public void withNoFaceTheLaserChoiceAddsOneStickerAtTheCentre() throws Exception {
        EditorActivity editor = TestSupport.openEditor(TestSupport.pattern(300, 300));
        assertTrue(stickers(editor).isEmpty());
        // With no face, choice 0 adds one free sticker centred on the frame to within 1 px.
        TestSupport.item(editor.rcGarmeVia, 0).findViewById(R.id.ivB).performClick();
        StickerImageView free = stickers(editor).get(0);
        assertFalse(free.isLeftEye || free.isRightEye);
        assertEquals(editor.flEditor.getWidth() / 2f, centre(free)[0], 1);
        assertEquals(editor.flEditor.getHeight() / 2f, centre(free)[1], 1);
    }

    @Test
    public void imageStickersAreMovedResizedTurnedAndDeletedEachOnItsOwn() throws Exception {
        EditorActivity editor = TestSupport.openEditor(TestSupport.pattern(300, 300));
        editor.ivSticker.performClick();
        TestSupport.item(editor.rcSticker, 0).findViewById(R.id.ivB).performClick();
        TestSupport.idleFor(600);
        TestSupport.item(editor.rcSticker, 1).findViewById(R.id.ivB).performClick();
        TestSupport.idleFor(100);
        List<StickerImageView> added = stickers(editor);
        assertEquals(2, added.size());
        StickerImageView first = added.get(0), second = added.get(1);
        // Only the sticker added last shows its handles.
        assertFalse(handlesShown(first));
        assertTrue(handlesShown(second));

        float[] before = centre(first);
        // A drag from (100, 100) to (40, 160) moves the first sticker by (-60, +60) and makes it
        // active, while the second stays where it was.
        TestSupport.drag(first, 100, 100, 40, 160);
        assertSame(first, editor.activeSticker);
        assertEquals(before[0] - 60, centre(first)[0], 1);
        assertEquals(before[1] + 60, centre(first)[1], 1);
        assertEquals(before[0], centre(second)[0], 1);

        int size = first.getWidth();
        // Dragging from 5 px inside the bottom-right corner 105 px further right grows and turns
        // the first sticker only.
        TestSupport.drag(first, size - 5, size - 5, size + 100, size - 5);
        TestSupport.idleFor(100);
        assertTrue(first.getWidth() > size);
        assertNotEquals(0, first.getRotation(), 1);
        assertEquals(0, second.getRotation(), 0.01);

        // A tap at (5, 5) hits the top-left delete handle and removes only the first sticker.
        tap(first, 5, 5);
        assertEquals(1, stickers(editor).size());
        assertSame(second, stickers(editor).get(0));

        tap(second, second.getWidth() / 2f, second.getHeight() / 2f);
        assertTrue(handlesShown(second));
        // Tapping the bare frame hides the selected sticker's handles.
        tap(editor.flEditor, 2, 2);
        assertFalse(handlesShown(second));
    }
}
