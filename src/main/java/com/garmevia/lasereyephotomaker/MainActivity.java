/*
 * Runs the app's start screen, which turns a chosen photo into a bitmap and passes it through a
 * crop screen to the editor. A photo can come from the gallery, the camera, or an image shared
 * into the app (handled in init); each path decodes a bitmap, applies EXIF rotation and stores it
 * in the static CropActivity.currentBitmap before launching the crop screen through cropLauncher.
 * A successful crop copies CropActivity.currentBitmap into EditorActivity.currentBitmap, first
 * downloading a resource zip if GarmeViaUtils says it is missing. Storage permission request codes
 * 201 to 204 tag each action, so onRequestPermissionsResult can rerun the same action after a
 * grant. Back press shows a rate dialog until the user has rated or the rate count passes 2, and
 * then closes the task.
 */
package com.garmevia.lasereyephotomaker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.garmevia.lasereyephotomaker.utils.GarmeViaUtils;
import com.garmevia.lasereyephotomaker.utils.ResultLauncher;
import com.garmevia.lasereyephotomaker.utils.ZipDownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity {
    ImageView moreButton, startButton, myPhotoButton;

    /**
     * Elapsed-realtime stamp of the last accepted main-button tap; onMainButtonClick compares it
     * against a 500 ms window.
     */
    private long mLastClickTime = 0L;
    /**
     * Set on every accepted tap. The more button and the permission path for code 203 clear it so
     * their next click is not swallowed.
     */
    private boolean mClickBlocked = false;
    /**
     * Assigned in onCreate before init() runs, because both init's background task and
     * onActivityResult launch the crop screen through it.
     */
    private ResultLauncher<Intent, ActivityResult> cropLauncher;
    /**
     * Set by launchCamera. The camera branch of onActivityResult deletes the file after decoding
     * and nulls this field; cameraUri is kept.
     */
    private File cameraFile;
    private Uri cameraUri;
    /**
     * Millisecond timestamp used to make each camera temp file name unique.
     */
    String tempFileName;
    /**
     * Set by any tap in the back-press rate dialog; afterwards the next back press in this
     * activity exits without showing the dialog.
     */
    private boolean rateClicked;
    /**
     * Cache copy of a shared image, written by init's background task and deleted in its
     * onPostExecute.
     */
    private File cachedFile;
    /**
     * Set to true just before finishAffinity when back press exits the app.
     */
    public static boolean exitRequested;
    private MaxAdView bannerAd;



    /**
     * Item titles are matched by string equality in onMoreMenuItemClick, so a title changed here
     * must be changed there too.
     */
    private void showMoreMenu() {
        PopupMenu more = new PopupMenu(MainActivity.this, moreButton);
        more.getMenu().add("Rate app");
        more.getMenu().add("Share app");
        more.getMenu().add("Privacy policy");
        more.setOnMenuItemClickListener(this::onMoreMenuItemClick);
        more.show();
    }

    /**
     * Each call returns a new reference to onMainButtonClick; all three buttons share that
     * handler, which tells them apart by view identity.
     */
    private View.OnClickListener createClickListener() {
        return this::onMainButtonClick;
    }

    /**
     * Does nothing if checkPermissions returns false; a later grant for code 202 calls this method
     * again from onRequestPermissionsResult.
     */
    private void launchCamera() {
        if (GarmeViaUtils.checkPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 202)) {
            tempFileName = String.valueOf(System.currentTimeMillis());
            // The file goes in the public Pictures directory as "temp" plus the timestamp plus
            // ".jpg", and the camera app writes the capture into it.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + tempFileName + ".jpg");
            cameraFile = file;
            try {
                // A failure here is only logged; the capture intent is still sent with the file's
                // URI.
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // FileProvider builds a content URI under the authority package name plus ".provider";
            // a provider with that authority must cover this directory, or getUriForFile throws.
            cameraUri  = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 102 routes the capture result to the camera branch of onActivityResult.
            startActivityForResult(intent, 102);
        }
    }

    /**
     * Request code 101 routes the picked image to the gallery branch of onActivityResult; a denied
     * permission is retried under code 201.
     */
    private void launchGalleryPicker() {
        if (GarmeViaUtils.checkPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 201)) {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            startActivityForResult(i, 101);
        }
    }

    /**
     * Expects CropActivity to leave its result in CropActivity.currentBitmap. If the resource flag
     * is already set, the editor opens at once with an immutable copy. Otherwise ZipDownloadTask
     * runs with openEditor as its completion callback, and openEditor sets the flag and makes the
     * same copy.
     */
    @SuppressLint("StaticFieldLeak")
    private void onCropResult(ActivityResult result, int expectedCode) {
        // Any result other than RESULT_OK, including a cancelled crop, does nothing.
        if (result.getResultCode() != Activity.RESULT_OK) return;
        // Every caller in this class passes 103, so this guard lets all of their results through.
        if (expectedCode != 103) return;
        if (GarmeViaUtils.isResourceDownloaded()) {
            // copy(config, false) gives the editor its own immutable bitmap instead of sharing the
            // crop screen's instance.
            EditorActivity.currentBitmap = CropActivity.currentBitmap.copy(CropActivity.currentBitmap.getConfig(), false);
            startActivity(new Intent(MainActivity.this, EditorActivity.class));
        } else {
            // The first two arguments are passed to the task as they are, and openEditor runs when
            // the task completes.
            new ZipDownloadTask(MainActivity.this,
                    "GarmeVia.zip",
                    "bxzhfm8ro78f942a9",
                    this::openEditor).execute();
        }
    }

    /**
     * Handles an image URI handed in through EXTRA_STREAM on the launching intent, and does
     * nothing without one. It is called from onCreate and again after a grant for code 204.
     */
    @SuppressLint("StaticFieldLeak")
    private void init() {
        Uri path = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (path == null) {
            return;
        }
        if (GarmeViaUtils.checkPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 204)) {
            // onPreExecute shows a non-cancelable progress dialog on the UI thread, doInBackground
            // copies and decodes off it, and onPostExecute dismisses the dialog and continues. The
            // anonymous class's bitmap and progressDialog fields carry state between these phases.
            new AsyncTask<Void, Void, Void>() {

                Bitmap bitmap;
                ProgressDialog progressDialog;

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // The URI is copied to a plain file first so decodeFile can read a path
                        // whatever the URI scheme; copyUriToCache throws for app-private sources,
                        // and the catch below handles that.
                        cachedFile = copyUriToCache(path);
                        bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                    } catch (Exception | OutOfMemoryError out) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 8;
                            bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath(), options);
                        } catch (Exception e1) {
                            bitmap = null;
                        }
                    }
                    try {
                        // EXIF orientation is read from the original URI, not the cached copy; any
                        // failure is only logged, and the unrotated bitmap is kept.
                        if (GarmeViaUtils.getExifInterface(MainActivity.this, path) != null) {
                            bitmap = GarmeViaUtils.rotateImageIfRequired(MainActivity.this, bitmap, path);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // The dialog is dismissed first so it never stays over the toast or the crop
                    // screen.
                    progressDialog.dismiss();
                    if (bitmap == null) {
                        Toast.makeText(MainActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
                    } else {
                        // The crop screen gets a mutable copy here (true); the other paths hand it
                        // immutable copies.
                        CropActivity.currentBitmap = bitmap.copy(bitmap.getConfig(), true);
                        cropLauncher.launch(new Intent(MainActivity.this, CropActivity.class), cropResult -> onCropResult(cropResult, 103));
                    }
                    // The cache copy is deleted whether or not decoding succeeded.
                    if (cachedFile!=null) cachedFile.delete();
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setMessage("Please wait....");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                }
            }.execute();
        }
    }

    /**
     * Completion callback for ZipDownloadTask. It records that the resources are present so later
     * crops skip the download, then opens the editor the same way onCropResult does.
     */
    private void openEditor() {
        GarmeViaUtils.setResourceDownloaded(true);
        EditorActivity.currentBitmap = CropActivity.currentBitmap.copy(CropActivity.currentBitmap.getConfig(), false);
        startActivity(new Intent(MainActivity.this, EditorActivity.class));
    }

    /**
     * Used by the More-menu rate dialog; unlike onRateDialogClick it leaves the rate count and
     * rateClicked unchanged.
     */
    private void openPlayStoreRate(Dialog dialog, View view) {
        dialog.dismiss();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
    }

    /**
     * Dispatches by item title; any title other than the first two opens the privacy screen. Every
     * branch returns false.
     */
    private boolean onMoreMenuItemClick(MenuItem item) {
        Intent intent;
        if (item.getTitle().equals("Rate app")) {
            final Dialog rateUs = new Dialog(MainActivity.this);
            rateUs.setCanceledOnTouchOutside(true);
            rateUs.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rateUs.setContentView(R.layout.popup_rate_us);
            rateUs.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            ImageView rlLater = rateUs.findViewById(R.id.ivLater);
            // The More-menu version hides the Later button, so only Rate now is offered.
            rlLater.setVisibility(ViewGroup.GONE);
            ImageView btRate = rateUs.findViewById(R.id.ivRateNow);
            btRate.setOnClickListener(view -> openPlayStoreRate(rateUs, view));
            GarmeViaUtils.setupDialog(rateUs);
            rateUs.show();
        } else if (item.getTitle().equals("Share app")) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The shared text holds the app's store page address, built from this package name.
            intent.putExtra(Intent.EXTRA_TEXT, "Try this amazing app. Click to link download now.\nhttp://play.google.com/store/apps/details?id=" + this.getPackageName());
            intent.setType("text/plain");
            this.startActivity(intent);
        } else {
            intent = new Intent(MainActivity.this, PrivacyActivity.class);
            startActivity(intent);
        }
        return false;
    }

    /**
     * Crop callback for gallery picks; it behaves exactly like the camera callback below.
     */
    private void onGalleryCropResult(ActivityResult cropResult) {
        onCropResult(cropResult, 103);
    }

    private void onCameraCropResult(ActivityResult cropResult) {
        onCropResult(cropResult, 103);
    }

    /**
     * Back-press rate dialog handler. Any tap sets rateClicked, so the next back press exits.
     * Later adds one to the stored count. Rate now writes 3, which passes the getRateCount() > 2
     * check in onBackPressed at once; starting from 0, three Later taps reach the same value.
     */
    private void onRateDialogClick(Dialog dialog, ImageView rlLater, ImageView btRate, View view) {
        rateClicked = true;
        dialog.dismiss();
        if (view == rlLater) {
            GarmeViaUtils.setRateCount(GarmeViaUtils.getRateCount() + 1);
        } else if (view == btRate) {
            GarmeViaUtils.setRateCount(3);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
    }

    /**
     * The cancel button matches neither branch, so it only dismisses the dialog.
     */
    private void onStartDialogClick(ImageView btGallery, ImageView btCamera, Dialog dialog, View view) {
        if (view == btGallery) {
            launchGalleryPicker();
        } else if (view == btCamera) {
            launchCamera();
        }
        dialog.dismiss();
    }

    private void onMainButtonClick(View view) {
        // A second tap within 500 ms is dropped only while mClickBlocked is true; the more
        // button clears it so its menu can be reopened at once.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            if (mClickBlocked) {
                return;
            }
        }
        // The stamp is refreshed for every accepted tap, the more button included.
        mLastClickTime = SystemClock.elapsedRealtime();
        mClickBlocked = true;

        if (view == moreButton) {
            mClickBlocked = false;
            showMoreMenu();
        } else if (view == startButton) {
            final Dialog choiceDialog = new Dialog(MainActivity.this);
            // Outside taps cannot close this dialog; one of its three buttons must be used.
            choiceDialog.setCanceledOnTouchOutside(false);
            choiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            choiceDialog.setContentView(R.layout.popup_start);
            choiceDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            ImageView btCancel = choiceDialog.findViewById(R.id.ivDismiss);

            ImageView btGallery = choiceDialog.findViewById(R.id.ivGl);

            ImageView btCamera = choiceDialog.findViewById(R.id.ivCm);

            // One listener serves cancel, gallery and camera, and onStartDialogClick tells them
            // apart by the view it receives.
            View.OnClickListener onClickListener = v -> onStartDialogClick(btGallery, btCamera, choiceDialog, v);
            btCancel.setOnClickListener(onClickListener);
            btGallery.setOnClickListener(onClickListener);
            btCamera.setOnClickListener(onClickListener);

            GarmeViaUtils.setupDialog(choiceDialog);
            choiceDialog.show();
        } else if (view == myPhotoButton) {
            // If permission is missing, code 203 makes onRequestPermissionsResult re-click this
            // button after a grant.
            if (GarmeViaUtils.checkPermissions(MainActivity.this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 203)) {
                startActivity(new Intent(MainActivity.this, MyPhotoActivity.class));
            }
        }
    }


    /**
     * The RE-TRY button asks again with the original request code, so a grant resumes the action
     * that was denied.
     */
    private void onRetryPermission(int requestCode, DialogInterface dialog, int which) {
        dialog.dismiss();
        GarmeViaUtils.checkPermissions(MainActivity.this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, requestCode);
    }

    /**
     * Builds a banner from the ad unit id in string resources with an empty listener, sizes it to
     * the banner_height dimension and adds it to ad_view_container. It must run after
     * setContentView, because the container is looked up in the layout.
     */
    public void loadBannerAd() {
            // Create the ad and register for ad events.
            bannerAd = new MaxAdView(getResources().getString(R.string.app_id_banner_applovin), this);
            bannerAd.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {

                }

                @Override
                public void onAdDisplayed(MaxAd ad) {

                }

                @Override
                public void onAdHidden(MaxAd ad) {

                }

                @Override
                public void onAdClicked(MaxAd ad) {

                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {

                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {

                }

                @Override
                public void onAdExpanded(MaxAd ad) {

                }

                @Override
                public void onAdCollapsed(MaxAd ad) {

                }
            });

            int heightPx = getResources().getDimensionPixelSize(R.dimen.banner_height);
            bannerAd.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));

            ViewGroup adContainer = this.findViewById(R.id.ad_view_container);
            adContainer.addView(bannerAd);
            // Load the ad.
            bannerAd.loadAd();
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1. Output is closed first, and the nested
     * finally closes input even if closing output throws; callers that use try-with-resources
     * close the streams a second time.
     */
    public  void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            try {
                output.close();
            } finally {
                input.close();
            }
        }
    }

    /**
     * Maps the resolver's MIME type to an extension, for example "image/png" to "png"; the result
     * is null when the type is unknown.
     */
    public String getFileExtension(Uri uri) {
        String mimeType = getContentResolver().getType(uri);
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /**
     * Example: display name "IMG_1" with type image/jpeg becomes "IMG_1.jpg". With no display name
     * and an unknown type, the name is just "temp_file".
     */
    public String getFileNameForUri(Uri uri) {
        String fileName = queryDisplayName(uri);
        if (fileName == null) {
            String extension = getFileExtension(uri);
            fileName = "temp_file" + (extension != null ? "." + extension : "");
        } else if (!fileName.contains(".")) {
            String extension = getFileExtension(uri);
            fileName = fileName + "." + extension;
        }
        return fileName;
    }

    /**
     * Reads only the display-name column of the first row. It returns null when the cursor is
     * null, empty or lacks the column, and try-with-resources closes the cursor.
     */
    public String queryDisplayName(Uri uri) {
        try (Cursor returnCursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (returnCursor != null && returnCursor.moveToFirst()) {
                int index = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index != -1) {
                    return returnCursor.getString(index);
                }
            }
        }
        return null;
    }

    public File copyUriToCache(Uri uri) throws IOException {
        // A file URI, or one of this app's own provider (its "root" path), can name a file in the
        // app's private data; such a file is not copied.
        String source = "file".equals(uri.getScheme()) ? uri.getPath()
                : (getPackageName() + ".provider").equals(uri.getAuthority()) ? uri.getPath().substring("/root".length()) : null;
        // Provider URIs lose a leading "/root" to give a filesystem path, and other content URIs
        // skip the check with a null source. Canonical paths resolve ".." and symlinks before the
        // prefix test, and the appended separator stops a sibling directory whose name merely
        // begins with the data directory's name from matching.
        if (source != null && new File(source).getCanonicalPath().startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
            throw new IOException("Not a shared file: " + uri);
        }
        String filename = getFileNameForUri(uri);
        // The display name comes from another app; keep only its last path segment
        File tempFile = new File(getExternalCacheDir(), new File(filename).getName());
        // An existing file of the same name is not an error; FileOutputStream below truncates it,
        // so two copies with one name overwrite each other.
        tempFile.createNewFile();
        try (OutputStream output = new FileOutputStream(tempFile);
             InputStream input = getContentResolver().openInputStream(uri)) {
            copyStream(input, output);
            output.flush();
        }
        return tempFile;
    }

    /**
     * Only RESULT_OK results are handled; a cancelled pick or capture changes nothing here.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 101) {
                Uri path = data.getData();
                Bitmap bitmap;
                try {
                    // Full-size decode first; the fallback decodes at 1/8 scale on each side, and
                    // if that also fails bitmap stays null.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), path);
                } catch (Exception | OutOfMemoryError out) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 8;
                        bitmap = GarmeViaUtils.decodeBitmap(getContentResolver(), path, options);
                    } catch (Exception e1) {
                        bitmap = null;
                    }
                }
                if (GarmeViaUtils.getExifInterface(MainActivity.this, path) != null) {
                    try {
                        bitmap = GarmeViaUtils.rotateImageIfRequired(MainActivity.this, bitmap, path);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (bitmap == null) {
                    Toast.makeText(MainActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
                } else {
                    // The crop screen gets an immutable copy, and the gallery crop callback
                    // handles its result.
                    CropActivity.currentBitmap = bitmap.copy(bitmap.getConfig(), false);
                    final Intent intent = new Intent(MainActivity.this, CropActivity.class);
                    cropLauncher.launch(intent, this::onGalleryCropResult);

                }
            }
            // The capture was written to cameraUri through EXTRA_OUTPUT, so the image is read from
            // there rather than from data.
            if (requestCode == 102) {
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), cameraUri);
                    if (cameraUri!=null){
                        try {
                            bitmap = GarmeViaUtils.rotateImageIfRequired(MainActivity.this, bitmap, cameraUri);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                if (bitmap == null) {
                    Toast.makeText(MainActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
                } else {
                    CropActivity.currentBitmap = bitmap.copy(bitmap.getConfig(), false);
                    final Intent intent = new Intent(MainActivity.this, CropActivity.class);
                    cropLauncher.launch(intent, this::onCameraCropResult);
                }

                // The temp file that launchCamera created is no longer needed once decoded.
                if (cameraFile != null) {
                    cameraFile.delete();
                }
                cameraFile = null;
            }

        }
    }


    @Override
    public void onBackPressed() {
        // The dialog is built on every back press but shown only when the app is not exiting.
        final Dialog rateus = new Dialog(MainActivity.this);
        rateus.setCanceledOnTouchOutside(false);
        rateus.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateus.setContentView(R.layout.popup_rate_us);
        rateus.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ImageView rlLater = rateus.findViewById(R.id.ivLater);

        ImageView btRate = rateus.findViewById(R.id.ivRateNow);
        View.OnClickListener onClickListener = v -> onRateDialogClick(rateus, rlLater, btRate, v);
        rlLater.setOnClickListener(onClickListener);
        btRate.setOnClickListener(onClickListener);

        // Once the stored count is above 2 or a rate button was tapped, back press closes every
        // activity in this task instead of asking.
        if (GarmeViaUtils.getRateCount() > 2 || rateClicked) {
            exitRequested = true;
            finishAffinity();
        } else {
            GarmeViaUtils.setupDialog(rateus);
            rateus.show();

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Replaces the VM policy with one that has no checks or penalties, which also clears the
        // platform default that throws when a file URI leaves the app.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Constructed for its side effects only; the GarmeViaUtils static calls below rely on it.
        new GarmeViaUtils(this);


        GarmeViaUtils.setupActivity(MainActivity.this, true);

        loadBannerAd();

        // Registered before init() so the shared-image path can launch the crop screen through it.
        cropLauncher = ResultLauncher.register(this);

        moreButton = findViewById(R.id.ivMore);

        startButton = findViewById(R.id.ivStart);

        myPhotoButton = findViewById(R.id.ivMyPhoto);


        moreButton.setOnClickListener(createClickListener());

        startButton.setOnClickListener(createClickListener());

        myPhotoButton.setOnClickListener(createClickListener());
        // Runs last, after the buttons and cropLauncher exist, since its result path uses
        // cropLauncher.
        init();
    }

    /**
     * Request codes map to actions: 201 gallery, 202 camera, 203 my photos, 204 shared image. An
     * empty result array, as after a cancelled request, leaves both flags false and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean anyDenied = false, lastGranted = false;
        String deniedPermission = "";
        // Only the last grant result decides lastGranted, while any single denial sets anyDenied
        // and keeps the last denied name; with one permission per request these agree.
        for (int i = 0; i <grantResults.length ; i++) {
            lastGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                anyDenied = true;
                deniedPermission = permissions[i];
            }
        }
        // When the system will no longer show a rationale, the user is sent to settings instead of
        // seeing the retry dialog. Code 201 and any unknown code use the default gallery message.
        if (anyDenied) {
            if (!shouldShowRequestPermissionRationale(deniedPermission)) {
                GarmeViaUtils.openPermissionSettings(this);
            } else {
                String message = "Without this permission the app is unable to access photo from gallery";
                if (requestCode == 202) {
                    message = "Without this permission the app is unable to open camera";
                } else if (requestCode == 203) {
                    message = "Without this permission the app is unable to open my photo";
                } else if (requestCode == 204) {
                    message = "Without this permission the app is unable to access selected photo";
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission Denied");
                builder.setMessage(message);
                builder.setPositiveButton("RE-TRY", (dialog, which) -> onRetryPermission(requestCode, dialog, which));
                builder.show();

            }
        }

        // A grant reruns the action tied to its request code.
        if (lastGranted) {
            if (requestCode == 201) {
                launchGalleryPicker();
            } else if (requestCode == 202) {
                launchCamera();
            } else if (requestCode == 203) {
                // Cleared so the re-issued click is not dropped by the 500 ms guard, since the
                // permission dialog can return within that window.
                mClickBlocked = false;
                myPhotoButton.callOnClick();
            } else if (requestCode == 204) {
                init();
            }
        }
    }
}
