/*
 * Drives the screen where a user picks an eye style and applies it to a photo. The host activity
 * delivers the photo through deliver(), which builds the EyeCompareView; until then eyeView is
 * null and button clicks and item taps do nothing. A horizontal list shows one EyeGroup per tab,
 * with eyeGroups kept index-aligned with the tabs: local custom files, bundled assets, the color
 * palette, then tabs fetched from the server and paged as the user scrolls. Tapping an item opens
 * the pro screen, offers a rewarded-ad unlock, or recolors the eyes. Toolbar buttons toggle
 * panels, eye modes and grayscale, and custom eyes come from a picked image that is edited in
 * CustomEyeActivity.
 */
package its.myapps.eyecolorchanger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.remote.ApiConfig;

import app.util.AdBannerManager;
import app.util.BitmapFileHelper;

import api.EyeApi;
import api.EyeGroup;
import api.EyeItem;
import api.EyesResponse;
import api.TabsResponse;

import billing.AdRemovalStatus;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The host must be a SelectAndPlaceEyeActivity, since context is cast to it for the bitmap
 * request, the pro screen, the menu, the back stack and saving. The fragment is also its own
 * seek-bar listener and rewarded-video listener.
 */
public class PlaceEyeFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SelectAndPlaceEyeActivity.BitmapCallback, RewardedVideoListener {
    /**
     * Items of the third tab (position 2). Each value starts with "#", so the item click passes
     * color mode 1 to applyEyeChange; for example "#ff0000" is applied as a color rather than as
     * an image.
     */
    private final String[] colorPalette =
            {
                    "#000000",   "#666666",   "#999999",   "#cccccc",   "#ff0000",   "#ff6666",
                    "#ff9999",   "#ffcccc",   "#00ff00",   "#66ff66",   "#99ff99",   "#ccffcc",
                    "#ffff00",   "#ffff66",   "#ffff99",   "#ffffcc",   "#0000ff",   "#6666ff",
                    "#9999ff",   "#ccccff",   "#006666",   "#009999",   "#00cccc",   "#00ffff",
                    "#006600",   "#009900",   "#00cc00",   "#00ff00",   "#660066",   "#990099",
                    "#cc00cc",   "#ff00ff",   "#ff0066",   "#ff6699",   "#ff99cc",   "#ffccff",
                    "#990066",   "#cc0066",   "#cc6699",   "#cc99cc",   "#666699",   "#6699cc",
                    "#66ccff",   "#99ccff",   "#c1380b",   "#df7401",   "#fe9a2e",   "#faac58",
                    "#B43104",   "#ff4000",   "#fe642e",   "#f5bca9",   "#8a084b",   "#b40486",
                    "#fe2e9a",   "#f781be",   "#e67200",   "#ff8c1a",   "#ffa54d",   "#ffbf80",
                    "#ae05a9",   "#e006d9",   "#f91ff2",   "#fa51f5",   "#55402b",   "#77593c",
                    "#99734d",   "#b28c66"
            };

    /**
     * Names already shown as tabs. A server tab whose name is in this set is skipped, so it cannot
     * repeat the three built-in tabs or itself.
     */
    HashSet<String> tabNames = new HashSet<>();
    /**
     * Supplies pro status and the custom-eye count used by the add-eye limit and the lock checks
     * on item taps.
     */
    private AdRemovalStatus eyeLimiter;
    private Context context;

    private View loaderView;
    private EyeGridAdapter eyeAdapter;
    RecyclerView eyeGrid;
    /**
     * One group per tab, at the same index as its tab: 0 custom files, 1 assets under "eye", 2
     * colorPalette, 3 onward server tabs in arrival order. Every lookup by tab position relies on
     * this alignment.
     */
    private final List<EyeGroup> eyeGroups;
    /**
     * Id of the highlighted toolbar button, or View.NO_ID after it has been toggled off.
     */
    private int selectedToolId;
    /**
     * Page length reported by the tabs reply, and 0 until that reply arrives. A reply shorter than
     * this marks a group as exhausted.
     */
    private int pageSize;
    /**
     * Stops the scroll listener from starting a second page request while one is out; both
     * callbacks of loadMoreEyes clear it.
     */
    private boolean loadingMore;
    private View rootView;
    /**
     * Set when refreshEyeView is called while the fragment is hidden, and consumed by
     * onHiddenChanged when it is shown again.
     */
    private boolean pendingRefresh;
    private EyeCompareView eyeView;

    private TabLayout tabLayout;
    /**
     * True until the first onResume, which switches the list to tab 1.
     */
    private boolean firstResume;
    /**
     * Listener for the current rewarded-ad attempt, set in showRewardedAd and called from the
     * rewarded-video callbacks; null until the first attempt.
     */
    private ActionListener rewardCallback;

    private final ActivityResultLauncher<String> pickImageLauncher;
    private final ActivityResultLauncher<Intent> customEyeLauncher;

    /**
     * Both result launchers are registered here because registerForActivityResult must be called
     * before the fragment reaches the created state; the lambdas route the results to
     * onImagePicked and onCustomEyeResult.
     */
    public PlaceEyeFragment() {
        this.eyeGroups = new ArrayList<>();
        this.firstResume = true;
        pickImageLauncher = this.registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> onImagePicked(uri));
        customEyeLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCustomEyeResult(result));
    }

    /**
     * Reads the number after the first underscore, so "abc_12" gives 12. Used by the stream branch
     * of onCreateView; a name with no number there throws NumberFormatException.
     */
    private static Integer parseEyeIndexLegacy(String name) {
        return Integer.valueOf(name.split("_")[1]);
    }

    /**
     * Numeric comparison for the pre-N branch of onCreateView, whose list is reversed afterwards.
     */
    private int compareEyeFileNamesLegacy(String a, String b) {
        return parseIndex(a).intValue() - parseIndex(b).intValue();
    }

    /**
     * Picks out the app files that belong to the custom group: any name containing "abc_".
     */
    private static boolean isCustomEyeFileLegacy(String name) {
        return name.contains("abc_");
    }

    /**
     * Array factory for Stream.toArray in onCreateView.
     */
    private static String[] newStringArrayLegacy(int size) {
        return new String[size];
    }

    // Requests the next page of the selected server tab.
    private void loadMoreEyes() {
        // The loader stays visible until one of the two callbacks hides it.
        loaderView.setVisibility(View.VISIBLE);
        TabLayout.Tab tab=tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        if(tab!=null&&tab.getText()!=null) {
            // Asks for the page after the group's current one, keyed by the tab's text. The tab
            // object is captured, so the reply goes to the group at that tab's position even if
            // the selection has moved.
            EyeApi.getInstance().fetchEyes(context.getPackageName(), tab.getText().toString(), 1 + eyeGroups.get(tab.getPosition()).getPage(), ApiConfig.API_KEY)
                    .enqueue(new Callback<EyesResponse>() {
                        @Override
                        public void onFailure(Call<EyesResponse> call, Throwable throwable) {
                            // A failed request leaves the group's page and exhausted flag
                            // unchanged, so the next scroll to the end tries again.
                            loadingMore = false;
                            loaderView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onResponse(Call<EyesResponse> call, Response<EyesResponse> response) {
                            loaderView.setVisibility(View.GONE);
                            loadingMore = false;
                            if (response.body() != null) {
                                // A full page means more may follow, so the group advances its
                                // page; a shorter one ends paging. With pageSize 20, a reply of 20
                                // moves to the next page and a reply of 7 sets exhausted.
                                if (response.body().getEyes().size() == pageSize)
                                    eyeGroups.get(tab.getPosition()).nextPage();
                                else eyeGroups.get(tab.getPosition()).setExhausted(true);
                                // Checked against the current selection so a late reply does not
                                // fill the list of a tab the user has already left; it is kept in
                                // that tab's group instead.
                                if (tabLayout.getSelectedTabPosition() == tab.getPosition())
                                    eyeAdapter.addItems(response.body().getEyes());
                                else eyeGroups.get(tab.getPosition()).addEyes(response.body().getEyes());
                            }
                        }
                    });
        }
    }

    /**
     * Array factory for the stream branch of onCustomEyeResult.
     */
    private static String[] newStringArray(int size) {
        return new String[size];
    }

    /**
     * Same "abc_" filter as isCustomEyeFileLegacy, used by onCustomEyeResult.
     */
    private static boolean isCustomEyeFile(String name) {
        return name.contains("abc_");
    }

    /**
     * Same parse as parseEyeIndexLegacy, used for sorting in onCustomEyeResult.
     */
    private static Integer parseEyeIndex(String name) {
        return Integer.valueOf(name.split("_")[1]);
    }

    /**
     * Tries a file descriptor first and falls back to an input stream. A failed copy shows the
     * error toast and returns false, so the caller does not open the editor.
     */
    private boolean copyUriToFile(Uri uri) {
        // A null uri returns false without showing the toast.
        if (uri == null) return false;
        // Try-with-resources closes the descriptor when the block exits, including after a
        // successful return.
        try (ParcelFileDescriptor parcelFileDescriptor = this.context.getContentResolver().openFileDescriptor(uri, "r")) {
            BitmapFileHelper fileHelper = new BitmapFileHelper(this.context);
            if (parcelFileDescriptor != null) {
                // The destination comes from createCustomCamFile. A null file or a false copy
                // drops out of the try straight to the toast; the stream path is tried only when
                // this path throws.
                File file = fileHelper.createCustomCamFile();
                if (file != null) {
                    if (fileHelper.copyStreamToFile(new FileInputStream(parcelFileDescriptor.getFileDescriptor()), file))
                        return true;
                }
            }
        } catch (IOException | SecurityException | IllegalStateException | IllegalArgumentException ex) {
            ex.printStackTrace();
            // Fall back to a plain input stream when no file descriptor can be opened.
            try (InputStream inputStream = this.context.getContentResolver().openInputStream(uri)) {
                BitmapFileHelper fileHelper = new BitmapFileHelper(this.context);
                if (inputStream != null) {
                    File file = fileHelper.createCustomCamFile();
                    if (file != null) {
                        if (fileHelper.copyStreamToFile(inputStream, file))
                            return true;
                    }
                }
            } catch (IOException | SecurityException | IllegalStateException | IllegalArgumentException ex2) {
                ex2.printStackTrace();
            }
        }
        // Reached on a null descriptor, a null destination, a false copy, or when both paths
        // throw.
        Toast.makeText(this.context, this.context.getString(R.string.error_loading_img), Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public void deliver(Bitmap bitmap) {
        // The host calls this once the photo is ready after the getBitmapAsync request in
        // onCreateView; it is the only place eyeView is created.
        setupEyeView(bitmap);
    }

    private void setupEyeView(Bitmap original) {
        // Eye positions come from the fragment arguments "leftEye" and "rightEye". With no
        // arguments or a missing key, null arrays are passed to EyeCompareView.
        float[] left = null;
        float[] right = null;
        Bundle extras = getArguments();
        if (extras != null) {
            left = extras.getFloatArray("leftEye");
            right = extras.getFloatArray("rightEye");
        }

        // The view is added into fl_selectEye, and only after that are the three seek bars wired
        // to onProgressChanged, so moving them before the photo arrives has no effect.
        this.eyeView = new EyeCompareView(this.context, left, right, original);
        this.eyeView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        ((FrameLayout) this.rootView.findViewById(R.id.fl_selectEye)).addView(this.eyeView);
        ((SeekBar) this.rootView.findViewById(R.id.seek_opac)).setOnSeekBarChangeListener(this);
        ((SeekBar) this.rootView.findViewById(R.id.seek_size_l)).setOnSeekBarChangeListener(this);
        ((SeekBar) this.rootView.findViewById(R.id.seek_size_r)).setOnSeekBarChangeListener(this);
    }

    private void onImagePicked(Uri pickedUri) {
        // adjustLimit runs on every return from the picker, including a cancelled pick.
        AdBannerManager.getInstance().adjustLimit();
        if (pickedUri == null || pickedUri == Uri.EMPTY) return;
        // CustomEyeActivity starts only after the picked image has been copied into the file from
        // createCustomCamFile; its result comes back in onCustomEyeResult.
        if (!this.copyUriToFile(pickedUri)) return;
        Intent intent = new Intent(context, CustomEyeActivity.class);
        this.customEyeLauncher.launch(intent);
    }

    private void onCustomEyeResult(ActivityResult result) {
        AdBannerManager.getInstance().adjustLimit();
        // Any value other than RESULT_OK from the result leaves the custom list unchanged.
        if (result == null || result.getResultCode() != Activity.RESULT_OK) return;
        // Hides the empty-state add button before the custom list is refilled.
        this.rootView.findViewById(R.id.addCustomEye1).setVisibility(View.GONE);

        String[] eyeArr;
        // Streams need API 24, hence the version check. Both branches keep names containing "abc_"
        // and order them by index, highest first: abc_2, abc_10 and abc_5 become abc_10, abc_5,
        // abc_2, where a descending text sort would have put abc_10 last.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            eyeArr = Arrays.stream(this.context.fileList())
                    .filter(PlaceEyeFragment::isCustomEyeFile)
                    .sorted(Comparator.comparing(PlaceEyeFragment::parseEyeIndex).reversed())
                    .toArray(PlaceEyeFragment::newStringArray);
        } else {
            List<String> list = new ArrayList<>();
            for (String s : context.fileList()) if (s.contains("abc_")) list.add(s);
            Collections.sort(list, (p1, p2) -> (PlaceEyeFragment.this.compareEyeFileNames(p1, p2)));
            Collections.reverse(list);
            eyeArr = list.toArray(new String[0]);
        }

        // Group 0 is replaced and loaded into the adapter whatever tab is selected; the add
        // buttons that start this flow are shown only on tab 0.
        this.eyeGroups.get(0).replaceEyes(eyeArr);
        this.eyeAdapter.setItems(this.eyeGroups.get(0).getItems(), this.eyeGroups.get(0).isLocked());
    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    @Override
    public void onRewardedVideoAdEnded() {
    }

    @Override
    public void onRewardedVideoAdStarted() {
    }

    /**
     * Opens the pro screen from the custom-eye limit dialog, then closes the dialog.
     */
    private void onProLimitClicked(Dialog dialog, View v) {
        ((SelectAndPlaceEyeActivity) this.context).openProActivation();
        dialog.dismiss();
    }

    private static void dismissLimitDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void onContinueClicked(Dialog dialog, View v) {
        // Continue in the limit dialog opens the same image picker that a user with no custom eyes
        // reaches directly.
        this.pickImageLauncher.launch("image/*");
        dialog.dismiss();
    }

    // Shows the original image while the compare button is held down.
    private boolean onCompareTouch(View v, MotionEvent event) {
        // getActionMasked strips the pointer index, so multi-touch events still match these
        // constants.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            this.eyeView.setEnableCompare(true);
            // The pressed state is set by hand because this listener consumes the touch.
            this.rootView.findViewById(R.id.compare).setPressed(true);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            this.eyeView.setEnableCompare(false);
            this.rootView.findViewById(R.id.compare).setPressed(false);
        } else if (action == MotionEvent.ACTION_OUTSIDE) {
            this.eyeView.setEnableCompare(false);
            this.rootView.findViewById(R.id.compare).setPressed(false);
        }
        // Returning true consumes ACTION_DOWN, which lets the later MOVE and UP events reach this
        // listener so that compare mode is switched off again.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.placeye, container, false);
        // rootView is stored before the bitmap request because setupEyeView adds the photo view
        // into it when deliver() runs.
        rootView = view;
        ((SelectAndPlaceEyeActivity) this.context).getBitmapAsync(this);
        eyeLimiter = new AdRemovalStatus(this.context);
        // Stays empty when the assets cannot be listed or getActivity() is null.
        String[] supplyEyes = new String[0];
        if (getActivity() != null) {
            try {
                // Bundled eyes are the file names under the assets folder "eye".
                supplyEyes = getActivity().getAssets().list("eye");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The built-in names go into tabNames so the server tab list cannot add them a second
        // time.
        tabNames.add(getString(R.string.custom));
        tabNames.add(getString(R.string.eyes));
        tabNames.add(getString(R.string.colors));
        tabLayout = view.findViewById(R.id.tabs);
        // Tabs are added in the same order as the groups below, which keeps positions 0, 1 and 2
        // aligned with eyeGroups.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.custom)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.eyes)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.colors)));
        String[] customEyeArr;
        // Sorted the same way as in onCustomEyeResult, highest index first.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            customEyeArr = Arrays.stream(this.context.fileList())
                    .filter(PlaceEyeFragment::isCustomEyeFileLegacy)
                    .sorted(Comparator.comparing(PlaceEyeFragment::parseEyeIndexLegacy).reversed())
                    .toArray(PlaceEyeFragment::newStringArrayLegacy);
        } else {
            List<String> list = new ArrayList<>();
            for (String s : context.fileList()) if (s.contains("abc_")) list.add(s);
            Collections.sort(list, (p1, p2) -> (PlaceEyeFragment.this.compareEyeFileNamesLegacy(p1, p2)));
            Collections.reverse(list);
            customEyeArr = list.toArray(new String[0]);
        }

        // Groups 0 to 2 are created here, before the tabs reply can append any server group, so
        // server groups start at index 3.
        eyeGroups.add(new EyeGroup(customEyeArr, true));
        eyeGroups.add(new EyeGroup(supplyEyes, false));
        eyeGroups.add(new EyeGroup(colorPalette, false));

        eyeGrid = view.findViewById(R.id.eye_grid);
        // The adapter starts on group 0, although onResume later switches to tab 1.
        AnimationAdapter rvAdapter = new ScaleInAnimationAdapter(eyeAdapter = new EyeGridAdapter(
                eyeGroups.get(0).getItems(), eyeGroups.get(0).isLocked(), eyeLimiter,
                new EyeGridAdapter.EyeItemListener() {
                    @Override
                    public void onItemClicked(EyeItem item) {
                        // A locked item sends non-pro users to the pro screen, and a locked group
                        // offers the unlock dialog for that group. Otherwise the value is applied,
                        // with mode 1 for "#" colors and 0 for anything else.
                        if (!eyeLimiter.isPro() && item.isLocked()) {
                            ((SelectAndPlaceEyeActivity) context).openProActivation();
                            return;
                        }
                        if (!eyeLimiter.isPro() && eyeGroups.get(tabLayout.getSelectedTabPosition()).isLocked()) {
                            showUnlockDialog(eyeGroups.get(tabLayout.getSelectedTabPosition()));
                            return;
                        }
                        PlaceEyeFragment.this.applyEyeChange(item.getValue().startsWith("#") ? 1 : 0, item.getValue());
                    }

                    @Override
                    public void onItemDeleted(EyeItem item) {
                        new AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.delete_custom_lens))
                                .setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) -> {
                                    // The file is deleted first; then removeEye takes the item out
                                    // of group 0, and its return value is what the adapter
                                    // removes.
                                    context.deleteFile(item.getValue());
                                    eyeAdapter.removeItem(eyeGroups.get(0).removeEye(item));
                                    // When the last custom eye is gone, the empty-state button
                                    // comes back.
                                    if (eyeGroups.get(0).getItems().isEmpty())
                                        view.findViewById(R.id.addCustomEye1).setVisibility(View.VISIBLE);
                                })
                                .setNegativeButton(context.getResources().getString(R.string.cancel), null)
                                .show();
                    }
                }));
        eyeGrid.setAdapter(rvAdapter);

        // setFirstOnly(false) replays the scale-in animation each time an item is bound, not only
        // the first time.
        rvAdapter.setFirstOnly(false);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        this.eyeGrid.setLayoutManager(layoutManager);
        this.eyeGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Paging applies only to server tabs (position above 2) whose group is not
                // exhausted, and only when no request is out. It fires once the last item is
                // visible: with 20 items, the first visible at 15 and 5 on screen, 20 <= 20
                // triggers loadMoreEyes.
                if (!eyeGroups.get(tabLayout.getSelectedTabPosition()).isExhausted()) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    if (tabLayout.getSelectedTabPosition() > 2 && !loadingMore && totalItemCount <= firstVisibleItemPosition + visibleItemCount) {
                        loadMoreEyes();
                        // The flag is set after the call. Retrofit delivers the reply later on the
                        // main thread, so the callback's reset cannot run first.
                        loadingMore = true;
                    }
                }
            }
        });

        loaderView = view.findViewById(R.id.loader);
        view.findViewById(R.id.addCustomEye).setOnClickListener(this);
        view.findViewById(R.id.addCustomEye1).setOnClickListener(this);
        view.findViewById(R.id.eye_colors).setOnClickListener(this);
        view.findViewById(R.id.adjust).setOnClickListener(this);
        view.findViewById(R.id.mode).setOnClickListener(this);
        view.findViewById(R.id.backg).setOnClickListener(this);
        view.findViewById(R.id.both).setOnClickListener(this);
        view.findViewById(R.id.left).setOnClickListener(this);
        view.findViewById(R.id.right).setOnClickListener(this);
        view.findViewById(R.id.mono).setOnClickListener(this);
        view.findViewById(R.id.color).setOnClickListener(this);
        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.share).setOnClickListener(this);

        view.findViewById(R.id.compare).setOnTouchListener((v, event) -> PlaceEyeFragment.this.onCompareTouch(v, event));

        // Adds the extra tabs the server offers, each with its own eye group.
        EyeApi.getInstance().fetchTabs(context.getPackageName(), ApiConfig.API_KEY).enqueue(new Callback<TabsResponse>() {
            // On failure no server tabs are added and pageSize stays 0.
            @Override
            public void onFailure(Call<TabsResponse> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<TabsResponse> call, Response<TabsResponse> response) {
                // pageSize is taken from getCustomEyeCount. A server entry becomes a tab only if
                // it has both "name" and "locked" and its name is new; its group is appended at
                // the same moment, keeping tab and group positions aligned.
                if (response.isSuccessful() && response.body()!=null) {
                    pageSize = response.body().getCustomEyeCount();
                    for (HashMap<String, String> map : response.body().getTabs()) {
                        if (map.containsKey("name") && map.containsKey("locked") && !tabNames.contains(map.get("name"))) {
                            tabLayout.addTab(tabLayout.newTab().setText(map.get("name")));
                            tabNames.add(map.get("name"));
                            eyeGroups.add(new EyeGroup(map.get("locked")));
                        }
                    }
                }
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the add button, plus the empty-state button when the group has no
                // items; every other tab hides both.
                if (tab.getPosition() == 0) {
                    view.findViewById(R.id.addCustomEye).setVisibility(View.VISIBLE);
                    if (eyeGroups.get(0).getItems().isEmpty())
                        view.findViewById(R.id.addCustomEye1).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.addCustomEye).setVisibility(View.GONE);
                    view.findViewById(R.id.addCustomEye1).setVisibility(View.GONE);
                }
                // A cached group is shown when one exists for the position and it is tab 0 or
                // already has items. Server groups start empty, so their first selection fetches
                // page 1; tabs 1 and 2 fetch too if their group is empty.
                if (eyeGroups.size() > tab.getPosition() && (tab.getPosition() == 0 || !eyeGroups.get(tab.getPosition()).getItems().isEmpty())) {
                    eyeAdapter.setItems(eyeGroups.get(tab.getPosition()).getItems(), eyeGroups.get(tab.getPosition()).isLocked());
                    PlaceEyeFragment.this.eyeGrid.scrollToPosition(0);
                } else {
                    loaderView.setVisibility(View.VISIBLE);
                    EyeApi.getInstance().fetchEyes(context.getPackageName(), tab.getText() + "", 1, ApiConfig.API_KEY)
                            .enqueue(new Callback<EyesResponse>() {
                                @Override
                                public void onFailure(Call<EyesResponse> call, Throwable throwable) {
                                    loaderView.setVisibility(View.GONE);
                                    // On failure the adapter shows whatever the group already
                                    // holds, which may be nothing, if the tab is still selected.
                                    if (tabLayout.getSelectedTabPosition() == tab.getPosition())
                                        eyeAdapter.setItems(eyeGroups.get(tab.getPosition()).getItems(), eyeGroups.get(tab.getPosition()).isLocked());
                                }

                                @Override
                                public void onResponse(Call<EyesResponse> call, Response<EyesResponse> response) {
                                    loaderView.setVisibility(View.GONE);
                                    if (response.body() != null) {
                                        eyeGroups.get(tab.getPosition()).addEyes(response.body().getEyes());
                                        // A first page shorter than pageSize means there is
                                        // nothing more to page.
                                        if (response.body().getEyes().size() < pageSize)
                                            eyeGroups.get(tab.getPosition()).setExhausted(true);
                                    }
                                    // The list is replaced only if this tab is still selected;
                                    // otherwise the fetched items wait in the group for its next
                                    // selection.
                                    if (tabLayout.getSelectedTabPosition() == tab.getPosition()) {
                                        eyeAdapter.setItems(eyeGroups.get(tab.getPosition()).getItems(), eyeGroups.get(tab.getPosition()).isLocked());
                                        PlaceEyeFragment.this.eyeGrid.scrollToPosition(0);
                                    }
                                }
                            });
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        ((SelectAndPlaceEyeActivity) this.context).addMenuProvider(new MenuProvider() {
            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // Returning false passes menu selections on to other handlers.
                return false;
            }

            @Override
            public void onMenuClosed(Menu menu) {
                MenuProvider.super.onMenuClosed(menu);
            }

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // Clears the host's menu items while this view is alive; tying the provider to the
                // view lifecycle removes it when the view is destroyed.
                menu.clear();
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                MenuProvider.super.onPrepareMenu(menu);
            }
        }, this.getViewLifecycleOwner());
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs a refresh that was deferred while the fragment was hidden.
        if (!hidden && pendingRefresh) {
            refreshEyeView();
            pendingRefresh = false;
        }
    }

    /**
     * Asks before leaving. OK pops the host's fragment back stack, and Cancel only closes the
     * dialog.
     */
    void showExitDialog() {
        new AlertDialog.Builder(this.context)
                .setTitle(this.requireContext().getString(R.string.exit) + "..?")
                .setMessage(this.requireContext().getString(R.string.are_y_sure_d_exit))
                .setPositiveButton(this.requireContext().getString(R.string.ok), (dialog, which) -> onExitConfirmed(dialog, which))
                .setNegativeButton(this.requireContext().getString(R.string.cancel), (dialog, which) -> PlaceEyeFragment.onExitCancelled(dialog, which))
                .create().show();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        ((SelectAndPlaceEyeActivity) context).getSupportFragmentManager().popBackStack();
    }

    private static void onExitCancelled(DialogInterface dialog, int which) {
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "PlaceEyeActivity");
        bundle.putString("screen_class", "PlaceEyeActivity");
        // Logs a screen_view analytics event on every resume.
        FirebaseAnalytics.getInstance(this.context).logEvent("screen_view", bundle);
        // The first resume selects tab 1; the selection listener then loads the bundled eyes and
        // hides the add buttons. Later resumes keep whatever tab the user left.
        if (this.firstResume) {
            this.firstResume = false;
            this.tabLayout.selectTab(this.tabLayout.getTabAt(1));
        }
    }

    public void applyEyeChange(int colorMode, String value) {
        // Ignored until the photo has arrived; the same value is passed for both eyes.
        if (eyeView == null) return;
        eyeView.setEyeColor(colorMode, value, value);
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        // Lets the current attempt's listener reset the dialog's spinner.
        if (rewardCallback != null) rewardCallback.onAdStateChanged();
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        // Acts only while an attempt is in progress: a toast, then the spinner is reset through
        // the listener.
        if (rewardCallback != null) {
            Toast.makeText(context, "Sorry, Sever is too busy. Please try again!", Toast.LENGTH_SHORT).show();
            rewardCallback.onAdStateChanged();
        }
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        if (rewardCallback != null) rewardCallback.onRewarded();
    }

    // Rebinds the visible items (plus a small margin); deferred while the fragment is hidden.
    public void refreshEyeView() {
        if (isHidden()) {
            pendingRefresh = true;
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) eyeGrid.getLayoutManager();
        if (layoutManager != null) {
            // Adds three positions of margin on each side, clamped to 0 and to eyeAdapter.getItemCount().
            // Positions 5 and 9 with a bound of 10 give start 2 and end 10, so 8 items are
            // rebound.
            int start = layoutManager.findFirstVisibleItemPosition() - 3;
            int end = layoutManager.findLastVisibleItemPosition() + 3;
            if (start < 0) start = 0;
            if (eyeAdapter.getItemCount() < end) end = eyeAdapter.getItemCount();
            eyeAdapter.notifyItemRangeChanged(start, end - start);
        }
    }

    boolean showRewardedAd(ActionListener listener) {
        // The listener is stored before showing, so the rewarded-video callbacks reach this
        // attempt. Returns false, and shows nothing, when no video is ready.
        rewardCallback = listener;
        if (IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo();
            return true;
        }
        return false;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Every button is ignored until deliver() has built eyeView.
        if (eyeView == null) return;
        switch (v.getId()) {
            case R.id.addCustomEye1:
            case R.id.addCustomEye:
                // Non-pro users with no custom eyes go straight to the picker. With 1 to 4 they
                // see a dialog giving the remaining count, and at 5 or more the pro screen opens.
                // A count of 2 shows "3" followed by the message.
                if (!eyeLimiter.isPro() && eyeLimiter.getCustomEyeCount() > 0) {
                    if (eyeLimiter.getCustomEyeCount() < 5) {
                        Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_create_eye_limit);
                        ((AppCompatTextView) dialog.findViewById(R.id.alert_title)).setText(String.format("%d %s",
                                5 - Math.min(eyeLimiter.getCustomEyeCount(), 5), context.getResources().getString(R.string.custom_eye_limit_msg)));
                        dialog.findViewById(R.id.pro_linear).setOnClickListener(v1 -> PlaceEyeFragment.this.onProLimitClicked(dialog, v1));
                        dialog.findViewById(R.id.close).setOnClickListener(v12 -> PlaceEyeFragment.dismissLimitDialog(dialog, v12));
                        dialog.findViewById(R.id.conti_nue).setOnClickListener(v13 -> PlaceEyeFragment.this.onContinueClicked(dialog, v13));
                        dialog.show();
                        return;
                    } else {
                        ((SelectAndPlaceEyeActivity) this.context).openProActivation();
                        return;
                    }
                }
                pickImageLauncher.launch("image/*");
                break;
            // Each of the four tool buttons hides the other three panels and toggles its own; the
            // highlight is toggled separately in highlightToolButton.
            case R.id.adjust:
                highlightToolButton(R.id.adjust);
                rootView.findViewById(R.id.rel_pager).setVisibility(View.GONE);
                rootView.findViewById(R.id.bg_menu).setVisibility(View.GONE);
                rootView.findViewById(R.id.mode_menu).setVisibility(View.GONE);
                if (rootView.findViewById(R.id.adjust_menu).getVisibility() == View.VISIBLE) {
                    rootView.findViewById(R.id.adjust_menu).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.adjust_menu).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.backg:
                highlightToolButton(R.id.backg);
                rootView.findViewById(R.id.rel_pager).setVisibility(View.GONE);
                rootView.findViewById(R.id.mode_menu).setVisibility(View.GONE);
                rootView.findViewById(R.id.adjust_menu).setVisibility(View.GONE);
                if (rootView.findViewById(R.id.bg_menu).getVisibility() == View.VISIBLE) {
                    rootView.findViewById(R.id.bg_menu).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.bg_menu).setVisibility(View.VISIBLE);
                }
                break;
            // Both, left and right swap the three icons to mark the choice, close the mode panel
            // and set mode 3, 1 or 2 respectively.
            case R.id.both:
                ((TextViewFonted) rootView.findViewById(R.id.both)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.both_eyeselected, 0, 0);
                ((TextViewFonted) rootView.findViewById(R.id.left)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.left_eyenotselected, 0, 0);
                ((TextViewFonted) rootView.findViewById(R.id.right)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.right_eyenotselected, 0, 0);
                rootView.findViewById(R.id.mode_menu).setVisibility(View.GONE);
                eyeView.setMode(3);
                break;
            // Color and mono switch grayscale off or on and close the background panel.
            case R.id.color:
                eyeView.setGrayscale(false);
                rootView.findViewById(R.id.bg_menu).setVisibility(View.GONE);
                break;
            case R.id.eye_colors:
                rootView.findViewById(R.id.adjust_menu).setVisibility(View.GONE);
                highlightToolButton(R.id.eye_colors);
                rootView.findViewById(R.id.mode_menu).setVisibility(View.GONE);
                rootView.findViewById(R.id.bg_menu).setVisibility(View.GONE);
                if (rootView.findViewById(R.id.rel_pager).getVisibility() == View.VISIBLE) {
                    rootView.findViewById(R.id.rel_pager).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.rel_pager).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.left:
                ((TextViewFonted) rootView.findViewById(R.id.both)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.both_eye_notselected, 0, 0);
                ((TextViewFonted) rootView.findViewById(R.id.left)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.left_eyeselected, 0, 0);
                ((TextViewFonted) rootView.findViewById(R.id.right)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.right_eyenotselected, 0, 0);
                rootView.findViewById(R.id.mode_menu).setVisibility(View.GONE);
                eyeView.setMode(1);
                break;
            case R.id.mode:
                highlightToolButton(R.id.mode);
                rootView.findViewById(R.id.rel_pager).setVisibility(View.GONE);
                rootView.findViewById(R.id.bg_menu).setVisibility(View.GONE);
                rootView.findViewById(R.id.adjust_menu).setVisibility(View.GONE);
                if (rootView.findViewById(R.id.mode_menu).getVisibility() == View.VISIBLE) {
                    rootView.findViewById(R.id.mode_menu).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.mode_menu).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.mono:
                eyeView.setGrayscale(true);
                rootView.findViewById(R.id.bg_menu).setVisibility(View.GONE);
                break;
            case R.id.right:
                ((TextViewFonted) rootView.findViewById(R.id.both)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.both_eye_notselected, 0, 0);
                ((TextViewFonted) rootView.findViewById(R.id.left)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.left_eyenotselected, 0, 0);
                ((TextViewFonted) rootView.findViewById(R.id.right)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.right_eyeselected, 0, 0);
                rootView.findViewById(R.id.mode_menu).setVisibility(View.GONE);
                eyeView.setMode(2);
                break;
            case R.id.save:
                saveImage();
                break;
            default:
                break;
        }
    }

    private void saveImage() {
        // Renders the result with the crop file from BitmapFileHelper and hands the bitmap to the
        // host's save screen, along with this fragment.
        BitmapFileHelper bm = new BitmapFileHelper(this.context);
        Bitmap bitmap = eyeView.loadPhoto(bm.getCropFile());
        ((SelectAndPlaceEyeActivity) this.context).showSaveFragment(bitmap, this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Opacity passes the raw progress as alpha. Both size bars call the same method, which
        // gets the bar's id to tell them apart and its max to scale the progress.
        if (seekBar.getId() == R.id.seek_opac) {
            eyeView.setBitmapAlpha(progress);
        } else if (seekBar.getId() == R.id.seek_size_l || seekBar.getId() == R.id.seek_size_r) {
            eyeView.setEyeScale(seekBar.getId(), progress, seekBar.getMax());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onAttach(Context context) {
        // The context is kept for the fragment's lifetime and is cast to SelectAndPlaceEyeActivity
        // in many places.
        this.context = context;
        super.onAttach(context);
    }

    // Toggles the highlight of a toolbar button; selecting it again clears the selection.
    private void highlightToolButton(int id) {
        // All four backgrounds are cleared first, so at most one button is highlighted.
        this.rootView.findViewById(R.id.adjust).setBackground(null);
        this.rootView.findViewById(R.id.mode).setBackground(null);
        this.rootView.findViewById(R.id.backg).setBackground(null);
        this.rootView.findViewById(R.id.eye_colors).setBackground(null);
        // Choosing the highlighted button again clears the highlight and sets selectedToolId to
        // View.NO_ID. The id starts at 0.
        if (id == this.selectedToolId) {
            this.selectedToolId = View.NO_ID;
            return;
        }
        this.rootView.findViewById(id).setBackgroundResource(R.color.sel_color);
        this.selectedToolId = id;
    }

    private Integer parseIndex(String name) {
        // Same parse as parseEyeIndex, used by compareEyeFileNames.
        return Integer.valueOf(name.split("_")[1]);
    }

    private int compareEyeFileNames(String a, String b) {
        // Subtracts the indexes, so abc_3 against abc_9 gives -6. Used by the pre-N sort in
        // onCustomEyeResult.
        return parseIndex(a).intValue() - parseIndex(b).intValue();
    }

    private void showUnlockDialog(EyeGroup group) {
        // Offers two ways to open a locked group: the pro screen, or a rewarded ad for this group.
        Dialog dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_save_image_option);
        ((AppCompatTextView) dialog.findViewById(R.id.alert_title)).setText(this.context.getResources().getString(R.string.unlock_by));
        dialog.findViewById(R.id.pro_linear).setOnClickListener(v -> PlaceEyeFragment.this.onProUnlockClicked(dialog, v));
        dialog.findViewById(R.id.watch_linear).setOnClickListener(v -> PlaceEyeFragment.this.onWatchAdClicked(dialog, group, v));
        dialog.findViewById(R.id.close).setOnClickListener(v -> PlaceEyeFragment.dismissUnlockDialog(dialog, v));
        dialog.show();
    }
    private void onProUnlockClicked(Dialog dialog, View v) {
        ((SelectAndPlaceEyeActivity) this.context).openProActivation();
        dialog.dismiss();
    }

    private void onWatchAdClicked(Dialog dialog, EyeGroup group, View v) {
        // When an ad is shown, the watch icon turns into a spinner until the SDK reports an
        // availability change or a failed show. A reward unlocks the group, turns off the
        // adapter's lock, rebinds the visible items and closes the dialog if it is still open. If
        // no ad is ready, the dialog stays as it is.
        if (!showRewardedAd(new ActionListener() {
            @Override
            public void onAdStateChanged() {
                if (dialog.isShowing()) {
                    dialog.findViewById(R.id.ad_progressBar).setVisibility(View.GONE);
                    dialog.findViewById(R.id.watch_icon).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRewarded() {
                group.setLocked(false);
                eyeAdapter.setLockEnabled(false);
                refreshEyeView();
                if (dialog.isShowing()) dialog.dismiss();
            }
        })) {
            dialog.findViewById(R.id.ad_progressBar).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.watch_icon).setVisibility(View.GONE);
        }
        // Registers this fragment as the SDK's rewarded listener, so its callbacks reach
        // rewardCallback.
        IronSource.setRewardedVideoListener(this);
    }

    private static void dismissUnlockDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }
}
