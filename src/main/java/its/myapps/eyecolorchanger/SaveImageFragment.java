/*
 * Shows the edited bitmap from the host SelectAndPlaceEyeActivity and, for users who are not pro,
 * lays a semi-transparent watermark over it; it also saves the picture as a JPEG in the shared
 * Pictures folder. A gallery click calls saveImage, which builds a Callable and hands it to
 * AsyncTaskRunner; its result then goes through onImageSaved to showSavedDialog, and the dialog's
 * OK button either opens the image or first tries an interstitial. The watermark can be removed
 * through an options dialog that offers either a pro upgrade or a rewarded video, whose rewarded
 * callback reaches the dialog through actionListener and saves with no watermark. The context set
 * in onAttach, the watermarkOverlay set in setBitmap and the actionListener set when the dialog is
 * built are shared state, so attachment must happen before onCreateView and before any save.
 */
package its.myapps.eyecolorchanger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import billing.AdRemovalStatus;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

public class SaveImageFragment extends Fragment implements View.OnClickListener, SelectAndPlaceEyeActivity.BitmapCallback, RewardedVideoListener {

    /**
     * Set in onAttach and never cleared here; each use casts it to SelectAndPlaceEyeActivity, so
     * the fragment must be hosted by that activity.
     */
    private Context context;
    private View rootView;
    /**
     * Stays null until the save-options dialog is first built, and until then the rewarded-video
     * callbacks do nothing; each new dialog replaces it.
     */
    private ActionListener actionListener;
    /**
     * A transparent bitmap the same size as the shown image, holding only the scaled watermark, so
     * a save can draw it at 0,0.
     */
    private Bitmap watermarkOverlay;
    /**
     * The path of the last successful save, read when the saved dialog's OK button is pressed.
     */
    private String dialogImgPath;
    private AdRemovalStatus adRemovalStatus;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Decodes the asset again on every call; it returns null when the asset cannot be opened.
     */
    private Bitmap getWaterMark() {

        try (InputStream istr = context.getAssets().open("watermark7.png")) {
            return BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void setBitmap(Bitmap bitmap) {
        // With no bitmap there is nothing to show or save, so the fragment removes itself from the
        // back stack.
        if (bitmap == null) {
            ((SelectAndPlaceEyeActivity) context).getSupportFragmentManager().popBackStack();
            return;
        }
        ((ImageView) rootView.findViewById(R.id.img_image)).setImageBitmap(bitmap);
        // The watermark overlay and its remove button exist only while ads are not removed.
        // watermarkOverlay stays null otherwise, so a save that draws the watermark depends on this
        // branch having run.
        if (!adRemovalStatus.isPro()) {
            watermarkOverlay = createWatermarkOverlay(bitmap);
            ((ImageView) rootView.findViewById(R.id.imgWaterMark)).setImageBitmap(watermarkOverlay);
            rootView.findViewById(R.id.remove_waterMark).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.remove_waterMark).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.save_to_gallery).setOnClickListener(this);
    }

    /**
     * Creates a MediaStore record under Pictures/<save_directory> and writes the bitmap into it as
     * JPEG at quality 70, then returns the record's content URI as a string. RELATIVE_PATH needs
     * API 29, and saveImage calls this only on that branch. Any IOException deletes the record and
     * is rethrown, and the stream is closed in finally on both paths.
     */
    private String insertImageToMediaStore(Context context, Bitmap bitmap, String fileName) throws IOException {
        String relLocation = Environment.DIRECTORY_PICTURES + File.separator + context.getString(R.string.save_directory);

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relLocation);

        ContentResolver resolver = context.getContentResolver();
        OutputStream stream = null;
        Uri uri = null;

        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            stream = resolver.openOutputStream(uri);
            if (stream == null) {
                throw new IOException("Failed to get output stream.");
            }
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)) {
                throw new IOException("Failed to save bitmap.");
            }

            return uri.toString();

        } catch (IOException e) {
            // drop the half-written record before rethrowing
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * A new dialog is built on each call, and actionListener is replaced with one bound to it, so
     * ad callbacks only reach the latest dialog; both handlers check isShowing because a callback
     * may arrive after it is gone.
     */
    private void showSaveOptionsDialog() {
        // custom dialog
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_save_image_option);

        dialog.findViewById(R.id.pro_linear).setOnClickListener(v -> onProClick(dialog, v));

        dialog.findViewById(R.id.watch_linear).setOnClickListener(v -> onWatchClick(dialog, v));

        dialog.findViewById(R.id.close).setOnClickListener(v -> closeDialog(dialog, v));

        actionListener = new ActionListener() {
            @Override
            public void onAdStateChanged() {
                if (dialog.isShowing()) {
                    dialog.findViewById(R.id.ad_progressBar).setVisibility(View.GONE);
                    dialog.findViewById(R.id.watch_icon).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRewarded() {
                saveImage(true);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        dialog.show();
    }

    private void onProClick(Dialog dialog, View view) {
        ((SelectAndPlaceEyeActivity) context).openProActivation();
        dialog.dismiss();
    }

    /**
     * If a video is ready it plays at once; if not, a load is requested, this fragment is
     * registered again as the listener, and the icon gives way to a spinner until an availability
     * change or a show failure calls onAdStateChanged.
     */
    private void onWatchClick(Dialog dialog, View view) {
        if (IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo();
        } else {
            IronSource.loadRewardedVideo();
            IronSource.setRewardedVideoListener(this);
            dialog.findViewById(R.id.ad_progressBar).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.watch_icon).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.save_opt, container, false);


        // Must be created before setBitmap, which reads it to decide whether to build the
        // watermark.
        adRemovalStatus = new AdRemovalStatus(context);

        setBitmap(((SelectAndPlaceEyeActivity) context).getSavedBitmap());

        // Only non-pro users take rewarded-video callbacks from the time the view is made.
        if (!adRemovalStatus.isPro()) {
            IronSource.setRewardedVideoListener(this);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // A destroyed screen no longer takes the rewarded-video callbacks.
        IronSource.setRewardedVideoListener(null);
        super.onDestroy();
    }

    /**
     * Scales the watermark asset to a sixth and a half of the source width and draws it near the
     * lower right corner with alpha 170 of 255. For example, a 1300-wide source gives wMarkSize
     * 200; a 400-wide asset then gets scale 0.5 and becomes 200 wide, and x = 1300 - 250 = 1050,
     * leaving a right margin of a quarter of its width. The bottom margin uses 1.3, so it is 0.3
     * of the scaled height.
     */
    public Bitmap createWatermarkOverlay(Bitmap source) {

        final Bitmap waterMark = getWaterMark();

        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        float wMarkSize = bitmap.getWidth() / 6.5f;

        // Keeps the scale factor above zero, since a zero scale would ask createBitmap for an
        // empty result.
        if (wMarkSize <= 0) {
            wMarkSize = 0.1f;
        }


        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAlpha(170);
        paint.setFilterBitmap(true);

        Matrix matrix = new Matrix();

        float scale = wMarkSize / waterMark.getWidth();

        matrix.setScale(scale, scale);

        Bitmap scaledWatermark = Bitmap.createBitmap(waterMark, 0, 0, waterMark.getWidth(), waterMark.getHeight(), matrix, true);

        canvas.drawBitmap(scaledWatermark, bitmap.getWidth() - (scaledWatermark.getWidth() * 1.25f), bitmap.getHeight() - (scaledWatermark.getHeight() * 1.3f), paint);
        return bitmap;
    }

    public void showSavedDialog(String imgPath, boolean success, boolean isShowAd) {
        // A failed save shows nothing; on success the path is stored on both the fragment and the
        // activity's pendingFilePath, and the media scanner is told about it.
        if (success) {
            dialogImgPath = imgPath;
            ((SelectAndPlaceEyeActivity) this.context).pendingFilePath = imgPath;
            new AlertDialog.Builder(this.context)
                    .setCancelable(false)
                    .setMessage(context.getResources().getString(R.string.your_pic_has_saved_to))
                    .setPositiveButton(context.getResources().getString(android.R.string.ok),
                            (di, i) -> onSaveDialogConfirm(isShowAd, di, i))
                    .create().show();
            scanMediaFile(imgPath);
        }
    }

    public void hideWatermark() {
        rootView.findViewById(R.id.imgWaterMark).setVisibility(View.GONE);
        rootView.findViewById(R.id.remove_waterMark).setVisibility(View.GONE);
    }

    @Override
    public void deliver(Bitmap bitmap) {
    }

    @Override
    public void onClick(View view) {
        // Any other view id is ignored.
        if (view.getId() == R.id.remove_waterMark) {
            showSaveOptionsDialog();
        } else if (view.getId() == R.id.save_to_gallery) {
            // Pro users pass true, so their save has no watermark and no interstitial; others pass
            // false.
            saveImage(adRemovalStatus.isPro());
        }
    }

    @Override
    public void onRewardedVideoAdStarted() {

    }

    @Override
    public void onRewardedVideoAdEnded() {

    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        // Rewards that arrive before any options dialog was built are dropped.
        if (actionListener != null) {
            actionListener.onRewarded();
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        // A show failure tells the user and resets the dialog's icon so they can try again.
        if (actionListener != null) {
            Toast.makeText(context, "Sorry, Sever is too busy. Please try again!", Toast.LENGTH_SHORT).show();
            actionListener.onAdStateChanged();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean b) {
        // Runs for both true and false, so the spinner is cleared either way.
        if (actionListener != null) {
            actionListener.onAdStateChanged();
        }
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {

    }

    public void openImage(String path) {
        // Returns quietly when the fragment has not yet been attached.
        if (context == null) {
            return;
        }
        ((SelectAndPlaceEyeActivity) context).launchSaveActivity(path);
    }

    private static void closeDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    private void onSaveDialogConfirm(boolean isShowAd, DialogInterface di, int i) {
        // When isShowAd is true the image opens at once; otherwise the activity is asked to try an
        // interstitial, and the image opens here only if that call returns true.
        if (isShowAd || ((SelectAndPlaceEyeActivity) context).tryShowInterstitial(this)) {
            openImage(dialogImgPath);
        }
    }

    private void onImageSaved(boolean isShowAd, String imgPath) {
        // A null path stands for a failed save.
        showSavedDialog(imgPath, imgPath != null, isShowAd);
    }

    /**
     * The work runs inside a Callable given to AsyncTaskRunner, and the returned path, or null on
     * any failure, goes to onImageSaved with the same isShowAd. The image is copied and drawn onto
     * a fresh ARGB_8888 canvas so the watermark can be drawn over it without touching the
     * activity's bitmap.
     */
    void saveImage(final boolean isShowAd) {

        Callable<String> callable = new Callable<String>() {
            // Starts false, so any path that never sets it makes call return null.
            private boolean isImgSaveSuccess;

            @Override
            public String call() throws Exception {
                Bitmap copy = ((SelectAndPlaceEyeActivity) getActivityContext(SaveImageFragment.this)).getSavedBitmap().copy(Bitmap.Config.ARGB_8888, false);

                // copy returns null when the bitmap cannot be copied, and that counts as a failed
                // save.
                if (copy == null) {
                    return null;
                }
                Bitmap result = Bitmap.createBitmap(copy.getWidth(), copy.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);
                canvas.drawBitmap(copy, 0f, 0f, paint);
                // overlay the watermark unless it was removed
                if (!isShowAd) {
                    canvas.drawBitmap(getWatermarkOf(SaveImageFragment.this), 0, 0, paint);
                }

                String path;
                //inserting to media store
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The name carries the time only to the second, so two saves in the same
                    // second get the same name.
                    SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH);
                    Date date = new Date();
                    String name = "Brightlake_" + s.format(date) + ".jpg";
                    // insert to media store here
                    try {
                        path = insertImageOf(SaveImageFragment.this, getActivityContext(SaveImageFragment.this), result, name);
                        isImgSaveSuccess = true;
                    } catch (IOException e) {
                        path = null;
                        e.printStackTrace();
                    }
                } else {
                    // Before API 29 the file is written straight into the public
                    // Pictures/<save_directory> folder, which is created first; if mkdirs fails
                    // the save fails.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).toString()
                            + File.separator + getActivityContext(SaveImageFragment.this).getString(R.string.save_directory));

                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            return null;
                        }
                    }
                    String fileName;
                    FileOutputStream fileOutputStream = null;
                    try {
                        SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH);
                        Date date = new Date();
                        fileName = "Brightlake_" + s.format(date) + ".jpg";
                        path = dir.getAbsolutePath() + "/" + fileName;
                        fileOutputStream = new FileOutputStream(path);
                        // The compress result alone decides success here, while the path string is
                        // set even when compress returns false.
                        isImgSaveSuccess = result.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                        fileOutputStream.close();
                    } catch (Exception e) {
                        path = null;
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                        e.printStackTrace();
                    }
                }
                // Returns the content URI string on API 29 and above and a file path on older
                // ones.
                return isImgSaveSuccess ? path : null;
            }
        };
        new AsyncTaskRunner().execute(callable, s -> onImageSaved(isShowAd, s));
    }

    /**
     * These static helpers read the fragment's fields at call time, so the Callable sees the
     * current context and watermark.
     */
    static Context getActivityContext(SaveImageFragment fragment) {
        return fragment.context;
    }

    static Bitmap getWatermarkOf(SaveImageFragment fragment) {
        return fragment.watermarkOverlay;
    }

    static String insertImageOf(SaveImageFragment fragment, Context context, Bitmap result, String fileName) throws IOException {
        return fragment.insertImageToMediaStore(context, result, fileName);
    }
}
