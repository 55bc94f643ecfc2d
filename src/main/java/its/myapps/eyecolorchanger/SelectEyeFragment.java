/*
 * Shows the photo from SelectAndPlaceEyeActivity in an EyeOverlayView and lets the user step from
 * the left eye to the right with Next. The overlay is built in onCreateView and restored from
 * saved state if there is any. It is added to the screen only when the activity delivers the
 * bitmap through deliver, and target points come from the "leftEye" and "rightEye" arguments. The
 * value of eyeView.eyeSide drives both the toolbar title and goToPreviousEye, and a help menu item
 * opens a dialog.
 */
package its.myapps.eyecolorchanger;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SelectEyeFragment extends Fragment implements View.OnClickListener, SelectAndPlaceEyeActivity.BitmapCallback {
    private View rootView;
    /**
     * An eyeSide value of "R" means the right eye; any other value is treated as the left.
     */
    private EyeOverlayView eyeView;
    private Context context;

    /**
     * Runs when the activity delivers the bitmap. Without arguments, no target points are passed
     * to the overlay.
     */
    private void showBitmap(Bitmap bitmap) {
        eyeView.setBitmap(bitmap);
        ((FrameLayout) rootView.findViewById(R.id.fl_selectEye)).addView(eyeView);

        Bundle bArg = getArguments();
        if (bArg != null) {

            float[] leftPoints = bArg.getFloatArray("leftEye");
            float[] rightPoints = bArg.getFloatArray("rightEye");

            eyeView.setEyeTargets(leftPoints, rightPoints);
        }

        // The Next listener is also set in onCreateView; setting it again replaces it with the
        // same handler.
        rootView.findViewById(R.id.next).setOnClickListener(this);
    }

    private void showHelpDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_help_2);
        dialog.findViewById(R.id.close).setOnClickListener(view -> {
            dialog.dismiss();

        });
        dialog.show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.selecteye, container, false);

        eyeView = new EyeOverlayView(context);
        // Restored before the bitmap arrives, using what onSaveInstanceState stored.
        if (savedInstanceState != null) {
            eyeView.restoreState(savedInstanceState);
        }

        // The activity calls deliver later with the bitmap; this is skipped when the fragment is
        // not attached.
        if (getActivity() != null) {
            ((SelectAndPlaceEyeActivity) getActivity()).getBitmapAsync(this);
        }
        rootView.findViewById(R.id.next).setOnClickListener(this);

        ((SelectAndPlaceEyeActivity) context).addMenuProvider(new MenuProvider() {
            // The provider is tied to getViewLifecycleOwner, so it is removed when this view is
            // destroyed. Only menuHelp1 is handled here.
            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menuHelp1) {
                    openHelp(SelectEyeFragment.this);
                    return true;
                }
                return false;
            }

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // Clears existing items so that only the help menu is shown.
                menu.clear();
                menuInflater.inflate(R.menu.menuhelp1, menu);
            }
        }, getViewLifecycleOwner());

        return rootView;
    }


    /**
     * Falls back to the left-eye label when eyeView is null or its side is anything other than
     * "R".
     */
    String getEyeLabel() {
        if (eyeView != null && eyeView.eyeSide.equals("R")) {
            return getString(R.string.right_eye) + " : " +
                    requireContext().getString(R.string.adjust_pints);
        } else {
            return getString(R.string.left_eye) + " : " +
                    requireContext().getString(R.string.adjust_pints);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SelectEyeActivity");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SelectEyeActivity");
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (eyeView != null) {
            eyeView.saveState(bundle);
        }
    }

    /**
     * Static entry point used by the menu provider to open the help dialog on the given fragment.
     */
    static void openHelp(SelectEyeFragment fragment) {
        fragment.showHelpDialog();
    }


    @Override
    public void onClick(View v) {
        // On the left side the title switches to the right eye before advancing. On "R", nextEye
        // is called without a title change.
        if (v.getId() == R.id.next) {
            if (eyeView == null) return;

            if (eyeView != null && eyeView.eyeSide.equals("R")) {

                eyeView.nextEye(((SelectAndPlaceEyeActivity) context).getSupportFragmentManager());

            } else {
                ((SelectAndPlaceEyeActivity) context).setToolbarTitle(getString(R.string.right_eye) + " : " +
                        requireContext().getString(R.string.adjust_pints));

                eyeView.nextEye(((SelectAndPlaceEyeActivity) context).getSupportFragmentManager());
            }
        }
    }

    @Override
    public void deliver(Bitmap bitmap) {
        showBitmap(bitmap);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Used for the dialog, analytics and casts to SelectAndPlaceEyeActivity, so the host must
        // be that activity.
        this.context = context;
    }

    /**
     * If the side is not "R", the back stack is popped. On "R" the title returns to the
     * left eye and the overlay is reset, starting the pair over.
     */
    void goToPreviousEye() {

        if (eyeView != null && !eyeView.eyeSide.equals("R")) {
            ((SelectAndPlaceEyeActivity) context).getSupportFragmentManager().popBackStack();
        } else {
            ((SelectAndPlaceEyeActivity) context).setToolbarTitle(
                    getString(R.string.left_eye) + " : " +
                            requireContext().getString(R.string.adjust_pints));

            resetEye();
        }
    }

    private void resetEye() {
        eyeView.resetEye();
    }
}
