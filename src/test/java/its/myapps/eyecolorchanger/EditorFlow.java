package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        return startEditor().get();
    }

    /** As openEditor, keeping the controller for recreation. */
    static ActivityController<SelectAndPlaceEyeActivity> startEditor() throws IOException {
        writePhoto(new BitmapFileHelper(RuntimeEnvironment.getApplication()).getCamFile(), 400, 300);
        return startEditor(new Intent(RuntimeEnvironment.getApplication(), SelectAndPlaceEyeActivity.class));
    }

    /** The editor opens from the intent the home screen started, on the crop screen with the camera file. */
    static ActivityController<SelectAndPlaceEyeActivity> startEditor(Intent intent) {
        ActivityController<SelectAndPlaceEyeActivity> controller = Robolectric.buildActivity(SelectAndPlaceEyeActivity.class, intent).setup();
        SelectAndPlaceEyeActivity activity = controller.get();
        waitFor(() -> cropImage(activity) != null
                && ((com.edmodo.cropper.CropImageView) activity.findViewById(R.id.img_crop)).getCroppedImage() != null);
        return controller;
    }

    /** The picture the crop screen shows, or null before it has loaded. */
    static Bitmap cropImage(SelectAndPlaceEyeActivity activity) {
        Drawable image = ((ImageView) activity.findViewById(com.edmodo.cropper.R.id.ImageView_image)).getDrawable();
        return image == null ? null : ((BitmapDrawable) image).getBitmap();
    }

    /** The home screen, with the storage permission granted. */
    static StartActivity home() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** A photo as another app offers it: a content Uri served by a FileProvider. */
    static Uri contentPhoto(int width, int height) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File file = writePhoto(new File(app.getFilesDir(), "shared.jpg"), width, height);
        return FileProvider.getUriForFile(app, app.getPackageName() + ".provider", file);
    }

    /** The view of the fragment shown under the tag, once it has loaded its picture. */
    static View screen(SelectAndPlaceEyeActivity activity, String tag) {
        waitFor(() -> fragment(activity, tag) != null && fragment(activity, tag).getView() != null
                && ((ViewGroup) fragment(activity, tag).getView().findViewById(R.id.fl_selectEye)).getChildCount() > 0);
        return fragment(activity, tag).getView();
    }

    /** The marker or outline view the screen shows over the photo. */
    @SuppressWarnings("unchecked")
    static <T extends View> T overlay(View screen) {
        return (T) ((ViewGroup) screen.findViewById(R.id.fl_selectEye)).getChildAt(0);
    }

    /** A one-finger drag on the view from one point to another. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        float[][] steps = {{MotionEvent.ACTION_DOWN, fromX, fromY}, {MotionEvent.ACTION_MOVE, toX, toY}, {MotionEvent.ACTION_UP, toX, toY}};
        for (float[] step : steps) {
            MotionEvent event = MotionEvent.obtain(0, 0, (int) step[0], step[1], step[2], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Draws the view once, as a frame on screen does, and returns what Robolectric's canvas recorded. */
    static String drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return shadowOf(bitmap).getDescription();
    }
}
