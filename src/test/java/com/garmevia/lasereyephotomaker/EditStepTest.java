/*
 * Opens the editor on a 400 × 300 pattern and runs EditActivity from the intent that the editor's
 * Edit button starts. It then passes that activity's result code back. Finally it compares
 * EditorActivity.currentBitmap with the same rotate, flip and crop done directly through Matrix
 * and Bitmap calls.
 */
package com.garmevia.lasereyephotomaker;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.garmevia.lasereyephotomaker.utils.CropFrameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The editor's Edit step: rotate, flip and crop, or Back with the photo unchanged. */
@RunWith(RobolectricTestRunner.class)
public class EditStepTest {
    private static Bitmap transformed(Bitmap bitmap, Matrix matrix) {
        // Passing false for filtering leaves pixels unsmoothed, so a 90° turn and a mirror give
        // exact copies that sameAs can compare.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /** Opens the Edit step, presses its buttons in order and hands the result to the editor. */
    private static void edit(EditorActivity editor, boolean shrink, int... buttons) throws Exception {
        TestSupport.idleFor(600);
        editor.ivEdit.performClick();
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        for (int button : buttons) {
            if (button == R.id.ivDone && shrink) {
                CropFrameView frame = edit.findViewById(R.id.cropView);
                // After a rotate the shown bitmap is 300 × 400, so the fit scale and corner are
                // taken from it, not from the editor's photo.
                Bitmap shown = edit.shownBitmap;
                float scale = Math.min((float) frame.getWidth() / shown.getWidth(), (float) frame.getHeight() / shown.getHeight());
                float right = (frame.getWidth() + shown.getWidth() * scale) / 2, bottom = (frame.getHeight() + shown.getHeight() * scale) / 2;
                // Pulls the bottom-right corner in by 100 × 50 pixels of the shown bitmap.
                TestSupport.drag(frame, right, bottom, right - 100 * scale, bottom - 50 * scale);
            }
            if (button == R.id.ivDone) TestSupport.screenshot(edit, "edit");
            edit.findViewById(button).performClick();
        }
        // Whether Back or Done was pressed decides the result code the editor receives.
        shadowOf(editor).receiveResult(intent, shadowOf(edit).getResultCode(), null);
    }

    @Test
    public void rotateFlipAndCropGiveTheEditorTheNewPhotoAndANewEffectStrip() throws Exception {
        EditorActivity editor = TestSupport.openEditor(TestSupport.pattern(400, 300));
        Bitmap before = EditorActivity.currentBitmap;
        edit(editor, true, R.id.ivRotate, R.id.ivFlip, R.id.ivDone);

        Matrix rotate = new Matrix();
        rotate.postRotate(90);
        Matrix flip = new Matrix();
        flip.postScale(-1, 1);
        Bitmap turned = transformed(transformed(before, rotate), flip);
        // The turned photo is 300 × 400, so the expected crop is its top-left 200 × 350.
        Bitmap expected = Bitmap.createBitmap(turned, 0, 0, turned.getWidth() - 100, turned.getHeight() - 50);
        assertTrue(EditorActivity.currentBitmap.sameAs(expected));

        TestSupport.idleFor(600);
        // The strip is rebuilt from the new photo, and its first entry is the unfiltered picture.
        TestSupport.waitUntil(() -> editor.effectBitmaps.size() == 12);
        assertTrue(editor.effectBitmaps.get(0).sameAs(expected));
    }

    @Test
    public void backFromEditLeavesThePhotoUnchanged() throws Exception {
        EditorActivity editor = TestSupport.openEditor(TestSupport.pattern(400, 300));
        Bitmap before = EditorActivity.currentBitmap;
        edit(editor, false, R.id.ivRotate, R.id.ivBack);
        // The same object, not just equal pixels: Back leaves the editor's bitmap untouched.
        assertSame(before, EditorActivity.currentBitmap);
    }
}
