/*
 * Drives MainActivity, CropActivity and EditorActivity in Robolectric and checks the pictures
 * passed between them through their static currentBitmap fields. Each test starts from a fresh
 * home screen with resources marked as downloaded. It also writes a 400 × 300 pattern as a PNG
 * into the app's external files folder. The gallery, camera and share entries are each followed to
 * the crop, and sometimes on through TestSupport helpers that finish it.
 */
package com.garmevia.lasereyephotomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.garmevia.lasereyephotomaker.utils.CropFrameView;
import com.garmevia.lasereyephotomaker.utils.GarmeViaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** Each way in (gallery, camera, shared image) reaches the crop, and the crop reaches the editor. */
@RunWith(RobolectricTestRunner.class)
public class CropTest {
    private MainActivity home;
    private Bitmap photo;
    private File photoFile;

    @Before
    public void openHome() throws Exception {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this, the first Done would start the resource download instead of the editor.
        GarmeViaUtils.setResourceDownloaded(true);
        photo = TestSupport.pattern(400, 300);
        photoFile = TestSupport.writePng(new File(home.getExternalFilesDir(null), "pick.png"), photo);
    }

    /**
     * Checks that the editor was started, then returns the bitmap it was given.
     */
    private Bitmap editorPhoto() {
        assertTrue(TestSupport.started(home, EditorActivity.class));
        return EditorActivity.currentBitmap;
    }

    @Test
    public void galleryPhotoIsCroppedToTheMovedAndShrunkFrame() throws Exception {
        Intent cropIntent = TestSupport.pickFromGallery(home, photoFile);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        assertTrue(CropActivity.currentBitmap.sameAs(photo));
        CropFrameView frame = crop.findViewById(R.id.cropView);
        // Fit scale of the photo inside the view; the photo is centred, so its right edge is at
        // (width + 400 × scale) / 2 and its bottom at (height + 300 × scale) / 2.
        float scale = Math.min(frame.getWidth() / 400f, frame.getHeight() / 300f);
        float right = (frame.getWidth() + 400 * scale) / 2, bottom = (frame.getHeight() + 300 * scale) / 2;
        // shrink by 100 x 60 photo pixels at the bottom right corner, then move 50 to the right
        TestSupport.drag(frame, right, bottom, right - 100 * scale, bottom - 60 * scale);
        // The frame starts over the whole photo. Shrinking leaves it 300 × 240 at the top left,
        // and moving its centre 50 photo pixels right gives x 50 to 350 and y 0 to 240, the region
        // checked below.
        TestSupport.drag(frame, frame.getWidth() / 2f, frame.getHeight() / 2f, frame.getWidth() / 2f + 50 * scale, frame.getHeight() / 2f);
        TestSupport.screenshot(crop, "crop");
        crop.findViewById(R.id.ivDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop's result is handed back to home by hand, and home then starts the editor.
        shadowOf(home).receiveResult(cropIntent, Activity.RESULT_OK, null);

        assertTrue(editorPhoto().sameAs(Bitmap.createBitmap(photo, 50, 0, 300, 240)));
    }

    @Test
    public void frameStaysInsideThePhotoAndKeepsAMinimumSize() {
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, TestSupport.pickFromGallery(home, photoFile)).setup().get();
        CropFrameView frame = crop.findViewById(R.id.cropView);
        float scale = Math.min(frame.getWidth() / 400f, frame.getHeight() / 300f);
        float left = (frame.getWidth() - 400 * scale) / 2, top = (frame.getHeight() - 300 * scale) / 2;
        // Dragging the centre toward the view's corner cannot move a frame that already covers the
        // photo. Dragging its top-left corner past the bottom right then shrinks it to the
        // minimum.
        TestSupport.drag(frame, frame.getWidth() / 2f, frame.getHeight() / 2f, 0, 0);
        TestSupport.drag(frame, left, top, frame.getWidth(), frame.getHeight());
        crop.findViewById(R.id.ivDone).performClick();
        Bitmap cropped = CropActivity.currentBitmap;
        // The minimum is a 48 view-pixel square, so 48 / scale photo pixels within one for
        // rounding; at scale 2 that is 24.
        assertEquals(48 / scale, cropped.getWidth(), 1);
        assertEquals(cropped.getWidth(), cropped.getHeight());
        // The shrunk frame stays pinned to the photo's bottom-right corner.
        assertTrue(cropped.sameAs(Bitmap.createBitmap(photo, 400 - cropped.getWidth(), 300 - cropped.getHeight(), cropped.getWidth(), cropped.getHeight())));
    }

    @Test
    public void photoTurnedInItsExifIsCroppedUpright() throws Exception {
        File turned = new File(home.getExternalFilesDir(null), "turned.jpg");
        try (OutputStream stream = new FileOutputStream(turned)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // No CropActivity is built here, because the picked file is already decoded and turned
        // upright when the crop is requested. So a 400 × 300 JPEG tagged 90° reads as 300 × 400.
        TestSupport.pickFromGallery(home, turned);
        assertEquals(300, CropActivity.currentBitmap.getWidth());
        assertEquals(400, CropActivity.currentBitmap.getHeight());
    }

    @Test
    public void cameraShotReachesTheCropWhole() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.ivStart).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ivCm).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // 102 is the camera request code that home uses; the photo is written to the EXTRA_OUTPUT
        // URI the intent carries.
        assertEquals(102, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream stream = home.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        // JPEG is lossy, so the expected picture is the file decoded back, not the original
        // pattern.
        Bitmap shot = BitmapFactory.decodeStream(home.getContentResolver().openInputStream(output));
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);

        TestSupport.finishCrop(home, TestSupport.cropIntent(home), R.id.ivDone);
        assertTrue(editorPhoto().sameAs(shot));
        File[] left = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // The public Pictures folder must be empty or missing once the crop is done.
        assertEquals("the camera's temp file is removed", 0, left == null ? 0 : left.length);
    }

    @Test
    public void sharedImageReachesTheCrop() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));
        MainActivity shared = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        // Home handles the share in the background, so the test waits until it has started the
        // crop for a result.
        TestSupport.waitUntil(() -> shadowOf(shared).peekNextStartedActivityForResult() != null);
        assertTrue(CropActivity.currentBitmap.sameAs(photo));
    }

    @Test
    public void aSharedPrivateFileOrNonImageIsRefusedAndLeavesNoCopy() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File secret = TestSupport.writePng(new File(home.getFilesDir(), "secret.png"), photo);
        File note = new File(home.getExternalFilesDir(null), "note.txt");
        Files.write(note.toPath(), "not a photo".getBytes());
        // A file in app-private storage given both as a file URI and as a FileProvider URI, plus a
        // text file that is not an image.
        Uri[] shared = {Uri.fromFile(secret), FileProvider.getUriForFile(home, home.getPackageName() + ".provider", secret), Uri.fromFile(note)};
        for (Uri uri : shared) {
            // Counting toasts before each launch lets the wait see the new toast rather than an
            // earlier one.
            int toasts = ShadowToast.shownToastCount();
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)).setup();
            TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(uri + "", "Invalid image", ShadowToast.getTextOfLatestToast());
            // Each refusal must leave the external cache folder empty; the URI is the assertion
            // message, so a failure names its case.
            assertEquals(uri + "", 0, home.getExternalCacheDir().list().length);
        }
    }

    @Test
    public void backInTheCropReturnsHomeWithNoEditor() {
        // Null is both stored and kept as the expected value, so any bitmap handed to the editor
        // would show up.
        Bitmap before = EditorActivity.currentBitmap = null;
        TestSupport.finishCrop(home, TestSupport.pickFromGallery(home, photoFile), R.id.ivBack);
        assertFalse(TestSupport.started(home, EditorActivity.class));
        assertEquals(before, EditorActivity.currentBitmap);
    }
}
