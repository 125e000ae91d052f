/*
 * Runs the editor end to end with Robolectric: open it on a photo, pick an effect, add text, press
 * Done, then inspect the saved PNG and follow its preview on to My Photos. Pixel checks take
 * points in the 512-pixel astronaut photo and scale them by screen width over 512, since the saved
 * photo is as wide as the display. Two shorter tests cover a save that fails because a file sits
 * where the folder should be, and the question asked before leaving the editor.
 */
package com.garmevia.lasereyephotomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Done saves what the editor shows, the preview shows it and leads to My Photos. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    @Test
    public void doneSavesTheEditedPhotoAndThePreviewLeadsToMyPhotos() throws Exception {
        EditorActivity editor = TestSupport.openEditor(TestSupport.astronaut());
        // Maps photo coordinates to saved ones: on a 1024 px wide screen scale is 2, so point
        // (400, 400) is read at (800, 800).
        float scale = (float) editor.getResources().getDisplayMetrics().widthPixels / 512;
        editor.ivEffect.performClick();
        // Picks the third effect in the strip; the grey check below depends on which effect sits
        // there.
        TestSupport.item(editor.rcEffect, 2).findViewById(R.id.ivB).performClick();
        TestSupport.idleFor(600);
        editor.ivAddText.performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et1)).setText("LASER");
        ShadowDialog.getLatestDialog().findViewById(R.id.ivOk).performClick();
        TestSupport.idleFor(600);

        editor.ivDone.performClick();
        // Saving finishes off the main thread, so the loop idles 50 ms per round; peek leaves the
        // intent queued for getNextStartedActivity below.
        TestSupport.waitUntil(() -> {
            TestSupport.idleFor(50);
            return shadowOf(editor).peekNextStartedActivity() != null;
        });
        assertTrue(editor.isFinishing());
        Intent intent = shadowOf(editor).getNextStartedActivity();
        // Extra p2 is true here, and p1 carries the saved file's path.
        assertTrue(intent.getBooleanExtra("p2", false));
        File saved = new File(intent.getStringExtra("p1"));
        assertTrue(saved.getName().matches("PHOTO-\\d+\\.png"));
        // Joins the two parent folder names so the path must end in Pictures/<app name>/.
        assertEquals("Pictures/" + editor.getString(R.string.app_name), saved.getParentFile().getParentFile().getName() + "/" + saved.getParentFile().getName());

        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        TestSupport.writePng(new File("target/screens/saved.png"), photo);
        assertEquals(editor.getResources().getDisplayMetrics().widthPixels, photo.getWidth());
        // black and white photo, yellow laser eyes on it, the white text with no handles around it
        int grey = photo.getPixel(Math.round(400 * scale), Math.round(400 * scale));
        assertTrue(grey + "", Math.abs(Color.red(grey) - Color.green(grey)) < 3 && Math.abs(Color.green(grey) - Color.blue(grey)) < 3);
        // Samples 30 px below the left eye's scaled centre, where the laser is drawn.
        int eye = photo.getPixel(Math.round(247 * scale), Math.round(101 * scale) + 30);
        assertTrue(eye + "", Color.red(eye) > 200 && Color.green(eye) > 180 && Color.blue(eye) < 100);
        int whites = 0, handles = 0;
        // Scans the top quarter of the photo: more than 200 pure white pixels are taken as the
        // text, and any pixel in the handle colour would mean handles were drawn into the save.
        for (int y = 0; y < photo.getHeight() / 4; y++) {
            for (int x = 0; x < photo.getWidth(); x++) {
                int pixel = photo.getPixel(x, y);
                if (pixel == Color.WHITE) whites++;
                if (pixel == 0xFFF4511E) handles++;
            }
        }
        assertTrue(whites > 200);
        assertEquals(0, handles);

        // The preview is built from the same intent the editor started.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        assertNotNull(((ImageView) preview.findViewById(R.id.ivPreview)).getDrawable());
        TestSupport.screenshot(preview, "preview");
        preview.findViewById(R.id.ivBack).performClick();
        TestSupport.idleFor(1000);
        assertTrue(preview.isFinishing());
        // Back from the preview starts My Photos, whose first path must be the new file, so the
        // list puts the newest first.
        MyPhotoActivity gallery = TestSupport.next(preview, MyPhotoActivity.class);
        TestSupport.waitUntil(() -> gallery.photoPaths != null && gallery.recyclerView.getAdapter() != null);
        assertEquals(saved.getPath(), gallery.photoPaths.get(0));
    }

    @Test
    public void aPhotoThatCannotBeWrittenOpensNoPreview() throws Exception {
        EditorActivity editor = TestSupport.openEditor(TestSupport.pattern(300, 200));
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/" + editor.getString(R.string.app_name));
        folder.getParentFile().mkdirs();
        // createNewFile returns true only when nothing was at that path, so the save cannot create
        // its folder there.
        assertTrue(folder.createNewFile()); // a file where the folder should be
        editor.ivDone.performClick();
        TestSupport.waitUntil(() -> "Could not save the photo".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idleFor(1000);
        // A failed save starts no preview and keeps the editor open.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void backWithNoPanelOpenAsksBeforeLeavingTheEditor() throws Exception {
        EditorActivity editor = TestSupport.openEditor(TestSupport.pattern(300, 200));
        // The dialog is checked only after the second back press; Yes on it finishes the editor.
        editor.onBackPressed();
        editor.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(0);
        assertTrue(editor.isFinishing());
    }
}
