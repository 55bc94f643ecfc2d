/*
 * Sends a SEND image intent and a VIEW image intent through the manifest's chosen activity, which
 * must be SplashScreen. Each follows the splash to StartActivity, which must start the editor for
 * result. The editor's crop image must keep the source photo's size. A SEND with no stream must
 * show the load-error toast and start nothing.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** An image shared or opened with the app reaches the editor through the splash and home screens. */
@RunWith(RobolectricTestRunner.class)
public class OpenImageTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Delivers the intent to the activity the manifest picks for it and follows it to the home screen. */
    private StartActivity deliver(Intent intent) {
        // setPackage changes the intent itself, limiting resolution to this app before the splash
        // is built from it.
        assertEquals(SplashScreen.class.getName(),
                app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0).activityInfo.name);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        // One second of main-looper time lets the splash move on, as it does on a normal launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent home = shadowOf(splash).getNextStartedActivity();
        shadowOf(splash).clearNextStartedActivities();
        // The home screen is built from the splash's intent, so any image data the splash carried
        // over reaches it.
        return Robolectric.buildActivity(StartActivity.class, home).setup().get();
    }

    private static void assertEditorShows(StartActivity home, String size) {
        Intent editor = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SelectAndPlaceEyeActivity.class.getName(), editor.getComponent().getClassName());
        Bitmap shown = EditorFlow.cropImage(EditorFlow.startEditor(editor).get());
        assertEquals(size, shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void sharedOrViewedImageReachesEditor() throws Exception {
        // Write permission is granted first, so the home screen goes straight to the image rather
        // than asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        // new Intent(send) copies the base intent, so send itself stays without a stream for the
        // error case below.
        assertEditorShows(deliver(new Intent(send).putExtra(Intent.EXTRA_STREAM, EditorFlow.contentPhoto(300, 200))), "300x200");
        assertEditorShows(deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(EditorFlow.contentPhoto(200, 300), "image/*")), "200x300");

        // A SEND with type only and no EXTRA_STREAM gives the home screen no image.
        StartActivity home = deliver(send);
        assertEquals(app.getString(R.string.error_loading_img), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }
}
