/*
 * Shows one saved photo, whose path comes in extra "p1", and offers share and delete. On Android R
 * and later, delete asks the system through a MediaStore request answered in onActivityResult; on
 * older versions it removes the file and its MediaStore row directly. Both paths set RESULT_OK
 * before leaving. Leaving goes through onBackPressed, which holds a progress dialog for one second
 * and then calls finishAfterAd. That method may open MyPhotoActivity, shows the interstitial if it
 * is loaded, and finishes. The interstitial starts loading in onCreate and reloads itself after
 * each show or failure.
 */
package com.garmevia.lasereyephotomaker;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PreviewActivity extends AppCompatActivity {
    ImageView backButton,shareButton,deleteButton,previewImage;
    String photoPath;
    private MaxAdView bannerAd;
    private MaxInterstitialAd interstitialAd;
    /**
     * Counts consecutive interstitial load failures; it sets the retry delay and goes back to 0
     * after a successful load.
     */
    private int failedLoadCount =0;
    private long lastClickTime=0;
    private boolean clickBlocked=false;
    /**
     * Runs one second after onBackPressed. When the launching intent set "p2" to true, it opens
     * MyPhotoActivity first; the interstitial, if ready, is shown before finish closes this
     * screen.
     */
    private void finishAfterAd(ProgressDialog progressDialog) {
        progressDialog.dismiss();
        if(getIntent().getBooleanExtra("p2",false)){
            startActivity(new Intent(this,MyPhotoActivity.class));
        }
        showInterstitial();
        finish();
    }

    /**
     * Above Q, the delete waits for the system dialog and onActivityResult. On older versions the
     * file and its MediaStore row, matched by DATA path, are removed at once, and RESULT_OK is set
     * before leaving so the gallery reloads.
     */
    private void confirmDelete(DialogInterface dialogInterface, int i) {
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q){
            List<Uri> urlList=new ArrayList<>();
            urlList.add(getMediaUri(this,new File(photoPath)));
            requestDelete(urlList);
        }
        else {
            new File(photoPath).delete();
            String where = MediaStore.Images.Media.DATA + "=?";
            String[] selectionArgs = new String[]{photoPath};
            ContentResolver contentResolver = getContentResolver();
            contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
            Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            onBackPressed();
        }
    }

    /**
     * A click is dropped when it comes within 500 ms of the last handled one. Nothing here resets
     * clickBlocked, so the guard depends only on time.
     */
    private void handleClick(View view) {
        if(SystemClock.elapsedRealtime()-lastClickTime<500&&clickBlocked){
            return;
        }
        lastClickTime=SystemClock.elapsedRealtime();
        clickBlocked=true;
        if(view==backButton){
            onBackPressed();
        }else if(view==shareButton){
            Intent shareIntent=new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_TEXT,"I created photo using "+getString(R.string.app_name)+" this amazing app. Click to link download now.\nhttp://play.google.com/store/apps/details?id="+getPackageName());
            // Receiving apps get a content URI of this app's provider, with permission to read it.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(photoPath)));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(shareIntent);
        }else if(view==deleteButton){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to delete?");
            builder.setPositiveButton("Yes", (dialogInterface, i) -> {
                confirmDelete(dialogInterface, i);
            });
            builder.setNegativeButton("No", null);
            builder.show();
        }
    }
    private View.OnClickListener createClickListener() {
        return it -> handleClick(it);
    }
    /**
     * Code 102 routes the system's answer to onActivityResult. If sending fails, the exception is
     * ignored, so the photo and the screen both stay.
     */
    private void requestDelete(List<Uri> listUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent deleteIntent = MediaStore.createDeleteRequest(this.getContentResolver(),listUri);
            try {
                startIntentSenderForResult(deleteIntent.getIntentSender(), 102, null,
                            0, 0, 0);
            } catch (IntentSender.SendIntentException ignored) {
            }
        }
    }
    /**
     * Returns the existing row's _ID URI, or else a newly inserted row's URI for an existing file,
     * or else null.
     */
    public Uri getMediaUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        }else {
            if (cursor != null) cursor.close();
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        return null;
    }
    /**
     * Adds a full-width banner to ad_view_container and starts loading it; the listener callbacks
     * are empty.
     */
    public void loadBannerAd() {
        bannerAd=new MaxAdView(getResources().getString(R.string.app_id_banner_applovin),this);
        bannerAd.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
            }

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

        });

        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        int height = getResources().getDimensionPixelSize(R.dimen.banner_height);
        bannerAd.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        ViewGroup adViewContainer = findViewById(R.id.ad_view_container);
        adViewContainer.addView(bannerAd);
        bannerAd.loadAd();
    }
    /**
     * Starts loading as soon as it is created, so an ad may be ready by the time the user leaves
     * the screen.
     */
    public void loadInterstitialAd() {
        interstitialAd = new MaxInterstitialAd(getString(R.string.app_id_fullscrenn_applovin), this);
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // Reset retry attempt
                failedLoadCount = 0;
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                // Retry with exponentially growing delays, capped at 64 seconds

                failedLoadCount++;

                // Example: failure 1 waits 2^1 = 2 s, failure 3 waits 8 s, and failure 7 uses
                // min(6, 7) = 6 and waits 64 s.
                long delayMillis = TimeUnit.SECONDS.toMillis( ( long ) Math.pow( 2, Math.min( 6, failedLoadCount ) ) );

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A closed preview stops retrying.
                        if (!isDestroyed()) interstitialAd.loadAd();
                    }
                }, delayMillis );
            }

            @Override
            public void onAdDisplayed(final MaxAd ad) {}

            @Override
            public void onAdClicked(final MaxAd ad) {}

            @Override
            public void onAdHidden(final MaxAd ad) {
                // Interstitial ad is hidden. Pre-load the next ad
                interstitialAd.loadAd();
            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                // Interstitial ad failed to display; load the next ad
                interstitialAd.loadAd();
            }
        });

        // Load the first ad
        interstitialAd.loadAd();
    }
    /**
     * When no ad is ready, nothing is shown and finishAfterAd still finishes.
     */
    private void showInterstitial() {
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
        }
    }
    /**
     * On RESULT_OK from the system delete dialog, this toasts, sets RESULT_OK for the gallery and
     * leaves through onBackPressed; a cancel keeps the photo open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==102&&resultCode==RESULT_OK){
            Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            onBackPressed();
        }
    }

    /**
     * super is not called, so the screen closes only through finish in finishAfterAd after the
     * 1000 ms delay; the dialog cannot be cancelled during that time.
     */
    @Override
    public void onBackPressed() {
        ProgressDialog progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Showing ads...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Handler().postDelayed(() ->finishAfterAd(progressDialog),1000 );
    }

    /**
     * The banner follows setContentView because it attaches to ad_view_container. The photo is
     * decoded at full size from the "p1" path straight into the ImageView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        loadInterstitialAd();
        loadBannerAd();
        // An empty VM policy drops StrictMode's file-URI check.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        backButton=findViewById(R.id.ivBack);
        shareButton=findViewById(R.id.ivShare);
        deleteButton=findViewById(R.id.ivDelete);
        previewImage=findViewById(R.id.ivPreview);
        backButton.setOnClickListener(createClickListener());
        shareButton.setOnClickListener(createClickListener());
        deleteButton.setOnClickListener(createClickListener());
        photoPath=getIntent().getStringExtra("p1");
        previewImage.setImageBitmap(BitmapFactory.decodeFile(photoPath));
    }
}
