/*
 * Finds the launcher activity through the manifest, runs it on Robolectric's clock and checks the
 * hand-off to MainActivity. A second test covers the shortcut taken when
 * MainActivity.exitRequested is already set. Both tests write that static flag before building the
 * splash.
 */
package com.garmevia.lasereyephotomaker;

import static com.garmevia.lasereyephotomaker.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: the manifest's launcher opens, its splash plays for 3 s and the home
 * screen follows. Run by name, it is the README's start command and leaves a screenshot of each
 * screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsSplashThenHome() throws Exception {
        // A value left true by another test would make the splash skip straight to home.
        MainActivity.exitRequested = false;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(SplashActivity.class.getName(), launcher.activityInfo.name);

        // Loaded by the manifest's class name, so the test starts whichever activity the launcher
        // entry names.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> splashClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity splash = Robolectric.buildActivity(splashClass, launch).setup().get();
        ImageView logo = splash.findViewById(R.id.iv1);
        // The GIF arrives through Glide, so the screenshot waits until it is in place.
        TestSupport.waitUntil(() -> logo.getDrawable() instanceof GifDrawable);
        TestSupport.screenshot(splash, "1-splash");
        // 2800 ms and then 300 ms more bracket the 3 s delay: nothing has started before it and
        // home has started after it.
        idleFor(2800);
        assertNull(shadowOf(splash).getNextStartedActivity());

        idleFor(300);
        MainActivity home = TestSupport.next(splash, MainActivity.class);
        TestSupport.screenshot(home, "2-home");
    }

    @Test
    public void splashOpensHomeAtOnceAfterAnExitRequest() {
        MainActivity.exitRequested = true;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Reset so later tests start with the flag clear.
        MainActivity.exitRequested = false;
    }
}
