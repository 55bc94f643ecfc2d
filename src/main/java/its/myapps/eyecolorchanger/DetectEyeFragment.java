package its.myapps.eyecolorchanger;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.eyeview.EyeSelectionView;
import app.util.BitmapFileHelper;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

/**
 * Decodes the saved crop, finds eye landmarks on a background thread, and shows them in an
 * EyeSelectionView for adjustment.
 */
public class DetectEyeFragment extends Fragment implements View.OnClickListener, BitmapPointsListener {

    private Context context;
    private View rootView;
    private PointF leftEyePoint;
    private EyeSelectionView eyeSelectionView;
    private PointF rightEyePoint;
    private ProgressDialog progressDialog;
    BitmapFileHelper imageFileHelper;


    /**
     * Runs on the main thread. The points are handed over in the order leftEyePoint,
     * rightEyePoint. If no face was found, both are still null on the first run. A null bitmap
     * means the crop file could not be read, and the activity is finished.
     */
    private void notifyEyesDetected(ProgressDialog dialog, Bitmap b, BitmapPointsListener listener) {
        // A result that arrives after the activity is destroyed is dropped; its dialog went with
        // the window.
        if (((Activity) this.context).isDestroyed())
            return;
        dialog.dismiss();
        if (b != null)
            listener.onPointsSelected(b, leftEyePoint, rightEyePoint);
        else {
            Toast.makeText(context, context.getResources().getString(R.string.error_loading_img), Toast.LENGTH_LONG).show();
            ((Activity) this.context).finish();
        }
    }

    /**
     * The fields set by detectEyes on this worker thread are read only after the post to the main
     * looper.
     */
    private void detectEyesInBackground(Handler handler, ProgressDialog dialog, BitmapPointsListener listener) {
        Bitmap bitmap = detectEyes(imageFileHelper.getCropFile().toString());

        handler.post(() -> notifyEyesDetected(dialog, bitmap, listener));

    }

    private void showHelpDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_help);
        ImageView img = dialog.findViewById(R.id.app_img);
        img.setImageResource(R.drawable.tutorial1);
        dialog.findViewById(R.id.close).setOnClickListener(v -> dismissHelpDialog(dialog, v));
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.detect_eye, container, false);
        rootView = view;
        // Next stays disabled until onPointsSelected creates eyeSelectionView. onClick can therefore
        // rely on that view existing.
        view.findViewById(R.id.next).setEnabled(false);
        imageFileHelper = new BitmapFileHelper(this.context);

        // Start eyes detection
        startDetection(this);

        // Setup next button action
        view.findViewById(R.id.next).setOnClickListener(this);

        ((SelectAndPlaceEyeActivity) context).addMenuProvider(new MenuProvider() {
            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menuHelp) {
                    showHelp(DetectEyeFragment.this);
                    return true;
                }
                return false;
            }

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // Clears previously inflated items so only the menuhelp entries remain.
                menu.clear();
                menuInflater.inflate(R.menu.menuhelp, menu);
            }
        }, getViewLifecycleOwner());
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissal is skipped once the activity is destroyed.
        if (!((SelectAndPlaceEyeActivity) context).isDestroyed()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a screen-view event every time this runs.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "DetectEyeActivity");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "DetectEyeActivity");
        FirebaseAnalytics.getInstance(this.context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    // Detect eye landmarks with a face detector
    Bitmap detectEyes(String imgPath) {
        if (imgPath == null)
            return null;

        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        if (bitmap == null)
            return null;
        // Create a Face Detector
        FaceDetector detector = new FaceDetector.Builder(context).setTrackingEnabled(false).setLandmarkType(FaceDetector.ALL_LANDMARKS).build();

        // Create a frame from the bitmap and run face detection on the frame
        SparseArray<Face> faces = detector.detect(new Frame.Builder().setBitmap(bitmap).build());
        detector.release();

        // Detect the eyes from the face.
        for (int i = 0; i < faces.size(); ++i) {
            Face face = faces.valueAt(i);
            int count = 0;
            // With landmarks L0, L1, ..., the first pass sets both points to L0. The second pass
            // sets rightEyePoint to L1 and breaks. The result is leftEyePoint = L0 and
            // rightEyePoint = L1, or both L0 if only one landmark exists.
            for (Landmark landmark : face.getLandmarks()) {
                rightEyePoint = landmark.getPosition();
                if (count == 1) // Only two points are required
                    break;
                leftEyePoint = landmark.getPosition();
                count++;
            }

        }
        return bitmap;

    }


    /**
     * The progress dialog is dismissed in notifyEyesDetected, or in onDestroy when the fragment
     * goes first.
     */
    public void startDetection(BitmapPointsListener listener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        ProgressDialog dialog = progressDialog = ProgressDialog.show(this.context, "", this.context.getResources().getString(R.string.detecting_eyes) + " " + this.context.getResources().getString(R.string.please_wait), true);
        executor.execute(() -> detectEyesInBackground(handler, dialog, listener));
        executor.shutdown();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
    }

    /**
     * Each call adds another overlay to the frame. The bitmap is also cached in the activity for
     * later screens.
     */
    @Override
    public void onPointsSelected(Bitmap bitmap, PointF first, PointF second) {
        this.eyeSelectionView = new EyeSelectionView(this.context, bitmap);

        // Set eyes points for selection.
        this.eyeSelectionView.setEyePoints(first, second);

        rootView.findViewById(R.id.next).setEnabled(true);
        ((FrameLayout) rootView.findViewById(R.id.fl_selectEye)).addView(this.eyeSelectionView);
        ((SelectAndPlaceEyeActivity) this.context).setCachedBitmap(bitmap);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.next) {
            if (getActivity() != null) {
                // eyeSelectionView exists here because Next is only enabled by onPointsSelected.
                this.eyeSelectionView.openEyeSelection(((FragmentActivity) context).getSupportFragmentManager());
            }
        }
    }

    /**
     * A static entry point used by the anonymous MenuProvider.
     */
    static void showHelp(DetectEyeFragment detectEyeFragment) {
        detectEyeFragment.showHelpDialog();
    }

    /**
     * The View parameter is unused. It only matches the click-listener lambda.
     */
    private static void dismissHelpDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }
}
