package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.util.BitmapFileHelper;

/** Test helper: writes test photos and walks the editor screen by screen, as a user does. */
final class EditorFlow {
    private EditorFlow() {
    }

    /** Writes a JPEG photo: a light face-coloured field with two dark eye spots. */
    static File writePhoto(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(230, 190, 160));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment fragment(SelectAndPlaceEyeActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The camera or gallery photo is in the camera file; the editor opens on the crop screen. */
    static SelectAndPlaceEyeActivity openEditor() throws IOException {
        writePhoto(new BitmapFileHelper(RuntimeEnvironment.getApplication()).getCamFile(), 400, 300);
        SelectAndPlaceEyeActivity activity = Robolectric.buildActivity(SelectAndPlaceEyeActivity.class).setup().get();
        waitFor(() -> ((com.edmodo.cropper.CropImageView) activity.findViewById(R.id.img_crop)).getCroppedImage() != null);
        return activity;
    }

    /** The view of the fragment shown under the tag, once it has loaded its picture. */
    static View screen(SelectAndPlaceEyeActivity activity, String tag) {
        waitFor(() -> fragment(activity, tag) != null && fragment(activity, tag).getView() != null
                && ((ViewGroup) fragment(activity, tag).getView().findViewById(R.id.fl_selectEye)).getChildCount() > 0);
        return fragment(activity, tag).getView();
    }

    /** Crop: Done saves the crop and opens the detect screen, with the markers placed. */
    static View toDetect(SelectAndPlaceEyeActivity activity) {
        activity.findViewById(R.id.done).performClick();
        return screen(activity, "detect_eye");
    }

    /** Detect: Next opens the outline screen on the left eye. */
    static View toOutline(SelectAndPlaceEyeActivity activity) {
        toDetect(activity).findViewById(R.id.next).performClick();
        return screen(activity, "select_eye");
    }

    /** Outline: Next on each eye opens the lens screen. */
    static View toLens(SelectAndPlaceEyeActivity activity) {
        View outline = toOutline(activity);
        outline.findViewById(R.id.next).performClick();
        outline.findViewById(R.id.next).performClick();
        return screen(activity, "place_eye");
    }
}
