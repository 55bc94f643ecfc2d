package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.util.BitmapFileHelper;

/** J5: flip and rotate change the crop screen's picture; Done saves the crop as JPEG and opens the detect screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CropTest {

    private static void assertDarkAt(SelectAndPlaceEyeActivity editor, int x, int y) {
        assertTrue("dark at " + x + "," + y, Color.red(EditorFlow.cropImage(editor).getPixel(x, y)) < 100);
    }

    @Test
    public void flipRotateAndDoneSaveTheCrop() throws Exception {
        BitmapFileHelper files = new BitmapFileHelper(RuntimeEnvironment.getApplication());
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        new Canvas(photo).drawRect(0, 0, 100, 75, new Paint());
        try (FileOutputStream out = new FileOutputStream(files.getCamFile())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SelectAndPlaceEyeActivity editor = EditorFlow.openEditor(
                new Intent(RuntimeEnvironment.getApplication(), SelectAndPlaceEyeActivity.class));
        assertDarkAt(editor, 10, 10);
        editor.findViewById(R.id.horizontalFlip).performClick();
        assertDarkAt(editor, 390, 10);
        editor.findViewById(R.id.verticalFlip).performClick();
        assertDarkAt(editor, 390, 290);
        editor.findViewById(R.id.rotate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, EditorFlow.cropImage(editor).getWidth());
        assertDarkAt(editor, 10, 390);

        EditorFlow.toDetect(editor);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files.getCropFile().getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertTrue(bounds.outHeight > bounds.outWidth);
    }
}
