/*
 * Exercises the home screen's menu, back handling, storage permission prompts and photo gallery in
 * Robolectric. It reads dialogs, popup menus and started intents back through their shadows.
 * Before each test, exitRequested is reset and a fresh MainActivity is built. The rate count kept
 * in GarmeViaUtils carries over to a rebuilt MainActivity within a test. Request codes 201 and 203
 * tie each permission result to the gallery pick and to My Photos.
 */
package com.garmevia.lasereyephotomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garmevia.lasereyephotomaker.utils.GarmeViaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * One permission, used both as the array granted and as the one reported back.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private MainActivity home;

    @Before
    public void openHome() {
        MainActivity.exitRequested = false;
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Calls the popup's listener directly with the item at that position, in menu order: 0 rate, 1
     * share, 2 privacy policy.
     */
    private void chooseMore(int item) {
        home.findViewById(R.id.ivMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
    }

    @Test
    public void moreMenuRatesSharesAndOpensThePrivacyPolicy() throws Exception {
        chooseMore(0);
        Dialog rate = ShadowDialog.getLatestDialog();
        // Opened from the menu, the rate dialog has no Later button.
        assertEquals(View.GONE, rate.findViewById(R.id.ivLater).getVisibility());
        rate.findViewById(R.id.ivRateNow).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with the app's own package id.
        assertTrue(store.getDataString().endsWith("details?id=" + home.getPackageName()));

        chooseMore(1);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + home.getPackageName()));

        chooseMore(2);
        PrivacyActivity privacy = TestSupport.next(home, PrivacyActivity.class);
        WebView page = privacy.findViewById(R.id.webPrivacy);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        // Reading one byte shows that the asset the page loads exists and is not empty.
        assertTrue(privacy.getAssets().open("privacy_policy.html").read() > 0);
        privacy.findViewById(R.id.ivBack).performClick();
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void backAsksToRateUntilLaterWasTappedThreeTimesThenExits() {
        // Each pass presses back and taps Later, so the count goes 1, 2, 3 while home does not
        // exit.
        for (int later = 1; later <= 3; later++) {
            home.onBackPressed();
            Dialog rate = ShadowDialog.getLatestDialog();
            assertTrue(rate.isShowing());
            rate.findViewById(R.id.ivLater).performClick();
            assertFalse(rate.isShowing());
            assertEquals(later, GarmeViaUtils.getRateCount());
            assertFalse(MainActivity.exitRequested);
            // a restart keeps the count
            home = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // Kept to show that the fourth back exits without opening another rate dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        home.onBackPressed();
        assertTrue(MainActivity.exitRequested);
        assertTrue(home.isFinishing());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backExitsAfterAnyTapInTheRateDialog() {
        home.onBackPressed();
        // After Rate now opens the store, one more back is enough to exit.
        ShadowDialog.getLatestDialog().findViewById(R.id.ivRateNow).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        home.onBackPressed();
        assertTrue(MainActivity.exitRequested);
        assertTrue(home.isFinishing());
    }

    @Test
    public void myPhotosAsksForStorageThenOpensTheEmptyGallery() throws Exception {
        home.findViewById(R.id.ivMyPhoto).performClick();
        // 203 is the request code for My Photos; the permission result is delivered by hand after
        // granting.
        assertEquals(203, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        home.onRequestPermissionsResult(203, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        MyPhotoActivity gallery = TestSupport.next(home, MyPhotoActivity.class);
        // The empty text may appear after setup, so the test polls for it.
        TestSupport.waitUntil(() -> gallery.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        // With no photos, the select button is hidden while the empty text shows.
        assertEquals(View.GONE, gallery.findViewById(R.id.ivSelect).getVisibility());
        TestSupport.screenshot(gallery, "my-photos-empty");
    }

    @Test
    public void aPhotoFolderThatCannotBeListedShowsTheEmptyGallery() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/" + home.getString(R.string.app_name));
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile()); // a file where the folder should be
        // Listing a plain file gives no names, and the gallery must treat that as having no
        // photos.
        MyPhotoActivity gallery = Robolectric.buildActivity(MyPhotoActivity.class).setup().get();
        TestSupport.waitUntil(() -> gallery.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void startDialogOffersGalleryAndCameraAndCloses() {
        home.findViewById(R.id.ivStart).performClick();
        Dialog start = ShadowDialog.getLatestDialog();
        assertTrue(start.findViewById(R.id.ivGl).isShown());
        assertTrue(start.findViewById(R.id.ivCm).isShown());
        start.findViewById(R.id.ivDismiss).performClick();
        assertFalse(start.isShowing());
    }

    @Test
    public void deniedStorageAsksAgainOrOpensTheAppSettings() {
        home.findViewById(R.id.ivStart).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ivGl).performClick();
        assertEquals(201, shadowOf(home).getLastRequestedPermission().requestCode);

        // With the rationale allowed, a denial shows the Permission Denied dialog instead of
        // opening settings.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        home.onRequestPermissionsResult(201, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission Denied", ((TextView) denied.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        Object firstAsk = shadowOf(home).getLastRequestedPermission();
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button so that the new request is recorded.
        TestSupport.idleFor(0);
        // A new request object, not the first one, shows that the prompt was asked for again.
        assertNotSame(firstAsk, shadowOf(home).getLastRequestedPermission());
        assertEquals(201, shadowOf(home).getLastRequestedPermission().requestCode);

        // Without a rationale, a denial opens the app details settings and shows no new dialog.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        home.onRequestPermissionsResult(201, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(denied, ShadowDialog.getLatestDialog());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }
}
