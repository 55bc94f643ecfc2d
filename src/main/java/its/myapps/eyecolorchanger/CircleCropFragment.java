/*
 * Lets the user crop a square from the photo in the helper's custom-cam file, then saves the crop
 * and adds CreateEyeFragment. Loading runs loadImage, then decodeScaledBitmap on a worker thread,
 * then onBitmapReady on the main thread. Done runs onDoneClicked, saveToFile, saveBitmap on a
 * worker thread, then onSaveFinished and onBitmapSaved on the main thread. The fragment passes
 * itself as the listener for both chains, and every step uses the context captured in onAttach.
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

import app.util.BitmapFileHelper;

import com.edmodo.cropper.CropImageView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CircleCropFragment extends Fragment implements BitmapPointsListener, BitmapListener, View.OnClickListener {
    private CropImageView cropView;
    private BitmapFileHelper imageProcessor;
    /**
     * Captured in onAttach. Code below casts it to Activity and to CustomEyeActivity, so the host
     * must be a CustomEyeActivity.
     */
    private Context context;
    /**
     * The decoded, orientation-corrected image. It stays null until loading succeeds, and onClick
     * ignores taps until then.
     */
    private Bitmap sourceBitmap;
    private Bitmap croppedBitmap;

    /**
     * One Matrix instance, handed to transformBitmap by every flip and rotate tap.
     */
    private final Matrix matrix = new Matrix();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.circle_crop_image, container, false);
        cropView = view.findViewById(R.id.img_crop);
        // Locks the crop frame to a fixed ratio; applyAspectRatio later sets that ratio to 1:1.
        cropView.setFixedAspectRatio(true);
        imageProcessor = new BitmapFileHelper(context);
        loadImage(this);

        view.findViewById(R.id.done).setOnClickListener(v -> onDoneClicked(v));

        view.findViewById(R.id.verticalFlip).setOnClickListener(this);
        view.findViewById(R.id.horizontalFlip).setOnClickListener(this);
        view.findViewById(R.id.rotate).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "CircleCropActivity");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "CircleCropActivity");
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Decodes the file to at most about maxImageSize per side. The first pass reads only the
     * dimensions, the second decodes with the computed inSampleSize, and the EXIF orientation then
     * goes to scaleAndRotate. Returns null if the helper throws NullPointerException or the full
     * decode fails.
     */
    private Bitmap decodeScaledBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int maxImageSize;
        try {
            maxImageSize = imageProcessor.getMaxImageSize(context);
            options.inSampleSize = BitmapFileHelper.calculateInSampleSize(options, maxImageSize, maxImageSize);
        } catch (NullPointerException e) {
            return null;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(filePath, options);
        if (decoded == null) {
            return null;
        }
        // An unreadable EXIF block is treated like a missing orientation tag, so
        // ORIENTATION_UNDEFINED is passed on.
        ExifInterface attributes = null;
        try {
            attributes = new ExifInterface(filePath);
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        if (attributes != null) {
            int orientation = attributes.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            return imageProcessor.scaleAndRotate(decoded, maxImageSize, maxImageSize, orientation);
        }
        return imageProcessor.scaleAndRotate(decoded, maxImageSize, maxImageSize, ExifInterface.ORIENTATION_UNDEFINED);
    }

    /**
     * Decodes off the main thread and reports back through a main-looper Handler. The dialog is
     * dismissed before either outcome, and a failed decode ends the activity. A result that
     * arrives after the activity is destroyed is dropped.
     */
    public void loadImage(final BitmapPointsListener listener) {
        // A fresh executor is created for each call. Calling shutdown right after submitting lets
        // the one queued task finish, and then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // Shown on the calling thread before the work starts, as an indeterminate dialog with an
        // empty title.
        final ProgressDialog progressDialog = ProgressDialog.show(context, "",
                context.getResources().getString(R.string.please_wait), true);

        executor.execute(() -> {
            Bitmap loadedBitmap = decodeScaledBitmap(imageProcessor.getCustomCamFile().toString());

            handler.post(() -> {
                if (((Activity) context).isDestroyed())
                    return;
                progressDialog.dismiss();
                if (loadedBitmap != null) {
                    listener.onBitmapReady(loadedBitmap);
                } else {

                    Toast.makeText(context,
                            context.getString(R.string.error_loading_img), Toast.LENGTH_LONG).show();
                    ((Activity) context).finish();
                }
            });
        });
        executor.shutdown();
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // Kept as the unflipped original; flips and rotation always start from it.
        this.sourceBitmap = bitmap;

        if (cropView != null) {

            // The crop view gets an immutable RGB_565 copy, so sourceBitmap itself is not handed
            // to the view here.
            cropView.setImageBitmap(bitmap.copy(Bitmap.Config.RGB_565, false));

            // Posted to the current thread's looper, which is the main one because this runs from
            // loadImage's main-thread callback. The 1:1 ratio is applied on a later message, after
            // setImageBitmap has returned.
            new Handler().post(() -> applyAspectRatio());
        }
    }

    private void onDoneClicked(View v) {
        // Crops whatever the view currently shows, so any flip or rotation applied is included.
        croppedBitmap = cropView.getCroppedImage();
        saveToFile(croppedBitmap, this);
    }

    private void applyAspectRatio() {
        // Make the crop rectangle a square
        cropView.setAspectRatio(1, 1);
    }

    /**
     * Uses the same worker-plus-dialog pattern as loadImage; the outcome reaches
     * listener.onBitmapSaved only when the write succeeded.
     */
    public void saveToFile(final Bitmap bitmap, BitmapListener listener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        final ProgressDialog progressDialog = ProgressDialog.show(context, "",
                context.getResources().getString(R.string.please_wait), true);

        executor.execute(() -> {
            saveBitmap(bitmap, handler, progressDialog, listener);
        });
        executor.shutdown();
    }

    /**
     * Written on the worker thread by saveBitmap and read on the main thread by onSaveFinished,
     * which runs after it through the posted message.
     */
    boolean saved = false;

    private void saveBitmap(Bitmap bitmap, Handler handler, ProgressDialog progressDialog, BitmapListener listener) {
        File file = imageProcessor.createCustomCamFile();
        saved = false;

        // With no bitmap or no file, nothing is written and saved stays false. The completion is
        // still posted, so the dialog gets dismissed.
        if (bitmap != null && file != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // JPEG at quality 90; saved takes compress's own success flag.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Throwable th) {
                }
            }
        }

        handler.post(() -> onSaveFinished(progressDialog, listener));
    }

    private void onSaveFinished(ProgressDialog progressDialog, BitmapListener listener) {
        // A result that arrives after the activity is destroyed is dropped; its dialog went with
        // the window.
        if (((Activity) context).isDestroyed())
            return;
        progressDialog.dismiss();

        // On failure the user stays on the crop screen, and nothing else is shown.
        if (saved) {
            listener.onBitmapSaved(null);
        }
    }


    @Override
    public void onBitmapSaved(Bitmap bitmap) {
        // Puts CreateEyeFragment into R.id.main_Content under the tag "createEye". isStateSaved() is checked
        // again right before commit().
        if (!isRemoving()) {
            FragmentManager fragmentManager = ((CustomEyeActivity) context).getSupportFragmentManager();

            if (!fragmentManager.isStateSaved()) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                CreateEyeFragment fragment = new CreateEyeFragment();
                // Hiding instead of replacing keeps this fragment and its crop view alive under
                // the new one. addToBackStack lets Back undo both the hide and the add.
                fragmentTransaction.hide(this);
                fragmentTransaction.add(R.id.main_Content, fragment, "createEye");
                fragmentTransaction.addToBackStack(null);

                if (!fragmentManager.isStateSaved()) {
                    fragmentTransaction.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Ignores taps until a bitmap has been loaded.
        if (sourceBitmap == null) {
            return;
        }

        if (view.getId() == R.id.horizontalFlip) {
            // Each button transforms sourceBitmap rather than the displayed image, and
            // sourceBitmap is not reassigned. What the view shows therefore depends on what
            // transformBitmap does with the shared matrix across taps.
            cropView.setImageBitmap(BitmapFileHelper.transformBitmap(matrix, sourceBitmap, 0f, -1f, 1f));
        } else if (view.getId() == R.id.verticalFlip) {
            cropView.setImageBitmap(BitmapFileHelper.transformBitmap(matrix, sourceBitmap, 0f, 1f, -1f));
        } else if (view.getId() == R.id.rotate) {
            cropView.setImageBitmap(BitmapFileHelper.transformBitmap(matrix, sourceBitmap, 90f, 1f, 1f));
        }

    }

    @Override
    public void onPointsSelected(Bitmap bitmap, PointF leftPoint, PointF rightPoint) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The helper, the dialogs and analytics all use this context, so it must be set before
        // onCreateView, which the fragment lifecycle guarantees.
        this.context = context;
    }
}
