package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.BitmapFileHelper;

/** The camera writes its photo to the app's FileProvider Uri and the editor opens with IMAGE_PATH. */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {

    @Test
    public void takenPhotoOpensInEditor() throws Exception {
        StartActivity home = EditorFlow.home();
        home.findViewById(R.id.camera_linear).performClick();
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(home.getPackageName() + ".provider", output.getAuthority());
        try (OutputStream out = home.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);

        Intent editor = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SelectAndPlaceEyeActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(new BitmapFileHelper(home).getCamFile().getAbsolutePath(), editor.getStringExtra("IMAGE_PATH"));
        Bitmap shown = EditorFlow.cropImage(EditorFlow.startEditor(editor).get());
        assertEquals("320x240", shown.getWidth() + "x" + shown.getHeight());
    }
}
