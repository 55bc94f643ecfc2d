/*
 * Loads a camera photo, lets the user flip or rotate it and choose a crop area, then writes the
 * crop to a JPEG file and opens the eye detection screen. Decoding and saving each run on a
 * one-off single-thread executor while a progress dialog shows. Each result is posted back to the
 * main looper, where the dialog is dismissed and a BitmapPointsListener or BitmapListener callback
 * carries the flow on. context is set in onAttach and is cast to Activity, and to
 * SelectAndPlaceEyeActivity where the activity's own methods are needed.
 */
package its.myapps.eyecolorchanger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AdBannerManager;
import app.util.BitmapFileHelper;

import com.edmodo.cropper.CropImageView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CropFragment extends Fragment implements BitmapPointsListener, BitmapListener, View.OnClickListener {

    private Context context;
    private CropImageView cropView;
    /**
     * Set only by onBitmapReady. While it is null, the flip and rotate buttons do nothing.
     */
    private Bitmap sourceBitmap;
    private BitmapFileHelper imageFileHelper;
    private final Matrix flipMatrix = new Matrix();
    /**
     * Set by onDoneClicked and reused by cropAndSave when already present.
     */
    private Bitmap croppedBitmap;
    /**
     * Written on the save worker thread and read in notifySaveDone after the post back to the main
     * thread. Each save starts by resetting it to false.
     */
    boolean saveSucceeded = false;

    /**
     * Decodes in two passes. The first reads only the bounds so a sample size can be chosen
     * against the helper's maximum size, which serves as both width and height limit. The second
     * decodes the subsampled pixels, and scaleAndRotate then gets the EXIF orientation, or
     * ORIENTATION_UNDEFINED when EXIF can't be read. It returns null when the decode fails or the
     * size step throws a NullPointerException; onImageDecoded turns that into an error toast and a
     * finished activity.
     */
    private Bitmap decodeScaledImage(String path) {
        int maxImgSize = 0;
        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, decodeOpts);
        try {
            maxImgSize = imageFileHelper.getMaxImageSize(this.context);
            decodeOpts.inSampleSize = BitmapFileHelper.calculateInSampleSize(decodeOpts, maxImgSize, maxImgSize);
        } catch (NullPointerException e) {
            return null;
        }

        decodeOpts.inJustDecodeBounds = false;
        Bitmap imageBitmap = BitmapFactory.decodeFile(path, decodeOpts);
        if (imageBitmap == null) {
            return null;
        }
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap;

        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            bitmap = imageFileHelper.scaleAndRotate(imageBitmap, maxImgSize, maxImgSize, orientation);
        } else {
            bitmap = imageFileHelper.scaleAndRotate(imageBitmap, maxImgSize, maxImgSize, ExifInterface.ORIENTATION_UNDEFINED);
        }
        return bitmap;
    }

    private void onImageDecoded(ProgressDialog dialog, Bitmap bitmap, BitmapPointsListener listener) {
        // A result that arrives after the activity is destroyed is dropped; its dialog went with
        // the window.
        if (((Activity) this.context).isDestroyed())
            return;
        dialog.dismiss();
        if (bitmap != null)
            listener.onBitmapReady(bitmap);
        else {
            Toast.makeText(context, context.getString(R.string.error_loading_img), Toast.LENGTH_LONG).show();
            ((Activity) this.context).finish();
        }
    }

    /**
     * Runs on the executor thread. Only the decode happens here; all UI work is posted to the main
     * looper through handler.
     */
    private void decodeInBackground(Handler handler, ProgressDialog dialog, BitmapPointsListener listener) {
        Bitmap bitmap = decodeScaledImage(imageFileHelper.getCamFile().toString());

        handler.post(() -> onImageDecoded(dialog, bitmap, listener));
    }

    /**
     * On crop button Clicked - Crop And save the image
     */
    private void onDoneClicked(View v) {
        // Outside test mode the save starts at once. In test mode it starts here only when
        // tryShowInterstitial returns true; otherwise the crop kept in croppedBitmap is what
        // cropAndSave saves when it is called.
        croppedBitmap = cropView.getCroppedImage();

        // Show interstitial ad if available
        if (!AdBannerManager.getInstance().isTestMode() || ((SelectAndPlaceEyeActivity) context).tryShowInterstitial(this))
            saveBitmapAsync(croppedBitmap, this);
    }

    private void notifySaveDone(ProgressDialog dialog, BitmapListener listener) {
        // A result that arrives after the activity is destroyed is dropped; its dialog went with
        // the window.
        if (((Activity) this.context).isDestroyed())
            return;
        dialog.dismiss();
        // onBitmapSaved is given null because it ignores its argument and only switches screens.
        if (saveSucceeded)
            listener.onBitmapSaved(null);
    }

    private void saveBitmapInBackground(Bitmap bitmap, Handler handler, ProgressDialog dialog, BitmapListener listener) {
        File imageFile = imageFileHelper.createCropFile();
        // Reset before the write so a result left by an earlier save can't count for this one.
        saveSucceeded = false;

        // If no crop file can be created, nothing is written and saveSucceeded stays false. JPEG
        // quality is 90.
        if (bitmap != null && imageFile != null) {
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(imageFile);
                // compress returns false when the bitmap can't be written, and a
                // FileNotFoundException also leaves saveSucceeded false.
                saveSucceeded = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // A failure while closing is swallowed and doesn't change saveSucceeded.
                try {
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (Throwable t) {
                }
            }
        }

        // Update ui in main thread
        handler.post(() -> notifySaveDone(dialog, listener));
    }

    /**
     * Initialize view components in this view and set onclick listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crop_image, container, false);
        cropView = view.findViewById(R.id.img_crop);
        imageFileHelper = new BitmapFileHelper(this.context);

        // Initialize image Load
        loadImageAsync(this);

        // Setup button crop and save action
        view.findViewById(R.id.done).setOnClickListener(v -> onDoneClicked(v));

        // Setup vertical flip, horizontal flip and rotate actions.
        view.findViewById(R.id.verticalFlip).setOnClickListener(this);
        view.findViewById(R.id.horizontalFlip).setOnClickListener(this);
        view.findViewById(R.id.rotate).setOnClickListener(this);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Track App logs
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "CropActivity");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "CropActivity");
        FirebaseAnalytics.getInstance(this.context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * The executor runs this one decode task. Calling shutdown right after execute still lets the
     * queued task run, and then the thread ends. The dialog is indeterminate and not cancelable,
     * and onImageDecoded dismisses it.
     */
    public void loadImageAsync(BitmapPointsListener listener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        ProgressDialog dialog = ProgressDialog.show(this.context, "", this.context.getResources().getString(R.string.please_wait), true);

        executor.execute(() -> decodeInBackground(handler, dialog, listener));
        executor.shutdown();
    }

    /**
     * Reuses the crop already taken by onDoneClicked and crops the view only when none exists yet.
     */
    void cropAndSave() {
        if (croppedBitmap == null) {
            croppedBitmap = cropView.getCroppedImage();
        }

        saveBitmapAsync(croppedBitmap, this);
    }

    // Called once the cropped image is saved; opens the eye detection screen
    @Override
    public void onBitmapSaved(Bitmap bitmap) {
        // Nothing happens while this fragment is being removed or after the activity state is
        // saved, since committing a transaction then throws an IllegalStateException.
        if (!this.isRemoving()) {
            final FragmentManager fragmentManager = ((SelectAndPlaceEyeActivity) context).getSupportFragmentManager();
            if (fragmentManager.isStateSaved())
                return;

            // Perform the FragmentTransaction to load the new fragment
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            DetectEyeFragment fragment = new DetectEyeFragment();

            // The crop screen is hidden rather than replaced, and the transaction goes on the back
            // stack, so Back shows it again with its view intact. The new fragment is added under
            // the tag detect_eye.
            transaction.hide(this);
            transaction.add(R.id.main_Content, fragment, "detect_eye");
            transaction.addToBackStack(null);
            // Commit the transaction
            if (!fragmentManager.isStateSaved())
                transaction.commit();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        sourceBitmap = bitmap;
        if (cropView != null) {
            // The view shows a read-only RGB_565 copy, while sourceBitmap keeps the decoded bitmap
            // for the flip and rotate buttons.
            cropView.setImageBitmap(this.sourceBitmap.copy(Bitmap.Config.RGB_565, false));
        }
    }

    /**
     * Left empty; from this listener, the fragment only uses onBitmapReady.
     */
    @Override
    public void onPointsSelected(Bitmap bitmap, PointF first, PointF second) {
    }

    /**
     * Uses the same executor and dialog pattern as loadImageAsync; notifySaveDone dismisses the
     * dialog.
     */
    public void saveBitmapAsync(Bitmap bitmap, BitmapListener listener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        ProgressDialog dialog = ProgressDialog.show(this.context, "", this.context.getResources().getString(R.string.please_wait), true);
        executor.execute(() -> saveBitmapInBackground(bitmap, handler, dialog, listener));
        executor.shutdown();
    }

    @Override
    public void onClick(View v) {
        if (sourceBitmap == null)
            return;

        // Each button passes sourceBitmap, which is never replaced here, with its own three
        // numeric arguments to transformBitmap, and shows the bitmap that comes back.
        if (v.getId() == R.id.horizontalFlip)
            cropView.setImageBitmap(BitmapFileHelper.transformBitmap(this.flipMatrix, sourceBitmap, 0, -1, 1));
        else if (v.getId() == R.id.verticalFlip)
            cropView.setImageBitmap(BitmapFileHelper.transformBitmap(this.flipMatrix, sourceBitmap, 0, 1, -1));
        else if (v.getId() == R.id.rotate)
            cropView.setImageBitmap(BitmapFileHelper.transformBitmap(this.flipMatrix, sourceBitmap, 90, 1, 1));

    }
}
