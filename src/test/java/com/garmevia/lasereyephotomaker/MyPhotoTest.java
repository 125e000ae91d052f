/*
 * Drives the My Photos grid and its preview screen through Robolectric, starting each test from
 * three PNGs in the app's Pictures folder. The setup registers a stub media provider, writes the
 * files, builds the gallery and polls until its grid holds three cells. Each test then taps views
 * and answers dialogs through the small helpers below. A delete takes two steps: after Yes the
 * file is still there, and it disappears only once MediaStoreProvider.allow grants the request.
 * The preview test builds the preview from the intent the gallery started and hands its result
 * back to the gallery to check the reload.
 */
package com.garmevia.lasereyephotomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.MediaStoreProvider;

/** My Photos with select, select all and delete, and a photo's preview with share and delete. */
@RunWith(RobolectricTestRunner.class)
public class MyPhotoTest {
    /**
     * Index i holds PHOTO-(1000+i).png, so photos[2] is the newest and shows in cell 0.
     */
    private final File[] photos = new File[3];
    private MyPhotoActivity gallery;

    @Before
    public void saveThreePhotos() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Laser Eye Photo Maker");
        for (int i = 0; i < 3; i++) {
            // Each width differs: i = 2 gives a 42 by 30 pattern, the width the share check reads
            // back later.
            photos[i] = TestSupport.writePng(new File(folder, "PHOTO-" + (1000 + i) + ".png"), TestSupport.pattern(40 + i, 30));
        }
        // The grid is not assumed ready after setup, so its cell count is polled for next.
        gallery = Robolectric.buildActivity(MyPhotoActivity.class).setup().get();
        waitForCells(3);
    }

    private void waitForCells(int count) {
        // Idles the main looper until the adapter exists and reports exactly count rows, failing
        // after 60 seconds, then lets 100 ms more pass so posted work settles.
        TestSupport.waitUntil(() -> gallery.recyclerView.getAdapter() != null && gallery.recyclerView.getAdapter().getItemCount() == count);
        TestSupport.idleFor(100);
    }

    private void tap(int id) {
        // Waits the same 600 ms the shared helpers use to get past a tap guard before clicking.
        TestSupport.idleFor(600);
        gallery.findViewById(id).performClick();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling for zero time runs the work the click posted, such as a dismissal or a follow-up
        // dialog.
        TestSupport.idleFor(0);
    }

    @Test
    public void tickedPhotosAreDeletedOnceTheSystemAllows() throws Exception {
        // The screenshot waits until the third cell's image has loaded.
        TestSupport.waitUntil(() -> ((ImageView) TestSupport.item(gallery.recyclerView, 2).findViewById(R.id.iv1)).getDrawable() != null);
        TestSupport.screenshot(gallery, "my-photos");
        tap(R.id.ivSelect);
        tap(R.id.ivDeleteAll);
        // In select mode with nothing ticked, delete only shows this toast.
        assertEquals("Please select a photo", ShadowToast.getTextOfLatestToast());

        // newest first: cells 0 and 1 are photos 2 and 1
        TestSupport.item(gallery.recyclerView, 0).findViewById(R.id.ivToggle).performClick();
        TestSupport.item(gallery.recyclerView, 1).findViewById(R.id.ivToggle).performClick();
        tap(R.id.ivDeleteAll);
        // The positive button confirms deleting the two ticked photos.
        answer(AlertDialog.BUTTON_POSITIVE);
        // The file survives the confirmation alone; removal waits for the system's consent.
        assertTrue(photos[2].exists());
        MediaStoreProvider.allow(gallery);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        waitForCells(1);
        assertFalse(photos[2].exists() || photos[1].exists());
        assertTrue(photos[0].exists());
        // Once the delete finishes, select mode is left.
        assertEquals(View.GONE, gallery.selectLayout.getVisibility());
    }

    @Test
    public void selectAllTicksEveryPhotoAndBackLeavesSelectModeFirst() {
        tap(R.id.ivSelect);
        tap(R.id.ivSelectAll);
        // Select all ticks every state and sets the button's tag to "1"; a second press clears
        // them all and sets "0".
        assertFalse(gallery.selectedStates.contains(false));
        assertEquals("1", gallery.selectAllButton.getTag());
        tap(R.id.ivSelectAll);
        assertFalse(gallery.selectedStates.contains(true));
        assertEquals("0", gallery.selectAllButton.getTag());

        // The first back only leaves select mode; only the second finishes the activity.
        tap(R.id.ivBack);
        assertEquals(View.GONE, gallery.selectLayout.getVisibility());
        assertFalse(gallery.isFinishing());
        tap(R.id.ivBack);
        assertTrue(gallery.isFinishing());
    }

    private PreviewActivity openPreview(int cell) {
        TestSupport.idleFor(600);
        // Clicks the cell's iv3 view, then builds the preview from the intent the gallery started
        // for a result, so it receives what the gallery put there.
        TestSupport.item(gallery.recyclerView, cell).findViewById(R.id.iv3).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    @Test
    public void previewSharesTheFileAndDeletesItOnlyOnYes() throws Exception {
        // Cell 0 is the newest photo, photos[2].
        PreviewActivity preview = openPreview(0);
        preview.findViewById(R.id.ivShare).performClick();
        Intent share = shadowOf(preview).getNextStartedActivity();
        assertEquals("image/*", share.getType());
        // the receiving app may read the photo through a content URI
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream decodes to a 42 px wide image, which is PHOTO-1002.png.
        assertEquals(42, BitmapFactory.decodeStream(preview.getContentResolver().openInputStream(stream)).getWidth());

        TestSupport.idleFor(600);
        preview.findViewById(R.id.ivDelete).performClick();
        // No leaves the file in place.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(photos[2].exists());

        TestSupport.idleFor(600);
        preview.findViewById(R.id.ivDelete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        MediaStoreProvider.allow(preview);
        assertFalse(photos[2].exists());
        TestSupport.idleFor(1000);
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        RecyclerView.Adapter<?> shown = gallery.recyclerView.getAdapter();
        // Hands the preview's OK result back to the gallery under the request intent it was
        // started with.
        shadowOf(gallery).receiveResult(preview.getIntent(), Activity.RESULT_OK, null);
        // while the reload runs, the grid's adapter still reads the three rows it shows
        assertEquals(3, shown.getItemCount());
        waitForCells(2);
        assertFalse(gallery.photoPaths.contains(photos[2].getPath()));
    }
}
