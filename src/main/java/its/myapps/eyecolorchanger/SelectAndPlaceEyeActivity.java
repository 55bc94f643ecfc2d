/*
 * Hosts a photo-editing flow of fragments (crop, place eye, select eye, detect eye, save) and runs
 * the ad and purchase handling around it. A fresh start shows a CropFragment built from the
 * launching intent's extras. Fragments call back through the public methods to get a decoded
 * bitmap, show the save screen, launch SaveActivity or open the pro screen, and both launched
 * activities report back through onActivityResult. For non-pro users, onCreate picks an Audience
 * Network native banner or a shared IronSource banner, plus an interstitial from either network.
 * When an interstitial closes, continueAfterAd resumes the crop or save action of the fragment
 * that tryShowInterstitial recorded.
 */
package its.myapps.eyecolorchanger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.util.AdBannerManager;
import app.util.BitmapFileHelper;

import billing.AdRemovalStatus;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import its.myapps.eyecolorchanger.inapp.ProActivationSubscriptionActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The three interfaces wire this activity to its own fragment manager and result launcher:
 * back-stack changes retitle the toolbar, each fragment attach updates currentFragment, and
 * results from openProActivation and launchSaveActivity arrive in onActivityResult.
 */
public class SelectAndPlaceEyeActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener,
        FragmentOnAttachListener, ActivityResultCallback<ActivityResult> {
    /**
     * Created in onCreate. decodeSampledBitmap depends on it for the crop file path, the size
     * bound and scaleAndRotate, so no bitmap can load before onCreate has run.
     */
    BitmapFileHelper imageLoader;
    /**
     * Filled only through setCachedBitmap. getBitmapAsync reuses it while it is non-null and not
     * recycled; a background decode delivers its result without storing it here.
     */
    private Bitmap cachedBitmap;
    private NativeBannerAd nativeBannerAd;
    private InterstitialAd interstitialAd;
    /**
     * saveImage launches SaveActivity with this path and shows an error toast while it is null.
     */
    String pendingFilePath = null;
    /**
     * Written by onAttachFragment, by onCreate for the first crop screen, and by
     * tryShowInterstitial when an ad is shown. continueAfterAd picks the action to resume from its
     * type, so any fragment attached between an ad showing and closing changes what resumes.
     */
    private Fragment currentFragment;
    /**
     * Set true whenever the IronSource banner path is used; onResume then calls showCachedBanner.
     * Nothing in this class sets it back to false.
     */
    private boolean bannerPending = false;
    private ActivityResultLauncher<Intent> resultLauncher;
    /**
     * Created in onCreate and checked before every ad path, including the IronSource pause and
     * resume calls.
     */
    private AdRemovalStatus proChecker;

    /**
     * Hands the bitmap from showSaveFragment to the SaveImageFragment, which reads it through
     * getSavedBitmap.
     */
    private Bitmap savedBitmap;

    /**
     * Builds the native banner view inside native_ad_container. Views from an earlier registration
     * are unregistered first. The layout is inflated with attachToRoot false and then added
     * explicitly, so the returned view is the LinearLayout itself.
     */
    private void populateNativeAd(NativeBannerAd nativeBannerAd) {
        nativeBannerAd.unregisterView();

        NativeAdLayout nativeAdContainer = findViewById(R.id.native_ad_container);
        nativeAdContainer.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, nativeAdContainer, false);
        nativeAdContainer.addView(adView);

        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeBannerAd, nativeAdContainer);
        // Clearing the placeholder leaves the new options view as the only child, placed at index
        // 0.
        adChoicesContainer.removeAllViews();

        adOptionsView.setIconColor(getResources().getColor(R.color.f_ad_color));
        adChoicesContainer.addView(adOptionsView, 0);

        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        MediaView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Setting the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an ad has no call to action.
        nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        // Register the CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdCallToAction);
        // Only the call-to-action button is passed as clickable; the icon MediaView is passed in
        // the icon slot, so taps elsewhere on the row are not registered with the ad.
        nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
    }

    /**
     * Main thread only. The dialog is dismissed before either outcome. A null result ends the
     * activity after the toast. A result that arrives after the activity is destroyed is dropped;
     * its dialog went with the window.
     */
    private void onImageDecoded(ProgressDialog dialog, final Bitmap result, final BitmapCallback callback) {
        if (isDestroyed())
            return;
        dialog.dismiss();
        if (result != null) {
            callback.deliver(result);
        } else {
            Toast.makeText(this,
                    getApplicationContext().getResources()
                            .getString(R.string.error_loading_img),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Runs on the executor thread started by loadBitmapInBackground. The decode happens here, off
     * the main thread, and the result is posted through the main-looper handler because
     * onImageDecoded touches the dialog and may show a toast.
     */
    private void decodeInBackground(Handler handler, ProgressDialog dialog, BitmapCallback callback) {
        final Bitmap result = decodeSampledBitmap(imageLoader.getCropFile().toString());
        handler.post(() -> onImageDecoded(dialog, result, callback));
    }

    /**
     * Attaches the banner shared through the AdBannerManager singleton and starts its load, with
     * the progress bar animating in until a load or failure callback hides it.
     */
    private void loadBannerAd() {
        FrameLayout adContainer = findViewById(R.id.ad_view_container);
        AdBannerManager.getInstance().initialize(this);
        IronSourceBannerLayout bannerLayout = AdBannerManager.getInstance().getOrCreateBanner(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // A view can have only one parent, so the shared banner is detached from any container
        // still holding it; addView would otherwise throw IllegalStateException.
        if (bannerLayout.getParent() != null) {
            ((FrameLayout) bannerLayout.getParent()).removeView(bannerLayout);
        }
        adContainer.addView(bannerLayout, 0, lp);
        bannerLayout.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                bannerLayout.setVisibility(View.VISIBLE);
                SelectAndPlaceEyeActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
                SelectAndPlaceEyeActivity.this.findViewById(R.id.progressBar).startAnimation(
                        AnimationUtils.loadAnimation(SelectAndPlaceEyeActivity.this, R.anim.scale_out));
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
                SelectAndPlaceEyeActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
                SelectAndPlaceEyeActivity.this.findViewById(R.id.progressBar).startAnimation(
                        AnimationUtils.loadAnimation(SelectAndPlaceEyeActivity.this, R.anim.scale_out));
                // The removal goes through runOnUiThread, so the view change always runs on the
                // main thread.
                runOnUiThread(() -> removeBanner(adContainer, bannerLayout));
            }

            @Override
            public void onBannerAdClicked() {
                // The event is labelled with the tag of the last attached fragment (see
                // logAnalyticsEvent).
                logAnalyticsEvent("I_Banner");
            }

            @Override
            public void onBannerAdScreenPresented() { }
            @Override
            public void onBannerAdScreenDismissed() { }
            @Override
            public void onBannerAdLeftApplication() { }
        });
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar).startAnimation(
                AnimationUtils.loadAnimation(SelectAndPlaceEyeActivity.this, R.anim.scale_in));
        // The load starts only after the listener is set and the layout is in the container, so
        // each callback finds the banner attached.
        IronSource.loadBanner(bannerLayout);
    }

    private static void removeBanner(FrameLayout adContainer, IronSourceBannerLayout bannerLayout) {
        adContainer.removeView(bannerLayout);
    }

    /**
     * Each call runs init again, replaces the global listener and starts a new load. It is used as
     * a fallback when the Audience Network interstitial fails, from onCreate when that network is
     * not used, and from onInterstitialAdClosed to preload the next ad.
     */
    private void setupIronSourceInterstitial() {
        IronSource.init(this,
                getResources().getString(R.string.is_init_id),
                IronSource.AD_UNIT.INTERSTITIAL);
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override public void onInterstitialAdReady() { }
            @Override
            public void onInterstitialAdLoadFailed(IronSourceError e) { }
            @Override public void onInterstitialAdOpened() { }
            @Override
            public void onInterstitialAdClosed() {
                // The action is resumed only for a fragment that is visible. Afterwards the
                // interstitial is set up again for the next show if pacing allows.
                if (currentFragment != null && currentFragment.isVisible()) {
                    continueAfterAd();
                }
                // Because || short-circuits, shouldShowInterstitial, and the reset it performs,
                // runs only when hasAttemptsLeft() returns false.
                if (AdBannerManager.getInstance().hasAttemptsLeft()
                        || shouldShowInterstitial()) {
                    setupIronSourceInterstitial();
                }
            }
            @Override
            public void onInterstitialAdShowSucceeded() { }
            @Override
            public void onInterstitialAdShowFailed(IronSourceError e) { }
            @Override
            public void onInterstitialAdClicked() {
                logAnalyticsEvent("I_Inter");
            }
        });
        IronSource.loadInterstitial();
    }

    /**
     * Tries the Audience Network native banner first. On error it falls back to the IronSource
     * banner and sets bannerPending, so onResume keeps reattaching that banner.
     */
    private void loadNativeBannerAd() {
        nativeBannerAd = new NativeBannerAd(this, getString(R.string.ad_id_native_banner_bottom));
        NativeAdListener nativeAdListener = new NativeAdListener() {

            @Override
            public void onMediaDownloaded(Ad ad) { }

            @Override
            public void onError(Ad ad, AdError adError) {
                bannerPending = true;
                loadBannerAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                SelectAndPlaceEyeActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
                SelectAndPlaceEyeActivity.this.findViewById(R.id.progressBar).startAnimation(
                        AnimationUtils.loadAnimation(SelectAndPlaceEyeActivity.this, R.anim.scale_out));
                // The progress bar is hidden for any loaded ad, but the view is only filled when
                // the callback's ad is the same object held in the field, which skips a stale or
                // destroyed request.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                // Inflate Native Banner Ad into Container
                populateNativeAd(nativeBannerAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                logAnalyticsEvent("F_banner");
            }

            @Override
            public void onLoggingImpression(Ad ad) { }
        };

        NativeAdBase.NativeAdLoadConfigBuilder loadAdConfig = nativeBannerAd.buildLoadAdConfig();
        loadAdConfig.withAdListener(nativeAdListener);

        // The progress bar is shown before loadAd, so a callback that arrives at once still finds
        // it visible and hides it.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar).startAnimation(
                AnimationUtils.loadAnimation(SelectAndPlaceEyeActivity.this, R.anim.scale_in));
        nativeBannerAd.loadAd(loadAdConfig.build());
    }

    /**
     * Reattaches the banner that AdBannerManager already holds, with no new listener or load call.
     * When none exists, it falls back to a full loadBannerAd.
     */
    private void showCachedBanner() {
        FrameLayout adContainer = findViewById(R.id.ad_view_container);
        FrameLayout bannerLayout = AdBannerManager.getInstance().getBanner();
        if (bannerLayout == null) {
            loadBannerAd();
            return;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (bannerLayout.getParent() != null) {
            ((FrameLayout) bannerLayout.getParent()).removeView(bannerLayout);
        }
        adContainer.addView(bannerLayout, 0, lp);
    }

    /**
     * Labels the event with the last attached fragment. getFragments() must not be empty, or
     * get(-1) throws.
     */
    private void logAnalyticsEvent(String eventName) {
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        Fragment topFragment = allFragments.get(allFragments.size() - 1);

        Bundle bundle = new Bundle();
        bundle.putString("ClickedFrom", topFragment.getTag());
        FirebaseAnalytics.getInstance(this).logEvent(eventName, bundle);
    }

    /**
     * Launching through resultLauncher routes the pro screen's result code to onActivityResult.
     */
    public void openProActivation() {
        Intent intent = new Intent(this, ProActivationSubscriptionActivity.class);
        resultLauncher.launch(intent);
    }

    /**
     * Resumes the step that an interstitial interrupted: a CropFragment crops and saves, and a
     * SaveImageFragment goes to saveImage. Any other fragment, or null, does nothing.
     */
    public void continueAfterAd() {
        if (currentFragment != null && currentFragment instanceof CropFragment) {
            ((CropFragment) currentFragment).cropAndSave();
        } else if (currentFragment != null && currentFragment instanceof SaveImageFragment) {
            saveImage();
        }
    }

    /**
     * Two-pass decode. The first pass reads only the image bounds, and a sample size is chosen
     * from them. The second pass decodes the pixels, which are then scaled and rotated by the EXIF
     * orientation. Returns null on failure, which onImageDecoded turns into an error toast and
     * finish().
     */
    Bitmap decodeSampledBitmap(String imgPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and returns null; it only
        // fills outWidth and outHeight, which calculateInSampleSize then reads.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);

        int reqWidth = 0;
        int reqHeight = 0;
        try {
            reqWidth = imageLoader.getMaxImageSize(getApplicationContext());
            reqHeight = reqWidth; // Same bound for both dimensions.
            options.inSampleSize = BitmapFileHelper.calculateInSampleSize(options, reqWidth, reqHeight);
        } catch (NullPointerException e) {
            return null;
        }

        options.inJustDecodeBounds = false;
        options.inDither = false;
        // A 16 KiB scratch buffer for the decoder; inJustDecodeBounds is cleared first, or this
        // pass would again return no pixels.
        options.inTempStorage = new byte[16 * 1024];
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
        // decodeFile returns null when the path cannot be read or decoded as an image.
        if (bitmap == null) {
            return null;
        }

        Bitmap processedBitmap = null;
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            processedBitmap = imageLoader.scaleAndRotate(
                    bitmap, reqWidth, reqHeight, orientation);
        } catch (IOException e) {
            // When the path cannot be opened as a file for EXIF, it is parsed as a Uri and read
            // through the content resolver instead.
            try (InputStream inputStream = getApplicationContext().getContentResolver()
                    .openInputStream(Uri.parse(imgPath))) {
                ExifInterface exif = new ExifInterface(inputStream);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                processedBitmap = imageLoader.scaleAndRotate(
                        bitmap, reqWidth, reqHeight, orientation);
            } catch (IOException | NullPointerException ex) {
                ex.printStackTrace();
                processedBitmap = imageLoader.scaleAndRotate(
                        bitmap, reqWidth, reqHeight, ExifInterface.ORIENTATION_UNDEFINED);
            }
        }
        return processedBitmap;
    }

    /**
     * A null callback is ignored. A cache hit is delivered at once on the caller's thread;
     * otherwise delivery happens later on the main thread, after the progress dialog is dismissed.
     * The lock covers only the check, not the background decode.
     */
    public synchronized void getBitmapAsync(final BitmapCallback callback) {
        if (callback != null) {
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                callback.deliver(cachedBitmap);
            } else {
                loadBitmapInBackground(callback);
            }
        }
    }

    /**
     * Shows a blocking dialog, so it is called from the main thread. Each call makes its own
     * single-thread executor, and the handler is bound to the main looper so the result comes back
     * on the UI thread.
     */
    public void loadBitmapInBackground(final BitmapCallback callback) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        ProgressDialog progressDialog = ProgressDialog.show(
                this,
                getApplicationContext().getResources()
                        .getString(R.string.please_wait),
                getApplicationContext().getResources()
                        .getString(R.string.loading),
                true
        );

        executorService.execute(() -> decodeInBackground(handler, progressDialog, callback));
        // shutdown() lets the queued decode run to completion and then lets the thread end; it
        // only blocks further submissions.
        executorService.shutdown();
    }

    /**
     * Reads the "saveInter" timestamp that tryShowInterstitial writes to the "ADsFile"
     * preferences. A stored time equal to the current millisecond also yields 0 minutes and
     * passes. A stored time in the future gives negative minutes, which passes only if the
     * configured gap is also negative.
     */
    boolean shouldShowInterstitial() {
        SharedPreferences sharedPref = getSharedPreferences("ADsFile", Context.MODE_PRIVATE);
        long time = sharedPref.getLong("saveInter", 0);
        double minutes = 0;
        Date currentTime = new Date();
        if (time > 0) {
            long diffInMillies = currentTime.getTime() - time;
            minutes = (double) diffInMillies / DateUtils.MINUTE_IN_MILLIS;
        }
        // A stored time of 0 (nothing saved yet) leaves minutes at 0, so the first run always
        // shows the ad. Example: a time saved 90,000 ms ago gives 1.5 minutes, which passes only
        // if getInterstitialGapMinutes() is at most 1.5. A true result also calls reset(), so this
        // check has a side effect on every call.
        if (minutes == 0 || minutes >= AdBannerManager.getInstance().getInterstitialGapMinutes()) {
            AdBannerManager.getInstance().reset();
            return true;
        }
        return false;
    }

    /**
     * Returns false when an ad was shown, telling the caller to wait, since the close callback
     * will run continueAfterAd; it returns true when the caller should go on itself. Pro users
     * always get true. The Audience Network ad is tried first, and if its show() returns false,
     * the IronSource ad is tried next.
     */
    protected boolean tryShowInterstitial(Fragment fragment) {
        if (!proChecker.isPro()) {
            if (AdBannerManager.getInstance().isIntervalElapsed()) {
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    if (interstitialAd.show()) {
                        // Recorded before the ad closes, so the dismissal callback resumes the
                        // action for this fragment.
                        currentFragment = fragment;
                        AdBannerManager.getInstance().recordAttempt();
                        SharedPreferences sharedPref = getSharedPreferences("ADsFile", Context.MODE_PRIVATE);
                        // The show time feeds the next shouldShowInterstitial check; apply()
                        // writes it in the background.
                        sharedPref.edit()
                                .putLong("saveInter", (new Date()).getTime())
                                .apply();
                        return false;
                    }
                }
                if (IronSource.isInterstitialReady()) {
                    IronSource.showInterstitial();
                    currentFragment = fragment;
                    AdBannerManager.getInstance().recordAttempt();
                    SharedPreferences sharedPref = getSharedPreferences("ADsFile", Context.MODE_PRIVATE);
                    sharedPref.edit()
                            .putLong("saveInter", (new Date()).getTime())
                            .apply();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Handles the results of both launched activities. A matching code with the activity still
     * alive updates the fragments, hides both ad containers and destroys every ad. The fields are
     * nulled so later checks skip the destroyed ads.
     */
    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == 457851) {
            if (!isFinishing() && !isDestroyed()) {
                // Ads were removed: update the fragments and release all ads.
                Fragment saveEyeFragment = getSupportFragmentManager().findFragmentByTag("save_eye");
                // The watermark is hidden only when the save fragment is visible, while the
                // place-eye fragment is refreshed even when hidden, so it is current once the back
                // stack returns to it.
                if (saveEyeFragment != null && saveEyeFragment.isVisible()) {
                    ((SaveImageFragment) saveEyeFragment).hideWatermark();
                }

                Fragment placeEyeFragment = getSupportFragmentManager().findFragmentByTag("place_eye");
                if (placeEyeFragment != null) {
                    ((PlaceEyeFragment) placeEyeFragment).refreshEyeView();
                }

                findViewById(R.id.ad_view_container).setVisibility(View.GONE);
                findViewById(R.id.native_ad_container).setVisibility(View.GONE);

                if (interstitialAd != null) {
                    interstitialAd.destroy();
                    interstitialAd = null;
                }

                if (nativeBannerAd != null) {
                    nativeBannerAd.destroy();
                    nativeBannerAd = null;
                }
                AdBannerManager.getInstance().destroyBanner();
            }
            // This runs even when the activity is finishing or destroyed, so the same code always
            // passes on to this activity's own caller.
            setResult(457851);
        }
        // This is a separate if, not an else, so each code is tested on its own; a matching code
        // here simply closes the activity.
        if (result.getResultCode() == 457856) {
            finish();
        }
    }

    /**
     * Reached from continueAfterAd after an interstitial closes on the save screen.
     */
    void saveImage() {
        if (pendingFilePath != null) {
            launchSaveActivity(pendingFilePath);
        } else {
            Toast.makeText(this, getResources().getString(R.string.error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing while interstitialAd is null, so the ad object must be created first, as
     * onCreate does just before calling this.
     */
    public void loadInterstitialWithListener(final AbstractAdListener listener) {
        if (interstitialAd != null) {
            InterstitialAd.InterstitialAdLoadConfigBuilder loadAdConfig =
                    interstitialAd.buildLoadAdConfig();
            loadAdConfig.withAdListener(listener);
            interstitialAd.loadAd(loadAdConfig.build());
        }
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * SaveImageFragment and any other type leave the title unchanged; a null fragment matches no
     * branch, so onCreate's call is harmless when currentFragment is unset.
     */
    void updateTitleFor(Fragment fragment) {
        if (fragment instanceof PlaceEyeFragment) {
            setToolbarTitle(getString(R.string.app_name));
        } else if (fragment instanceof SelectEyeFragment) {
            setToolbarTitle(((SelectEyeFragment) fragment).getEyeLabel());
        } else if (fragment instanceof DetectEyeFragment) {
            setToolbarTitle(getString(R.string.detect_eye_text));
        } else if (fragment instanceof CropFragment) {
            setToolbarTitle(getString(R.string.crop));
        }
    }

    /**
     * Every attach overwrites currentFragment, including the SaveImageFragment added by
     * showSaveFragment.
     */
    @Override
    public void onAttachFragment(FragmentManager fm, Fragment f) {
        currentFragment = f;
    }

    /**
     * The save fragment is added on top and the given fragment is only hidden, so back pops to it
     * with its state intact. After state is saved the transaction is dropped rather than
     * committed, but savedBitmap has already been updated.
     */
    public void showSaveFragment(Bitmap bitmap, Fragment fragment) {
        savedBitmap = bitmap;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment newFragment = new SaveImageFragment();
        fragmentTransaction.add(R.id.main_Content, newFragment, "save_eye");
        fragmentTransaction.hide(fragment);
        fragmentTransaction.addToBackStack(null);
        if (!fm.isStateSaved())
            fragmentTransaction.commit();
    }

    /**
     * The path travels under the "file_name" extra, and the result comes back to onActivityResult.
     */
    public void launchSaveActivity(String croppedFilePath) {
        Intent i = new Intent(this, SaveActivity.class);
        i.putExtra("file_name", croppedFilePath);
        resultLauncher.launch(i);
    }

    /**
     * A visible place-eye fragment takes precedence, then select-eye; both consume the press. Only
     * otherwise does the default behaviour pop the back stack or finish.
     */
    @Override
    public void onBackPressed() {
        Fragment placeEye = getSupportFragmentManager().findFragmentByTag("place_eye");
        Fragment selectEye = getSupportFragmentManager().findFragmentByTag("select_eye");
        if (placeEye != null && placeEye.isVisible()) {
            ((PlaceEyeFragment) placeEye).showExitDialog();
        } else if (selectEye != null && selectEye.isVisible()) {
            ((SelectEyeFragment) selectEye).goToPreviousEye();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The result launcher is registered here because registration must happen before the activity
     * reaches STARTED. Both listeners are added before the first transaction, so later attaches
     * and back-stack changes are tracked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_and_place_eye);
        Toolbar toolbar = findViewById(R.id.toolbar);
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().addOnBackStackChangedListener(this);
        getSupportFragmentManager().addFragmentOnAttachListener(this);

        proChecker = new AdRemovalStatus(this);

        // With "from_play" set, the native banner is used unless AdBannerManager is paused; every
        // other non-pro case uses the IronSource banner and marks it pending.
        if (!proChecker.isPro()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("from_play",
                    false)) {
                if (AdBannerManager.getInstance().isPaused()) {
                    loadBannerAd();
                    bannerPending = true;
                } else {
                    loadNativeBannerAd();
                }
            } else {
                bannerPending = true;
                loadBannerAd();
            }
            IronSource.init(this,
                    getResources().getString(R.string.is_init_id),
                    IronSource.AD_UNIT.REWARDED_VIDEO);
        } else {
            findViewById(R.id.ad_view_container).setVisibility(View.GONE);
        }

        imageLoader = new BitmapFileHelper(SelectAndPlaceEyeActivity.this);

        // On recreation the fragment manager restores the fragments, so the crop screen is created
        // only on a fresh start. Its arguments are set before commit so it receives the intent's
        // extras.
        if (savedInstanceState == null) {
            Fragment cropFragment = new CropFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.main_Content,
                    cropFragment, "crop_eye");
            cropFragment.setArguments(getIntent().getExtras());
            currentFragment = cropFragment;
            fragmentTransaction.commit();
        }
        updateTitleFor(currentFragment);

        if (!proChecker.isPro()) {
            // Load interstitial
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // With "from_play" set and pacing allowing it, the Audience Network interstitial is
            // created and loaded, and its errors fall back to IronSource; without "from_play",
            // IronSource is set up directly under the same pacing check.
            if (prefs.getBoolean("from_play", false)
                    && (AdBannerManager.getInstance().hasAttemptsLeft() || shouldShowInterstitial())) {
                interstitialAd = new InterstitialAd(this,
                        getResources().getString(R.string.interstitial_ad_id));
                loadInterstitialWithListener(new AbstractAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        super.onError(ad, adError);
                        setupIronSourceInterstitial();
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        super.onInterstitialDismissed(ad);
                        if (currentFragment != null && currentFragment.isVisible()) {
                            continueAfterAd();
                        }
                        if (AdBannerManager.getInstance().hasAttemptsLeft()
                                || shouldShowInterstitial()) {
                            // The same ad object is reloaded for the next show, rather than a new
                            // one created.
                            ad.loadAd();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        super.onAdClicked(ad);
                        logAnalyticsEvent("F_Inter");
                    }
                });
            } else if (AdBannerManager.getInstance().hasAttemptsLeft()
                    || shouldShowInterstitial()) {
                setupIronSourceInterstitial();
            }
        }
    }

    /**
     * The ad objects and the shared banner are destroyed before super.onDestroy; the fields keep
     * their references.
     */
    @Override
    protected void onDestroy() {
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        AdBannerManager.getInstance().destroyBanner();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow goes through onBackPressed, so the same fragment interception
        // applies; the superclass result is still returned.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // IronSource is told about pause and resume only for non-pro users, matching the earlier
        // init.
        super.onPause();
        if (!proChecker.isPro()) {
            IronSource.onPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!proChecker.isPro()) {
            // The shared banner is reattached on each resume while pending, and showCachedBanner
            // detaches it from whatever parent holds it first.
            if (bannerPending) {
                showCachedBanner();
            }
            IronSource.onResume(this);
        }
    }

    @Override
    public void onBackStackChanged() {
        // Called when the backstack changes. This is just to update the title at the moment.
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        // The title follows the last entry of getFragments(), not the back stack's top record.
        Fragment topFragment = allFragments.get(allFragments.size() - 1);
        updateTitleFor(topFragment);
    }

    /**
     * Delivered on the main thread after a background decode, or on the caller's thread for a
     * cache hit (see getBitmapAsync).
     */
    interface BitmapCallback {
        void deliver(Bitmap bitmap);
    }

    /**
     * Returns the bitmap last passed to showSaveFragment; this is kept apart from the decode cache
     * set through setCachedBitmap.
     */
    public Bitmap getSavedBitmap() {
        return savedBitmap;
    }

    /**
     * The bitmap stored here is reused by getBitmapAsync until it is replaced or recycled.
     */
    public void setCachedBitmap(Bitmap bitmap) {
        cachedBitmap = bitmap;
    }
}
