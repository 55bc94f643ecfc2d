/*
 * Walks the outline screen. The eye overlay starts on the left eye with the marked point drawn at
 * its centre, and it stays centred after a relayout. next moves to the right eye and Back returns
 * to the left. Two more nexts reach place_eye, whose arguments hold seven floats per eye derived
 * from the marks. A second test checks that a photo decode finishing after the editor is destroyed
 * delivers nothing.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The left eye is outlined, then the right, with Back in between, and both go to the lens screen. */
@RunWith(RobolectricTestRunner.class)
public class OutlineEyesTest {

    @Test
    public void leftThenRightThenLensScreen() throws Exception {
        SelectAndPlaceEyeActivity activity = EditorFlow.openEditor();
        View outline = EditorFlow.toOutline(activity);
        Bundle marked = EditorFlow.fragment(activity, "select_eye").getArguments();
        EyeOverlayView eye = EditorFlow.overlay(outline);
        assertEquals("L", eye.eyeSide);
        assertTitle(activity, R.string.left_eye);
        assertCentred(eye, marked.getFloatArray("leftEye"));
        // Shrinks the view by 20 px and checks the centring again. The next layout adds the 20 px
        // back to the shrunk height, which restores the original size.
        eye.layout(0, 0, eye.getWidth(), eye.getHeight() - 20);
        assertCentred(eye, marked.getFloatArray("leftEye"));
        eye.layout(0, 0, eye.getWidth(), eye.getHeight() + 20);

        outline.findViewById(R.id.next).performClick();
        assertEquals("R", eye.eyeSide);
        assertTitle(activity, R.string.right_eye);
        // Back is handled inside the outline screen and returns to the left eye instead of leaving
        // the screen.
        activity.onBackPressed();
        assertEquals("L", eye.eyeSide);
        assertTitle(activity, R.string.left_eye);

        // The first next moves from the left eye to the right; the second leaves for place_eye.
        outline.findViewById(R.id.next).performClick();
        outline.findViewById(R.id.next).performClick();
        EditorFlow.screen(activity, "place_eye");
        Bundle outlined = EditorFlow.fragment(activity, "place_eye").getArguments();
        for (String side : new String[]{"leftEye", "rightEye"}) {
            float[] values = outlined.getFloatArray(side);
            // Values 0 and 1 are the centre, within 1 px of the mark. Value 2 is one eighth of the
            // gap between the marks' x; for marks at x 100 and 260 it is 20. Values 3 and 4 lie
            // above the centre and values 5 and 6 below it.
            assertEquals(7, values.length);
            assertEquals(marked.getFloatArray(side)[0], values[0], 1);
            assertEquals(marked.getFloatArray(side)[1], values[1], 1);
            assertEquals((marked.getFloatArray("rightEye")[0] - marked.getFloatArray("leftEye")[0]) / 8, values[2], 0.01);
            assertTrue(values[3] < values[1] && values[4] < values[1] && values[5] > values[1] && values[6] > values[1]);
        }
    }

    /** The eye's mark, in bitmap pixels, is drawn at the centre of the view. */
    private static void assertCentred(EyeOverlayView eye, float[] mark) {
        // The clone keeps mapPoints from changing the array held in the bundle.
        float[] point = mark.clone();
        eye.getImageMatrix().mapPoints(point);
        assertArrayEquals(new float[]{eye.getWidth() / 2f, eye.getHeight() / 2f}, point, 1);
    }

    /** A photo still decoding when the editor is closed is not handed to the closed editor. */
    @Test
    public void decodeEndingAfterTheEditorClosedIsDropped() throws Exception {
        ActivityController<SelectAndPlaceEyeActivity> controller = EditorFlow.startEditor();
        EditorFlow.toDetect(controller.get());
        List<Bitmap> delivered = new ArrayList<>();
        // Starts a decode with a collecting callback and then destroys the editor straight away,
        // before the decode can finish.
        controller.get().loadBitmapInBackground(delivered::add);
        controller.pause().stop().destroy();
        // Idles the main looper every 10 ms for one second of wall time, so any posted delivery
        // gets the chance to run.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(delivered.isEmpty());
    }

    private static void assertTitle(SelectAndPlaceEyeActivity activity, int eye) {
        assertTrue(activity.getSupportActionBar().getTitle().toString().startsWith(activity.getString(eye)));
    }
}
