/*
 * The gallery path: the gallery button starts a GET_CONTENT picker for result, and a content URI
 * returned to it makes the home screen start the editor, whose crop image keeps the 240x320 size.
 * A second test covers the storage permission. The home screen requests it on start, and a denied
 * result leads to a dialog whose positive button opens the app's details settings.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A photo picked from the gallery opens on the crop screen; the storage permission it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PickPhotoTest {

    @Test
    public void pickedPhotoOpensOnCropScreen() throws Exception {
        StartActivity home = EditorFlow.home();
        home.findViewById(R.id.gallery_linear).performClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // receiveResult delivers the result to the home screen as the answer to the picker intent
        // started above.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(EditorFlow.contentPhoto(240, 320)));

        // The editor is started for result only after the picked image comes back.
        Intent editor = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SelectAndPlaceEyeActivity.class.getName(), editor.getComponent().getClassName());
        Bitmap shown = EditorFlow.cropImage(EditorFlow.startEditor(editor).get());
        assertEquals("240x320", shown.getWidth() + "x" + shown.getHeight());
    }

    /** A storage permission refused for good brings the dialog that opens the app's settings. */
    @Test
    public void permissionRefusedForGoodLeadsToSettings() {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Robolectric records a permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS, so this shows the home screen asks on start.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The result is delivered by hand with the recorded request code and permissions, and with
        // every permission denied.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Idling lets the dialog the denial posts appear before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }
}
