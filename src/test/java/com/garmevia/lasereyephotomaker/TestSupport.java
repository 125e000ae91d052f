package com.garmevia.lasereyephotomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garmevia.lasereyephotomaker.utils.GarmeViaUtils;
import com.garmevia.lasereyephotomaker.utils.ZipDownloadTask;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ResourceServer;

/** Steps of the app as a user takes them, shared by the tests. */
final class TestSupport {
    private TestSupport() {
    }

    /** Lets the given time pass on the main thread. */
    static void idleFor(long millis) {
        // Runs every main-thread task due within that time, on the paused looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, while background tasks work. */
    static void waitUntil(BooleanSupplier condition) {
        // Waits up to 60 s of real time; the 10 ms sleep gives background threads time to post
        // their results.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /** Opens the activity that the given one started last, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the intent off the queue, so a second call sees the next start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A photo whose every pixel differs from its neighbours. */
    static Bitmap pattern(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red follows x, green follows y, blue is (7x + 13y) % 256; in a 300 px wide
                // photo, x = 150 gives red 127.
                bitmap.setPixel(x, y, Color.rgb(x * 255 / width, y * 255 / height, (x * 7 + y * 13) % 256));
            }
        }
        return bitmap;
    }

    /** Start, Gallery, and the picker hands back the photo: returns the crop screen's intent. */
    static Intent pickFromGallery(MainActivity home, File photo) {
        // The write permission is granted before Start is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idleFor(600); // past the home screen's tap guard
        home.findViewById(R.id.ivStart).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ivGl).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The picker's answer is a file URI to the photo.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return cropIntent(home);
    }

    static Intent cropIntent(MainActivity home) {
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        return crop;
    }

    /** Opens the crop screen, presses the button and hands its result back to the home screen. */
    static void finishCrop(MainActivity home, Intent cropIntent, int button) {
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        crop.findViewById(button).performClick();
        // Whatever result the crop screen set goes back to the home screen.
        shadowOf(home).receiveResult(cropIntent, shadowOf(crop).getResultCode(), null);
    }

    /** Whether the activity has started one of the given type, taking its started intents. */
    static boolean started(Activity from, Class<? extends Activity> type) {
        boolean found = false;
        // Drains every started intent; implicit intents have no component and never match.
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            found |= intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName());
        }
        return found;
    }

    /** Installs the served resources, then opens the editor on the photo and waits for it to settle. */
    static EditorActivity openEditor(Bitmap photo) throws Exception {
        new GarmeViaUtils(RuntimeEnvironment.getApplication());
        // The server is stopped in the finally block even when the wait fails, so the next test
        // can use port 8765 again.
        HttpServer server = ResourceServer.start(8765);
        // An array, since the lambda can only change a final variable's contents.
        boolean[] unpacked = {false};
        try {
            new ZipDownloadTask(RuntimeEnvironment.getApplication(), "GarmeVia.zip", "bxzhfm8ro78f942a9", () -> unpacked[0] = true).execute();
            waitUntil(() -> unpacked[0]);
        } finally {
            server.stop(0);
        }
        // Set before the activity is built.
        EditorActivity.currentBitmap = photo;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        idleFor(600);
        // Settled means 12 effect previews exist and the laser eyes tool is active.
        waitUntil(() -> editor.effectBitmaps != null && editor.effectBitmaps.size() == 12 && editor.ivLaserEyes.isActivated());
        return editor;
    }

    /** Scrolls the strip to the item and returns its view. */
    static View item(RecyclerView strip, int position) {
        // A RecyclerView binds only the items it lays out; without the scroll, the holder lookup
        // finds nothing for an off-screen position.
        strip.scrollToPosition(position);
        idleFor(100);
        return strip.findViewHolderForAdapterPosition(position).itemView;
    }

    static Bitmap astronaut() throws Exception {
        try (InputStream input = TestSupport.class.getResourceAsStream("/astronaut.png")) {
            return BitmapFactory.decodeStream(input);
        }
    }

    static File writePng(File file, Bitmap bitmap) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    /** A finger from one point of the view to another. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // Four moves in equal quarters at times 1 to 4, then the up at 5; 100 to 40 passes 85, 70
        // and 55.
        long time = 0;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 5, MotionEvent.ACTION_UP, toX, toY, 0));
        idleFor(0);
    }

    /** Writes what the activity shows to target/screens/NAME.png. */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the window's whole view tree into the bitmap.
        root.draw(new android.graphics.Canvas(bitmap));
        writePng(new File("target/screens/" + name + ".png"), bitmap);
    }
}
