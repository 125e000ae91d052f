/*
 * Each test starts with resources not yet downloaded and a small 60 × 40 PNG to pick, then presses
 * Done in the crop. It then checks whether the editor starts, whether the download flag is set and
 * what lands in GarmeViaUtils.garmeViaDir. A stub server on port 8765 serves the real resources.
 * With no server, or with one that returns a body that is not a zip, the flag stays unset.
 */
package com.garmevia.lasereyephotomaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garmevia.lasereyephotomaker.utils.GarmeViaUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import stubs.ResourceServer;

/** The first crop's Done downloads the editor's resources from the resource server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private MainActivity home;
    private File photoFile;

    @Before
    public void openHome() throws Exception {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        photoFile = TestSupport.writePng(new File(home.getExternalFilesDir(null), "pick.png"), TestSupport.pattern(60, 40));
    }

    /**
     * Picks the photo and finishes its crop with Done.
     */
    private void cropDone() {
        TestSupport.finishCrop(home, TestSupport.pickFromGallery(home, photoFile), R.id.ivDone);
    }

    private void cropDoneWithTheServerUp() throws Exception {
        HttpServer server = ResourceServer.start(8765);
        try {
            cropDone();
            // The editor starts only after the background download ends, so the test polls. peek
            // leaves the intent in place, and the next line consumes it so later checks see only
            // newer starts.
            TestSupport.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null
                    && shadowOf(home).peekNextStartedActivity().getComponent().getClassName().equals(EditorActivity.class.getName()));
            shadowOf(home).getNextStartedActivity();
        } finally {
            // Stopped even on failure, so the port is free for the next server on 8765.
            server.stop(0);
        }
    }

    @Test
    public void firstCropDownloadsAndUnpacksTheResourcesAndLaterCropsDoNot() throws Exception {
        assertFalse(GarmeViaUtils.isResourceDownloaded());
        cropDoneWithTheServerUp();
        assertTrue(GarmeViaUtils.isResourceDownloaded());
        String[] folders = GarmeViaUtils.garmeViaDir.list();
        Arrays.sort(folders);
        assertArrayEquals(new String[]{"LaserEyes", "font", "gradients", "stickers"}, folders);
        assertEquals(3, new File(GarmeViaUtils.garmeViaDir, "font").list().length);
        // The downloaded zip is removed from the cache after unpacking.
        assertFalse(new File(home.getCacheDir(), "GarmeVia.zip").exists());

        // No server is running now, so the editor starting shows that no second download was
        // tried.
        cropDone();
        assertEquals(EditorActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableServerOrBadZipShowsAMessageAndTheNextTrySucceeds() throws Exception {
        // No server is listening, so the connection fails.
        cropDone();
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"));
        assertFalse(TestSupport.started(home, EditorActivity.class));
        assertFalse(GarmeViaUtils.isResourceDownloaded());

        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        broken.createContext("/", exchange -> {
            // Status 200 with a 9-byte body that is not a zip: the fetch succeeds and only the
            // unpacking finds nothing.
            exchange.sendResponseHeaders(200, 9);
            exchange.getResponseBody().write("not a zip".getBytes());
            exchange.close();
        });
        broken.start();
        try {
            // Cleared so the wait below sees only the new toast.
            ShadowToast.reset();
            cropDone();
            TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        } finally {
            broken.stop(0);
        }
        assertFalse(TestSupport.started(home, EditorActivity.class));
        assertFalse(GarmeViaUtils.isResourceDownloaded());

        // A success after both failures shows that they left nothing behind to block a later try.
        cropDoneWithTheServerUp();
        assertTrue(GarmeViaUtils.isResourceDownloaded());
    }
}
