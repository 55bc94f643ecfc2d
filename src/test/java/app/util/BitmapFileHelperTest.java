package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of BitmapFileHelper: sample size, scale and rotate, and its files. */
@RunWith(RobolectricTestRunner.class)
public class BitmapFileHelperTest {
    private final BitmapFileHelper helper = new BitmapFileHelper(RuntimeEnvironment.getApplication());

    /** The sample size halves while both decoded sides stay at or above the request. */
    @Test
    public void sampleSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 400;
        options.outHeight = 300;
        assertEquals(4, BitmapFileHelper.calculateInSampleSize(options, 100, 70));
        assertEquals(1, BitmapFileHelper.calculateInSampleSize(options, 400, 300));
    }

    /** The box is swapped for a quarter turn, the scale comes first, and 90 turns clockwise. */
    @Test
    public void scaleAndRotate() {
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        assertSame(source, helper.scaleAndRotate(source, 400, 300, ExifInterface.ORIENTATION_UNDEFINED));
        Bitmap scaled = helper.scaleAndRotate(source, 200, 200, ExifInterface.ORIENTATION_UNDEFINED);
        assertEquals(200, scaled.getWidth());
        assertEquals(150, scaled.getHeight());

        Bitmap turned = helper.scaleAndRotate(source, 192, 108, ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals(81, turned.getWidth());
        assertEquals(108, turned.getHeight());
        assertTrue(shadowOf(turned).getDescription().endsWith("post=[scale 0.27 0.27, rotate 90.0]] with filter"));
    }

    /** Created files sit where the getters look and start empty; a copy fills one whole. */
    @Test
    public void filesAreCreatedEmptyWhereTheyAreRead() throws Exception {
        Files.write(helper.getCropFile().toPath(), new byte[]{1, 2, 3});
        assertEquals(helper.getCropFile(), helper.createCropFile());
        assertEquals(0, helper.getCropFile().length());
        assertEquals(helper.getCamFile(), helper.createCamFile());
        assertEquals(helper.getCustomCamFile(), helper.createCustomCamFile());

        byte[] data = new byte[3000];
        data[2999] = 7;
        helper.copyStreamToFile(new ByteArrayInputStream(data), helper.getCamFile());
        assertArrayEquals(data, Files.readAllBytes(helper.getCamFile().toPath()));
    }
}
