/*
 * Walks the lens screen's custom-eye cycle end to end while AdRemovalStatus counts checks. At
 * first Add goes straight to the image picker, later through a limit dialog, and finally to the
 * pro offer. A picked photo is cropped square in CustomEyeActivity and saved as an app file named
 * with the next number after the highest existing one, which the lens grid then lists first. Pro
 * status lets the new eye be drawn onto the photo, and a long press with a confirmed dialog
 * deletes only that file.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.edmodo.cropper.CropImageView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.util.BitmapFileHelper;
import billing.AdRemovalStatus;
import its.myapps.eyecolorchanger.inapp.ProActivationSubscriptionActivity;

/** Make a custom eye from the lens screen, use it, and delete it. */
@RunWith(RobolectricTestRunner.class)
public class CustomEyeTest {

    /** Limit dialog, picker, square crop, Save as the next abc_N, listed first, drawn for pro, deleted on long press. */
    @Test
    public void makeUseAndDeleteCustomEye() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two existing custom eyes numbered 9 and 10, so the grid starts with two items and the
        // next save must be abc_11.
        for (String name : new String[]{"abc_9", "abc_10"}) {
            try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
            }
        }
        SelectAndPlaceEyeActivity editor = EditorFlow.openEditor();
        View lens = EditorFlow.toLens(editor);
        ShadowActivity shadow = shadowOf(editor);
        AdRemovalStatus status = new AdRemovalStatus(context);
        ((TabLayout) lens.findViewById(R.id.tabs)).getTabAt(0).select();
        RecyclerView grid = lens.findViewById(R.id.eye_grid);
        // Tab 0 lists the custom eyes; the count is reached only after the main looper has run,
        // hence the wait.
        EditorFlow.waitFor(() -> grid.getAdapter().getItemCount() == 2);

        lens.findViewById(R.id.addCustomEye).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadow.getNextStartedActivityForResult().intent.getAction());
        // With no checks recorded yet, Add opens the picker directly and the latest dialog is not
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After two checks, Add shows the limit dialog with three free custom eyes left instead of
        // opening the picker.
        status.check();
        status.check();
        lens.findViewById(R.id.addCustomEye).performClick();
        Dialog limit = ShadowDialog.getLatestDialog();
        assertEquals("3 free custom eyes left", ((TextView) limit.findViewById(R.id.alert_title)).getText().toString());
        // Continue on the limit dialog goes on to the same image picker.
        limit.findViewById(R.id.conti_nue).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());

        File picked = EditorFlow.writePhoto(new File(context.getCacheDir(), "picked.jpg"), 300, 200);
        // Returning a file Uri from the picker makes the editor start CustomEyeActivity for a
        // result.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent make = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CustomEyeActivity.class.getName(), make.getComponent().getClassName());

        CustomEyeActivity maker = Robolectric.buildActivity(CustomEyeActivity.class, make).setup().get();
        // Waits until the crop view can give a cropped image before pressing Done.
        EditorFlow.waitFor(() -> ((CropImageView) maker.findViewById(R.id.img_crop)).getCroppedImage() != null);
        maker.findViewById(R.id.done).performClick();
        // Done adds the createEye fragment, whose preview counts as ready once fl_selectEye has a
        // child.
        EditorFlow.waitFor(() -> maker.getSupportFragmentManager().findFragmentByTag("createEye") != null
                && ((ViewGroup) maker.findViewById(R.id.fl_selectEye)).getChildCount() > 0);
        BitmapFactory.Options square = new BitmapFactory.Options();
        square.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new BitmapFileHelper(context).getCustomCamFile().getPath(), square);
        // The custom camera file must hold a square crop, checked by decoding only its bounds.
        assertEquals(square.outWidth, square.outHeight);
        // The screen is drawn once, as a frame would be, before Save.
        EditorFlow.drawn(maker.getWindow().getDecorView());
        maker.findViewById(R.id.save).performClick();
        EditorFlow.waitFor(maker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        // Highest existing number 10 plus one gives abc_11.
        assertTrue(context.getFileStreamPath("abc_11").exists());
        // AdRemovalStatus counts three custom eyes after the save.
        assertEquals(3, status.getCustomEyeCount());

        // Delivering the result makes the lens grid reload, with the new eye first at position 0.
        shadow.receiveResult(make, Activity.RESULT_OK, null);
        EditorFlow.waitFor(() -> grid.getAdapter().getItemCount() == 3 && grid.findViewHolderForAdapterPosition(0) != null);
        View item = grid.findViewHolderForAdapterPosition(0).itemView;
        item.performClick();
        // Without pro, tapping the custom eye shows a dialog whose watch_linear row is visible,
        // rather than drawing the eye.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.watch_linear).isShown());
        // Two more checks move past the free limit, so Add now opens
        // ProActivationSubscriptionActivity instead of the picker.
        status.check();
        status.check();
        lens.findViewById(R.id.addCustomEye).performClick();
        assertEquals(ProActivationSubscriptionActivity.class.getName(),
                shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

        // With pro set, the same tap draws the eye onto the photo, so the recorded drawing must
        // change.
        status.setPro(true);
        View photo = ((ViewGroup) lens.findViewById(R.id.fl_selectEye)).getChildAt(0);
        String before = EditorFlow.drawn(photo);
        item.performClick();
        assertFalse(before.equals(EditorFlow.drawn(photo)));

        // Long press asks for confirmation; the positive button deletes the file and the grid
        // drops back to two items.
        item.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorFlow.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertFalse(context.getFileStreamPath("abc_11").exists());
        // Only the chosen eye is deleted; abc_10 stays.
        assertTrue(context.getFileStreamPath("abc_10").exists());
    }
}
