/*
 * Drives the home screen's share, privacy, love and Back handling in one Robolectric run, reading
 * each launched intent from the activity's shadow in the order it was started. Share must produce
 * a chooser wrapping text that ends with the web store link, and privacy must open
 * AboutPreferencesActivity. Love first targets the store URI, then the web link once a browser is
 * registered for that link. Back shows a rating dialog whose neutral button opens the web link;
 * after that, two presses close enough together finish the activity.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Share, privacy, love and Back on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeExtrasTest {

    /** Each extra button opens its screen; Back asks for a rating until given, then exits on a quick second press. */
    @Test
    public void homeExtrasOpenTheirScreensAndBackExits() {
        Application app = RuntimeEnvironment.getApplication();
        // The web and store strings share the package name and differ only in scheme and host, so
        // each assertion tells which of the two targets love chose.
        String web = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
        String store = "market://details?id=" + app.getPackageName();
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);

        home.findViewById(R.id.share).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(web));

        home.findViewById(R.id.menu_privacy).performClick();
        assertEquals(AboutPreferencesActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.love).performClick();
        assertEquals(store, shadow.getNextStartedActivity().getDataString());
        // With activity checking on, starting an intent that nothing resolves throws, so the
        // second love click can only succeed by using the web link that the ResolveInfo below
        // makes resolvable.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        home.findViewById(R.id.love).performClick();
        assertEquals(web, shadow.getNextStartedActivity().getDataString());

        // The first Back shows the rating dialog. The main looper is idled after the neutral click
        // so the dismissal and the started intent are processed before they are checked.
        home.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(web, shadow.getNextStartedActivity().getDataString());

        // After the toast, 2100 ms pass, so the next press counts as a first press again and does
        // not finish. The following press comes 1500 ms later and finishes, so the exit window
        // lies between those two gaps.
        home.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
