/*
 * Finds the launcher activity through the package manager instead of naming a class, so the test
 * follows whatever the manifest declares, and expects it to be SplashScreen. After one second of
 * main-looper time the splash must have started StartActivity and be finishing. The home screen is
 * then built from that same intent, and each of six buttons must be shown; their resource entry
 * names are printed.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app started from its launcher reaches the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherReachesHomeScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent's component names the launcher class, which is loaded reflectively and
        // checked to be an Activity subclass before it is built.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertEquals(SplashScreen.class, splash.getClass());

        // The splash waits a second, then its interstitial fails to load and it moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building the home screen from the splash's own intent keeps any extras the splash put on
        // it.
        StartActivity home = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        int[] buttons = {R.id.camera_linear, R.id.gallery_linear, R.id.share, R.id.menu_privacy, R.id.love, R.id.goPro};
        StringBuilder shown = new StringBuilder();
        for (int id : buttons) {
            View button = home.findViewById(id);
            assertTrue(button.isShown());
            // The resource entry names are gathered only for the printed summary; a hidden button
            // has already failed the assertion above.
            shown.append(' ').append(home.getResources().getResourceEntryName(id));
        }
        System.out.println("Reached " + home.getClass().getSimpleName() + ", home screen with:" + shown);
    }
}
