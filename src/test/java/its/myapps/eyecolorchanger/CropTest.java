/*
 * Drives the crop screen through EditorFlow. Each flip or rotate button must change the matrix the
 * crop image is drawn with, which is read back from Robolectric's recorded drawing description.
 * Done must then write the crop file as a JPEG, checked by its first two bytes, and keep the
 * rotated portrait shape.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.BitmapFileHelper;

/** Flip and rotate transform the crop screen's picture; Done saves the crop as JPEG and opens the detect screen. */
@RunWith(RobolectricTestRunner.class)
public class CropTest {

    /**
     * Compares only the end of the description, so earlier drawing steps in it are left unchecked.
     */
    private static void assertTransformEndsWith(SelectAndPlaceEyeActivity editor, String last) {
        String drawn = shadowOf(EditorFlow.cropImage(editor)).getDescription();
        assertTrue(drawn, drawn.endsWith(last + "]] with filter"));
    }

    @Test
    public void flipRotateAndDoneSaveTheCrop() throws Exception {
        BitmapFileHelper files = new BitmapFileHelper(RuntimeEnvironment.getApplication());
        SelectAndPlaceEyeActivity editor = EditorFlow.openEditor();
        editor.findViewById(R.id.horizontalFlip).performClick();
        assertTransformEndsWith(editor, "scale -1.0 1.0");
        editor.findViewById(R.id.verticalFlip).performClick();
        assertTransformEndsWith(editor, "scale -1.0 1.0, rotate 0.0, scale 1.0 -1.0");
        editor.findViewById(R.id.rotate).performClick();
        // Rotation shows in the crop image only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTransformEndsWith(editor, "rotate 90.0, scale 1.0 1.0");
        // After a quarter turn the 400 by 300 photo is 300 wide.
        assertEquals(300, EditorFlow.cropImage(editor).getWidth());

        EditorFlow.toDetect(editor);
        byte[] crop = Files.readAllBytes(files.getCropFile().toPath());
        // 0xFFD8 is the JPEG start-of-image marker, built from the first two bytes masked to
        // unsigned values.
        assertEquals(0xFFD8, (crop[0] & 0xFF) << 8 | crop[1] & 0xFF);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files.getCropFile().getPath(), bounds);
        // Only the bounds are decoded; height above width shows the saved crop kept the turn.
        assertTrue(bounds.outHeight > bounds.outWidth);
    }
}
