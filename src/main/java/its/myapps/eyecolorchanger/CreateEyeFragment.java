/*
 * Shows the image from the helper's custom-cam file in an EyeCropView and, on Save, turns it into
 * an eye bitmap and stores it. Loading and saving each run on a one-off worker thread behind a
 * progress dialog. Their results come back on the main thread to this fragment's own onBitmapReady
 * and onBitmapSaved. The bitmap field gates the Save button until loading succeeds, and the saved
 * field carries the write result from the worker to onSaveFinished. The seek bar listener is
 * registered, but its three callbacks have empty bodies.
 */
package its.myapps.eyecolorchanger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import app.util.BitmapFileHelper;

import billing.AdRemovalStatus;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the source image into EyeCropView. Save writes the generated eye as the next numbered
 * "abc_" file in private storage and finishes the activity with RESULT_OK.
 */
public class CreateEyeFragment extends Fragment implements BitmapPointsListener, BitmapListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Created only in showEyeImage once loading succeeds; saveEye relies on it.
     */
    private EyeCropView eyeImageView;
    private View rootView;
    /**
     * Null until loading succeeds; onClick ignores Save until then.
     */
    private Bitmap bitmap;
    private BitmapFileHelper imageProcessor;
    private Context context;

    /**
     * A two-pass decode capped at maxImageSize per side: bounds first, then the sampled decode,
     * then the EXIF orientation passed to scaleAndRotate. It returns null if the helper throws
     * NullPointerException or the decode fails, and loadImage then ends the activity.
     */
    private Bitmap decodeScaledBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int maxImageSize;
        try {
            maxImageSize = imageProcessor.getMaxImageSize(context);

            options.inSampleSize = BitmapFileHelper.calculateInSampleSize(options, maxImageSize, maxImageSize);
        } catch (NullPointerException e) {
            return null;
        }
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(filePath, options);
        if (decoded == null) {
            return null;
        }
        // A missing or unreadable EXIF block falls back to ORIENTATION_UNDEFINED.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            return imageProcessor.scaleAndRotate(decoded, maxImageSize, maxImageSize, orientation);
        }
        return imageProcessor.scaleAndRotate(decoded, maxImageSize, maxImageSize, ExifInterface.ORIENTATION_UNDEFINED);
    }


    /**
     * Each call adds a new EyeCropView to the frame, fitted to the screen. The seek bar listener
     * is attached only once there is an image.
     */
    private void showEyeImage(Bitmap bitmap) {
        eyeImageView = new EyeCropView(context, bitmap);
        eyeImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        ((FrameLayout) rootView.findViewById(R.id.fl_selectEye)).addView(eyeImageView);

        ((SeekBar) rootView.findViewById(R.id.seek_opac)).setOnSeekBarChangeListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_eye, container, false);
        // Must exist before loadImage, whose worker reads the file path through it.
        imageProcessor = new BitmapFileHelper(context);
        loadImage(this);

        View btnSave = rootView.findViewById(R.id.save);
        btnSave.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "CreateEyeActivity");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "CreateEyeActivity");
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * On success the bitmap goes to listener.onBitmapReady. On failure a toast is shown and the
     * activity finishes. Nothing runs if the activity was destroyed in the meantime.
     */
    public void loadImage(final BitmapPointsListener listener) {
        // One executor per call; calling shutdown after submitting lets the single task finish
        // before the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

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
    public void onBitmapSaved(Bitmap bitmap) {
        // The ad-removal status is checked on every successful save, before the removing check.
        AdRemovalStatus adRemovalStatus = new AdRemovalStatus(context);
        adRemovalStatus.check();

        // Skipped while this fragment is being removed, which leaves the activity open.
        if (!isRemoving()) {
            ((CustomEyeActivity) context).setResult(Activity.RESULT_OK);
            ((CustomEyeActivity) context).finish();
        }

    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        this.bitmap = bitmap;

        showEyeImage(bitmap);
    }

    @Override
    public void onPointsSelected(Bitmap bitmap, PointF leftPoint, PointF rightPoint) {

    }


    @Override
    public void onClick(View view) {

        if (bitmap == null) {
            return;
        }

        if (view.getId() == R.id.save) {
            saveEye();
        }
    }

    private void saveEye() {

        // cropToEye receives the same custom-cam file that was loaded. A null result skips the
        // write, but the dialog is still dismissed.
        saveImageAsync(eyeImageView.cropToEye(imageProcessor.getCustomCamFile()), this);
    }

    public void saveImageAsync(final Bitmap bitmap, BitmapListener listener) {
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
     * Assigned on the worker thread by saveBitmap and read on the main thread by onSaveFinished,
     * after the posted message.
     */
    boolean saved = false;

    private void saveBitmap(Bitmap bitmap, Handler handler, ProgressDialog progressDialog, BitmapListener listener) {
        File file = imageProcessor.createLensFile();

        // Nothing is written unless both the bitmap and the file from createLensFile are non-null.
        if (bitmap != null && file != null) {
            FileOutputStream out = null;
            try {
                // Names of all files in the app's private storage, the same place openFileOutput
                // writes to.
                String[] files =
                        context.fileList();

                String[] eyeFiles = null;
                // java.util.stream needs API 24, so on API 23 and lower the names are collected
                // and sorted by hand.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    List<String> names = new ArrayList<>();

                    for (String name : files) {

                        // Matches "abc_" anywhere in the name, not only as a prefix.
                        if (name.contains("abc_")) {
                            names.add(name);
                        }
                    }

                    // Orders by the number after the first underscore, so abc_2, abc_10, abc_9
                    // sorts to abc_2, abc_9, abc_10.
                    Collections.sort(names, (o1, o2) -> {
                        int id1 = extractIndex(o1);
                        int id2 = extractIndex(o2);

                        return id1 - id2;
                    });//string compare wont work only if single digit. else use numericl compare

                    eyeFiles =
                            names.toArray(new String[0]);

                } else {
                    // Same filter and numeric order as the branch above.
                    eyeFiles = Arrays.stream(files)
                            .filter(x -> x.contains("abc_"))
                            .sorted(Comparator.comparing(x -> {
                                return Integer.valueOf(x.split("_")[1]);
                            }))
                            .toArray(String[]::new);
                }

                // One past the highest index: with abc_1, abc_2 and abc_10 present, the new file
                // is abc_11; with none, it is abc_1.
                int nextNumber = 1;
                if (eyeFiles.length > 0) {
                    try {
                        String[] split = eyeFiles[eyeFiles.length - 1].split("_");
                        nextNumber = Integer.parseInt(split[1]) + 1;
                    } catch (NumberFormatException ex) {
                    }
                }

                // MODE_PRIVATE replaces any existing file of that name.
                out = context.openFileOutput("abc_" + nextNumber, Context.MODE_PRIVATE);

                // PNG is lossless, so the quality value of 90 has no effect.
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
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

    /**
     * Parses the text between the first and second underscore, so "abc_7" gives 7.
     */
    private Integer extractIndex(String s) {
        return Integer.valueOf(s.split("_")[1]);
    }

    private void onSaveFinished(ProgressDialog progressDialog, BitmapListener listener) {
        // A result that arrives after the activity is destroyed is dropped; its dialog went with
        // the window.
        if (((Activity) context).isDestroyed())
            return;
        progressDialog.dismiss();

        // A failed write leaves the user on this screen with only the dialog closed.
        if (saved) {
            listener.onBitmapSaved(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every other method uses this context, including the casts to Activity and
        // CustomEyeActivity.
        this.context = context;
    }


    /**
     * Seek bar moves do nothing here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
