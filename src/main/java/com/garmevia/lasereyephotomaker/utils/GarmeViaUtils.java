/*
 * Gathers helpers for permissions, window setup, the keyboard, stored settings and bitmap work.
 * The constructor stores a private SharedPreferences file and the folder path in static fields.
 * The setting getters and setters read those fields, while the bitmap helpers need only their
 * arguments.
 */
package com.garmevia.lasereyephotomaker.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * App-wide helpers. The constructor keeps the settings store and the resource folder that the
 * static calls use, so it runs before them (MainActivity.onCreate).
 */
public class GarmeViaUtils {
    /**
     * Only a path under the app's internal files folder; nothing here creates the folder.
     */
    public static File garmeViaDir;
    /**
     * Null until the constructor runs, so the setting calls below throw NullPointerException
     * before then.
     */
    private static SharedPreferences preferences;

    public GarmeViaUtils(Context context) {
        preferences = context.getSharedPreferences("garmevia", Context.MODE_PRIVATE);
        garmeViaDir = new File(context.getFilesDir(), "GarmeVia");
    }

    /** True when every permission is already granted; otherwise asks for them and returns false. */
    public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Requests the whole list as soon as one permission is missing. The answer comes
                // to the activity's onRequestPermissionsResult with requestCode.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public static void openPermissionSettings(Activity activity) {
        // Opens the system details screen for this app, where the user can grant permissions by
        // hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static void setupActivity(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setupDialog(Dialog dialog) {
        // Sizes the dialog window to its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static boolean isResourceDownloaded() {
        // Returns false until the flag has been set.
        return preferences.getBoolean("resourceDownloaded", false);
    }

    public static void setResourceDownloaded(boolean downloaded) {
        // apply() saves in the background without blocking.
        preferences.edit().putBoolean("resourceDownloaded", downloaded).apply();
    }

    public static int getRateCount() {
        return preferences.getInt("rateCount", 0);
    }

    public static void setRateCount(int count) {
        preferences.edit().putInt("rateCount", count).apply();
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, e.g. 24 dp at density 2.75 is 66 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Scales the bitmap to fit inside width by height, keeping its ratio. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // The smaller ratio wins, which may also enlarge the bitmap. For example, 4000x3000 into
        // 1080x1080 gives scale 0.27 and a 1080x810 result. Each side is at least 1 px.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static Bitmap captureView(View view) {
        // The view must be laid out, since createBitmap rejects a zero width or height. draw
        // paints the view at its current size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void showKeyboard(Context context, EditText editText) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, EditText editText) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /** The image's EXIF data, or null where none can be read. */
    public static ExifInterface getExifInterface(Context context, Uri uri) {
        // Any failure, including a stream that cannot be opened, gives null.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return new ExifInterface(input);
        } catch (Exception e) {
            return null;
        }
    }

    /** Turns the bitmap upright as its EXIF orientation says. */
    public static Bitmap rotateImageIfRequired(Context context, Bitmap bitmap, Uri uri) throws IOException {
        int degrees;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // A missing tag reads as ORIENTATION_NORMAL.
            switch (new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                // Every other orientation, flips included, returns the same bitmap unchanged.
                default: return bitmap;
            }
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtered rotation into a new bitmap; 90 and 270 swap width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap decodeBitmap(ContentResolver contentResolver, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        // BitmapFactory returns null when the data cannot be decoded. The options are passed
        // through as given.
        return BitmapFactory.decodeStream(contentResolver.openInputStream(uri), null, options);
    }

    /** Maps value in 0..max onto from..to. */
    public static float interpolate(int max, int value, float from, float to) {
        // For example, max 100, value 25, from 0 to 2 gives 0.5. A value beyond max extrapolates
        // past to.
        return from + (to - from) * value / max;
    }
}
