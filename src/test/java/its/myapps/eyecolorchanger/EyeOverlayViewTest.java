/*
 * Opens the outline screen through EditorFlow and tests EyeOverlayView through its fields. It
 * covers the code hitTestHandle returns for a touch point, how drags are clamped, and what
 * survives recreation of the activity. The four corner handles are stored as y values, with the
 * left and right edges at center.x minus and plus radius.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The outline's rules: which handle a touch takes, how far each handle may go, and its state kept across recreation. */
@RunWith(RobolectricTestRunner.class)
public class EyeOverlayViewTest {

    @Test
    public void hitTestPicksTheHandleUnderTheFinger() throws Exception {
        EyeOverlayView eye = EditorFlow.overlay(EditorFlow.toOutline(EditorFlow.openEditor()));
        float left = eye.center.x - eye.radius, right = eye.center.x + eye.radius, y = eye.center.y;
        // Each row is x, y and expected code. The corner handles give 3, 9, 5 and 17, the bare
        // left edge 1 and the right edge 33. A point just inside the circle gives 64, and the far
        // corner at 0,0 gives 1.
        float[][] cases = {{left, eye.topLeftHandle, 3}, {left, eye.bottomLeftHandle, 9}, {left, y, 1},
                {right, y, 33}, {right, eye.topRightHandle, 5}, {right, eye.bottomRightHandle, 17},
                {eye.center.x + 5, y - 5, 64}, {0, 0, 1}};
        for (float[] c : cases) {
            assertEquals(c[0] + "," + c[1], (int) c[2], eye.hitTestHandle(c[0], c[1]));
        }
    }

    @Test
    public void handlesStayWithinTheirLimits() throws Exception {
        EyeOverlayView eye = EditorFlow.overlay(EditorFlow.toOutline(EditorFlow.openEditor()));
        float tolerance = 20 * eye.getResources().getDisplayMetrics().density;
        PointF c = eye.center;
        // A drag above the circle's top stops the top-left handle at center.y minus radius.
        EditorFlow.drag(eye, c.x - eye.radius, eye.topLeftHandle, c.x - eye.radius, c.y - eye.radius - 15);
        assertEquals(c.y - eye.radius, eye.topLeftHandle, 0);
        // The bottom-right handle cannot rise above the centre line, so a drag to 10 above it
        // stops at center.y.
        EditorFlow.drag(eye, c.x + eye.radius, eye.bottomRightHandle, c.x + eye.radius, c.y - 10);
        assertEquals(c.y, eye.bottomRightHandle, 0);

        // Dragging the right edge past the view caps the radius at half the view width; dragging
        // it inward stops at twice the 20 dp touch tolerance.
        EditorFlow.drag(eye, c.x + eye.radius, c.y, eye.getWidth() + 50, c.y);
        assertEquals(eye.getWidth() / 2f, eye.radius, 0);
        EditorFlow.drag(eye, c.x + eye.radius, c.y, c.x + 5, c.y);
        assertEquals(2 * tolerance, eye.radius, 0);

        // Moving the centre toward the corner stops where the circle touches both edges, at
        // (radius, radius), and carries the handles along by the same offset.
        float offset = eye.center.y - eye.topLeftHandle;
        EditorFlow.drag(eye, eye.center.x, eye.center.y, 5, 5);
        assertEquals(new PointF(eye.radius, eye.radius), eye.center);
        assertEquals(offset, eye.center.y - eye.topLeftHandle, 0.01);
    }

    @Test
    public void outlineSurvivesRecreation() throws Exception {
        ActivityController<SelectAndPlaceEyeActivity> controller = EditorFlow.startEditor();
        View outline = EditorFlow.toOutline(controller.get());
        EyeOverlayView eye = EditorFlow.overlay(outline);
        outline.findViewById(R.id.next).performClick();
        // leftEyeLoc is read after Next has moved the outline to the right eye, whose handle is
        // then dragged.
        float[] left = eye.leftEyeLoc;
        EditorFlow.drag(eye, eye.center.x + eye.radius, eye.bottomRightHandle, eye.center.x + eye.radius, eye.center.y + eye.radius);

        // After recreation the right eye, its centre and its moved handle must come back, and the
        // left eye's location must reach the lens screen's arguments.
        controller.recreate();
        outline = EditorFlow.screen(controller.get(), "select_eye");
        EyeOverlayView restored = EditorFlow.overlay(outline);
        assertEquals("R", restored.eyeSide);
        assertEquals(eye.center, restored.center);
        assertEquals(eye.center.y + eye.radius, restored.bottomRightHandle, 0);
        outline.findViewById(R.id.next).performClick();
        EditorFlow.screen(controller.get(), "place_eye");
        assertArrayEquals(left, EditorFlow.fragment(controller.get(), "place_eye").getArguments().getFloatArray("leftEye"), 0.01f);
    }
}
