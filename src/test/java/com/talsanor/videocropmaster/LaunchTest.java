/*
 * Checks the start-up path under Robolectric: the application object is VideoApplication and has
 * initialised the image loader, and the activity named by the launch intent is the splash screen.
 * After 1200 ms of main-looper time the splash screen starts StartPageActivity, finishes, and
 * raises adShowCount from 0 to 1.
 */
package com.talsanor.videocropmaster;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talsanor.videocropmaster.activity.MySplashScreenActivity;
import com.talsanor.videocropmaster.activity.StartPageActivity;
import com.talsanor.videocropmaster.custom.VideoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsSplashThenOpensStartPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VideoApplication);
        assertTrue(ImageLoader.getInstance().isInited());

        // adShowCount is static, so it is reset to make the final check count only this launch.
        MySplashScreenActivity.adShowCount = 0;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest through the package manager rather than being
        // named, so the test follows whatever the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        assertTrue(splash instanceof MySplashScreenActivity);

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartPageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(1, MySplashScreenActivity.adShowCount);
    }
}
