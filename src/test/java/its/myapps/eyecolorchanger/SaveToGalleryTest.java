/*
 * Drives the editor from crop to the lens screen and presses save, with a content provider
 * registered under the MediaStore authority so the written picture can be read back. The test
 * checks the result screen and its watermark offer dialog: watching the rewarded video shows a
 * spinner until the icon returns, and the pro option opens the subscription screen. Saving then
 * inserts one JPEG row, and the AlertDialog that follows starts SaveActivity with the row's URI.
 * That activity's home result, handed back to the editor, finishes it.
 */
package its.myapps.eyecolorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import its.myapps.eyecolorchanger.inapp.ProActivationSubscriptionActivity;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Save shows the watermarked result, writes a JPEG through MediaStore and opens it in SaveActivity. */
@RunWith(RobolectricTestRunner.class)
public class SaveToGalleryTest {

    /** Stands in for the device's media store: keeps the inserted rows and serves each as a real file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each insert appends here and gets the new row count as its id, so the first saved
         * picture is id 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        /**
         * Maps a URI to a cache file named after its last segment, so ".../media/1" becomes
         * "media_1"; openFile, delete and the test share this mapping, so bytes written through
         * the URI can be read straight from disk.
         */
        File file(Uri uri) {
            return new File(getContext().getCacheDir(), "media_" + uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A write mode such as "w" creates and truncates the file, so no file has to exist
            // before the app writes.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return file(uri).delete() ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Expects an ImageView holding a BitmapDrawable; any other drawable fails the cast.
     */
    private static Bitmap shown(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    @Test
    public void savedPictureOpensInSaveActivityAndHomeClosesTheEditor() throws Exception {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        SelectAndPlaceEyeActivity editor = EditorFlow.openEditor();
        EditorFlow.toLens(editor).findViewById(R.id.save).performClick();
        EditorFlow.waitFor(() -> EditorFlow.fragment(editor, "save_eye") != null);
        View result = EditorFlow.fragment(editor, "save_eye").getView();
        // The save screen is added over the lens screen, which stays in the manager but hidden.
        assertTrue(EditorFlow.fragment(editor, "place_eye").isHidden());
        Bitmap picture = shown(result.findViewById(R.id.img_image));
        // The rendered result is 1080 pixels wide, and the watermark image is built at the same
        // width.
        assertEquals(1080, picture.getWidth());
        assertEquals(picture.getWidth(), shown(result.findViewById(R.id.imgWaterMark)).getWidth());

        result.findViewById(R.id.remove_waterMark).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.watch_linear).performClick();
        // Until the rewarded video reports its state, the spinner replaces the play icon.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.ad_progressBar).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.watch_icon).getVisibility());
        EditorFlow.waitFor(() -> offer.findViewById(R.id.watch_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, offer.findViewById(R.id.ad_progressBar).getVisibility());
        offer.findViewById(R.id.pro_linear).performClick();
        // The pro option starts the subscription screen for a result rather than a plain start.
        assertEquals(ProActivationSubscriptionActivity.class.getName(), shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());

        result.findViewById(R.id.save_to_gallery).performClick();
        // A dialog other than the offer appears only once the save has finished.
        EditorFlow.waitFor(() -> ShadowDialog.getLatestDialog() != offer);
        assertEquals(1, media.rows.size());
        Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        byte[] bytes = Files.readAllBytes(media.file(saved).toPath());
        // Every JPEG begins with the bytes FF D8; read big-endian, the first two bytes must give
        // 0xFFD8.
        assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
        Bitmap jpeg = BitmapFactory.decodeFile(media.file(saved).getPath());
        assertEquals(picture.getHeight(), jpeg.getHeight());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted, so the started intent is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(saved.toString(), open.getStringExtra("file_name"));
        SaveActivity saveActivity = Robolectric.buildActivity(SaveActivity.class, open).setup().get();
        assertEquals(jpeg.getWidth(), shown(saveActivity.findViewById(R.id.img_image)).getWidth());
        saveActivity.findViewById(R.id.btn_home).performClick();
        assertTrue(saveActivity.isFinishing());
        assertEquals(457856, shadowOf(saveActivity).getResultCode());
        // Robolectric does not deliver activity results by itself, so the home result 457856 is
        // passed to the editor by hand.
        shadowOf(editor).receiveResult(open, shadowOf(saveActivity).getResultCode(), null);
        assertTrue(editor.isFinishing());
    }
}
