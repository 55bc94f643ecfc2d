package app.util;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crop rect keeps the picture's aspect ratio, fitted and centred in the area. */
@RunWith(RobolectricTestRunner.class)
public class CropRectCalculatorTest {

    @Test
    public void fitsAndCentresEitherWay() {
        assertEquals(new RectF(218.75f, 0, 781.25f, 1000), CropRectCalculator.computeCropRect(1080, 1920, 1000, 1000));
        assertEquals(new RectF(0, 100, 400, 400), CropRectCalculator.computeCropRect(400, 300, 400, 500));
    }
}
