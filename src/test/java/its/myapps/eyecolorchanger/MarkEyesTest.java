/*
 * Opens the editor on the detection screen and checks that EyeSelectionView shows the cropped
 * photo at the crop file's size with both markers in their default places. It then drags the
 * markers, one within the limits and one past them, and reads the points handed to the select_eye
 * screen in bitmap pixels. The screen-to-bitmap mapping is rebuilt with CropRectCalculator so the
 * expected values follow the same layout as the view. A second test checks that leaving during
 * detection dismisses the progress dialog.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.eyeview.EyeSelectionView;
import app.util.BitmapFileHelper;
import app.util.CropRectCalculator;

/** Both eye markers over the cropped photo, dragged, handed on in bitmap pixels. */
@RunWith(RobolectricTestRunner.class)
public class MarkEyesTest {

    @Test
    public void markersStartAtDefaultsMoveWithinLimitsAndOpenOutline() throws Exception {
        SelectAndPlaceEyeActivity activity = EditorFlow.openEditor();
        View detect = EditorFlow.toDetect(activity);
        EyeSelectionView marks = EditorFlow.overlay(detect);
        assertTrue(marks.isShown() && detect.findViewById(R.id.next).isEnabled());
        Bitmap bitmap = ((BitmapDrawable) marks.getDrawable()).getBitmap();
        Bitmap crop = BitmapFactory.decodeFile(new BitmapFileHelper(activity).getCropFile().getPath());
        assertEquals(crop.getWidth() + "x" + crop.getHeight(), bitmap.getWidth() + "x" + bitmap.getHeight());

        // Rectangle where the bitmap sits inside the view. Its width divided by the bitmap width
        // gives the screen pixels per bitmap pixel.
        RectF image = CropRectCalculator.computeCropRect(bitmap.getWidth(), bitmap.getHeight(), marks.getWidth(), marks.getHeight());
        float scale = image.width() / bitmap.getWidth();
        float handle = activity.getResources().getDimension(R.dimen.dp15);
        // The drags start at the default marker positions: one eighth of the image width either
        // side of centre, a quarter of the height down, offset by the handle size.
        float leftX = image.centerX() - image.width() / 8, rightX = image.centerX() + image.width() / 8;
        float y = image.top + image.height() / 4 + handle;

        EditorFlow.drag(marks, leftX, y, leftX - 20, y + 10);
        // The right marker is dragged to x 0 and below the image. The expected result keeps it at
        // least one handle right of the left marker and one handle above the image bottom.
        EditorFlow.drag(marks, rightX, y, 0, image.bottom + 100);
        detect.findViewById(R.id.next).performClick();

        EditorFlow.screen(activity, "select_eye");
        assertFalse(EditorFlow.fragment(activity, "detect_eye").isAdded());
        Bundle eyes = EditorFlow.fragment(activity, "select_eye").getArguments();
        // The left marker moved by (-20, +10) screen pixels. Subtracting the image origin and
        // dividing by scale gives bitmap pixels; for example, at scale 0.5, 20 screen pixels equal
        // 40 bitmap pixels.
        assertArrayEquals(new float[]{(leftX - 20 - image.left) / scale, (y + 10 - image.top) / scale}, eyes.getFloatArray("leftEye"), 0.01f);
        assertArrayEquals(new float[]{(leftX - 20 + handle - image.left) / scale, (image.height() - handle) / scale},
                eyes.getFloatArray("rightEye"), 0.01f);
    }

    /** Going back while the eyes are still being detected closes the progress dialog. */
    @Test
    public void leavingWhileDetectingClosesTheProgressDialog() throws Exception {
        SelectAndPlaceEyeActivity activity = EditorFlow.openEditor();
        EditorFlow.toDetect(activity);
        DetectEyeFragment detect = (DetectEyeFragment) EditorFlow.fragment(activity, "detect_eye");
        // Detection is started by hand, with the fragment passed as its own argument, so the
        // progress dialog is up before Back.
        detect.startDetection(detect);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The immediate pop removes the fragment synchronously, so the dialog state can be
        // asserted right after.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertFalse(detect.isAdded() || progress.isShowing());
    }
}
