package its.myapps.eyecolorchanger;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import billing.AdRemovalStatus;
import billing.SignatureVerifier;
import app.util.AdBannerManager;
import app.util.BitmapFileHelper;
import its.myapps.eyecolorchanger.inapp.ProActivationSubscriptionActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StartActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * An empty string means no image path has been recorded.
     */
    String selectedImagePath = "";
    /**
     * Static so that the path set before the camera launches is still there if this activity is
     * recreated while the camera app is in front. If the process dies, onCreate takes it back
     * from the saved instance state.
     */
    private static String cameraImagePath;
    BitmapFileHelper imageFileHelper;
    /**
     * True only during the 2000 ms after a first back press.
     */
    private boolean exitPressed = false;
    private BillingClient billingClient;
    private AdRemovalStatus proStatus;
    /**
     * Each place that destroys it also nulls it, and checks test isDestroyed as well as null.
     */
    private IronSourceBannerLayout bannerLayout = null;
    /**
     * Holds the most recently requested native ad; onAdLoaded renders an ad only if it is still
     * this one.
     */
    private NativeAd nativeAd;
    /**
     * The rectangle ad view loadMrectAd added last; destroyed with the activity.
     */
    private AdView mrectAdView;
    /**
     * Result launchers must be registered before the activity is started. Field initializers run
     * at construction, which meets that rule.
     */
    private final ActivityResultLauncher<Intent> editorLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onEditorResult);

    /**
     * GetContent returns null when the picker is cancelled; onGalleryResult returns on null.
     */
    private final ActivityResultLauncher<String> galleryLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onGalleryResult);

    private NativeBannerAd nativeBannerAd;
    /**
     * TakePicture writes into the URI passed at launch and reports only success, so the path has
     * to be kept in cameraImagePath.
     */
    private final ActivityResultLauncher<Uri> cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onCameraResult);

    /**
     * Results arrive in handlePermissionResults, one entry per requested permission.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::handlePermissionResults);

    /**
     * Required because the BillingClient is built with this activity as its listener. Updates that
     * arrive here are not processed, so the pro status changes only through queryPurchases and
     * onEditorResult.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> list) {
    }

    /**
     * Handles the user's subscription purchases.
     *
     * <p>A purchase that is not in the purchased state shows the expiry message. The first purchased
     * one has its signature verified and is acknowledged if it has not been acknowledged yet.</p>
     *
     * @param purchases The purchases to handle.
     */
    void handlePurchases(List<Purchase> purchases) {
        // Every item before the first purchased one calls showSubscriptionExpired, which clears
        // pro and loads ads again. Because of the break below, items after the first purchased one
        // are never looked at.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                // The purchase is not active; show the expiry message to the user.
                showSubscriptionExpired();
            } else {
                String sig = purchase.getOriginalJson();
                String signature = purchase.getSignature();
                // A failed check clears the pro flag and returns without the expiry toast or
                // setupProAndAds. The Go Pro button and ads stay hidden, as onCreate left them for
                // a pro user, until the next launch.
                if (!verifyPurchaseSignature(sig, signature)) {
                    proStatus.setPro(false);
                    return;
                }
                // Acknowledge the purchase if it hasn't already been acknowledged.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams
                                    .newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, purchaseListener);
                }
                // Only the first purchased item is verified and acknowledged.
                break;
            }
        }
    }

    /**
     * Queries the purchases for the current user.
     *
     * <p>This method builds a new {@link BillingClient} and connects it to the billing service.
     * Once the connection is set up, it uses the {@link QueryPurchasesParams} to query the subscriptions
     * of the current user. Finally, it uses a {@link Handler} to post the result to the UI thread.</p>
     */
    public void queryPurchases() {
        // Build a new BillingClient instance.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases() // Enable pending purchases.
                .setListener(this) // Set the PurchasesUpdatedListener.
                .build();

        // Start a connection to Google Play.
        billingClient.startConnection(new BillingClientStateListener() {
            // A non-OK setup result is ignored, and the stored pro flag stays as it was.
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // If the connection was successful, query the purchases.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // This reads the billingClient field, which is the client built above unless
                    // queryPurchases ran again before setup finished.
                    getBillingClient(StartActivity.this).queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS) // Query only subscriptions.
                                    .build(),
                            this::queryPurchasesAsync // Set the PurchasesResponseListener.
                    );
                }
            }

            // Nothing reconnects here, and the stored pro flag stays as it was.
            @Override
            public void onBillingServiceDisconnected() {
            }

            /**
             * Receives the result of the purchases query.
             *
             * @param billingResult The result of the query.
             * @param purchases The list of purchases.
             */
            private void queryPurchasesAsync(BillingResult billingResult, List<Purchase> purchases) {
                // Post the result to the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> handlePurchasesResult(purchases));
            }

            /**
             * Handles the result of the query.
             *
             * @param purchases The list of purchases.
             */
            private void handlePurchasesResult(List<Purchase> purchases) {
                // If the user has purchases, handle them.
                if (!purchases.isEmpty()) {
                    // The purchases listener is not guaranteed to run on the main thread.
                    // handlePurchases shows toasts and changes views, so the result is posted to
                    // the main looper first.
                    handlePurchases(purchases);
                } else {
                    // If the user has no purchases, display a message.
                    onNoPurchases(StartActivity.this);
                }
            }
        });
    }

    /**
     * Called when the acknowledgement request has finished; the result is ignored.
     *
     * @param billingResult An object containing the result code and debug message.
     */
    private static void ignoreBillingResult(BillingResult billingResult) {
    }

    /**
     * The result of the acknowledgement is discarded, so a failed acknowledgement leaves no trace
     * here.
     */
    final AcknowledgePurchaseResponseListener purchaseListener = StartActivity::ignoreBillingResult;

    /**
     * A listener that is called when the back button is pressed.
     * The listener checks if the user should rate the app, and if so, shows
     * a rate app dialog. Otherwise, the listener checks if the user has pressed
     * the back button twice in a row, and if so, closes the app.
     */
    @Override
    public void onBackPressed() {
        // Check if the user should rate the app.
        if (getSharedPreferences("ADsFile", MODE_PRIVATE)
                .getBoolean("shouldRate", true)) {
            // Show a rate app dialog.
            showRateDialog();
            // While shouldRate is true (the default), every back press shows the dialog instead of
            // exiting. Only the five-star button sets it to false; after that, back uses the
            // double-press exit below.
            return;
        }

        // Check if the user has pressed the back button twice in a row.
        if (exitPressed) {
            // The second press inside the 2000 ms window falls through to the default back
            // handling.
            super.onBackPressed();
            return;
        }

        // Set the exitPressed flag to true.
        exitPressed = true;

        // Ask the user to press the back button again to exit.
        Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();

        // Start a handler to reset the exitPressed flag after 2000 milliseconds (2 seconds).
        new Handler().postDelayed(this::resetBackPressed, 2000);
    }

    /**
     * This method is called when the activity is first created.
     *
     * @param savedInstanceState The saved instance state of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature below must run before setContentView; a window feature requested
        // after content is added throws.
        super.onCreate(savedInstanceState);
        // Take back the camera file's path if the process died while the camera app was in front.
        if (savedInstanceState != null && cameraImagePath == null)
            cameraImagePath = savedInstanceState.getString("cameraImagePath");

        // Hide the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Let the layout extend behind the system bars.
        layoutBehindSystemBars();

        // Set the content view to the layout.
        setContentView(R.layout.take_image);

        // proStatus must exist before onPause, onResume and the purchase callbacks, which all read
        // it without a null check.
        proStatus = new AdRemovalStatus(this);

        // Only a user already marked pro checks Play again. The query can revoke pro later,
        // asynchronously, after the pro layout below has been applied.
        if (proStatus.isPro()) {
            queryPurchases();
        }
        // The installer check runs only once. isInstalledFromPlay stores play_checked as true
        // whatever it returns, and from_play is only ever set to true here, so a non-Play result
        // is never checked again.
        if (!PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean("play_checked", false)) if (isInstalledFromPlay(StartActivity.this))
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("from_play", true)
                    .apply();

        // A pro user gets the ad container removed from layout entirely (GONE).
        if (!proStatus.isPro()) {
            // The else binds to the inner if, so it runs only when from_play is true and the
            // banner manager is not paused. When from_play is false, neither ad loads and the ad
            // container stays visible but empty.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("from_play", false)) if (AdBannerManager.getInstance().isPaused())
                this.loadMrectAd();
            else loadNativeAd();

        } else findViewById(R.id.ad_view_container).setVisibility(View.GONE);

        if (!proStatus.isPro()) {
            findViewById(R.id.goPro).setOnClickListener(this::onGoProClick);

        } else {
            findViewById(R.id.goPro).setVisibility(View.GONE);

        }

        // Created before the camera click handler is wired, because onCameraClick uses it.
        imageFileHelper = new BitmapFileHelper(this);
        findViewById(R.id.camera_linear).setOnClickListener(this::onCameraClick);
        findViewById(R.id.gallery_linear).setOnClickListener(this::onGalleryClick);
        findViewById(R.id.share).setOnClickListener(this::onShareClick);
        findViewById(R.id.menu_privacy).setOnClickListener(this::onPrivacyClick);
        findViewById(R.id.love).setOnClickListener(this::onLoveClick);

        // On API 23 and above, a missing permission is requested at start, and the answer goes to
        // handlePermissionResults.
        checkStoragePermission();

        // Reset the ad banner manager.
        AdBannerManager.getInstance().reset();
    }

    /**
     * Called when the activity is about to be destroyed.
     *
     * <p>Destroys the ads and the IronSource banner before the activity goes away.</p>
     */
    @Override
    protected void onDestroy() {
        // Destroy the rectangle ad view and the native ad.
        if (mrectAdView != null) {
            mrectAdView.destroy();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }

        // Check if the native banner ad is not null.
        if (nativeBannerAd != null) {
            // Destroy the native banner ad.
            nativeBannerAd.destroy();
        }

        // Check if the banner layout is not null and not destroyed.
        if (bannerLayout != null && !bannerLayout.isDestroyed()) {
            // Destroy the banner layout.
            IronSource.destroyBanner(bannerLayout);

            // Set the banner layout to null.
            bannerLayout = null;
        }

        // Call the superclass's onDestroy() method.
        super.onDestroy();
    }

    /**
     * Keeps the camera file's path for a process that dies while the camera app is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraImagePath", cameraImagePath);
    }

    /**
     * Pauses IronSource if the user is not a pro user.
     */
    @Override
    public void onPause() {
        // IronSource is paused and resumed under the same isPro test.
        super.onPause();

        // Check if the user is a pro user.
        if (!proStatus.isPro()) {
            // Pause IronSource if the user is not a pro user.
            IronSource.onPause(this);
        }
    }

    /**
     * Handles a pending incoming intent and resumes IronSource if the user is not a pro user.
     */
    @Override
    public void onResume() {
        // The incoming intent is handled only once the permission is held; otherwise it stays set.
        // The system permission dialog pauses this activity, so the onResume after a grant picks
        // up the intent that is still pending.
        super.onResume();

        // Check if the intent is not null and if the app has the storage permission.
        if (getIntent() != null && hasStoragePermission()) {
            // Handle the incoming intent.
            handleIncomingIntent(getIntent());
            // Reset the intent.
            setIntent(new Intent());
        }

        // Check if the user is a pro user.
        if (!proStatus.isPro()) {
            // Resume IronSource if the user is not a pro user.
            IronSource.onResume(this);
        }
    }

    /**
     * Resets the exitPressed flag.
     *
     * <p>This method is called by a Handler 2 seconds after the first back press,
     * so the user has to press the back button twice within that time to exit.
     */
    private void resetBackPressed() {
        // Runs on the main looper, the same thread that reads exitPressed in onBackPressed, so no
        // synchronization is needed.
        exitPressed = false;
    }

    /**
     * Shows the dialog that asks the user to rate the app.
     *
     * <p>The dialog offers to exit the app, to close the dialog, or to open the Play Store to rate the app.
     */
    public void showRateDialog() {
        // Create an AlertDialog builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);

        // Set the title and message of the dialog.
        builder.setTitle(getResources().getString(R.string.rate_app))
                .setMessage(getResources().getString(R.string.rate_message));

        // Set the dialog to not be cancelable.
        builder.setCancelable(false);

        // Set the positive button to exit.
        builder.setPositiveButton(getResources().getString(R.string.exit),
                (dialog, which) -> onExitClick(builder, dialog, which));

        // Set the negative button to close the dialog.
        builder.setNegativeButton(getResources().getString(R.string.no),
                (dialog, which) -> onRateLaterClick(builder, dialog, which));

        // Set the neutral button to open the Play Store.
        builder.setNeutralButton(getResources().getString(R.string.give_us_5_star),
                (dialog, which) -> onRateNowClick(builder, dialog, which));

        // Show the dialog.
        builder.show();
    }

    /**
     * Opens the Play Store to rate the app.
     *
     * <p>This method creates an intent to open the Play Store and navigate the user to the app's page so they can rate it.
     */
    void openPlayStore() {
        // Create an intent to open the Play Store.
        final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));

        // Try to open the Play Store using the rate intent.
        try {
            // The market: scheme needs a store app; without one, ActivityNotFoundException falls
            // back to the web page.
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            // If the rate intent fails, try to open the Play Store using a web browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Shows a dialog to the user when a permission is denied.
     *
     * <p>This method is called if a permission is denied. If the user has permanently denied the permission,
     * it shows a dialog that lets them open the app's settings and grant the permission. If the permission
     * is granted, the incoming intent is handled instead.
     * </p>
     */
    void showPermissionDeniedDialog() {
        // Check if the app has the storage permission.
        if (!hasStoragePermission()) {
            // Check if the permission was permanently denied.
            boolean permissionPermanentlyDenied=!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    &&ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED;

            // If the permission was permanently denied, show a dialog to the user.
            if (permissionPermanentlyDenied) {
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after "don't ask again". This runs only after a denied result, so false means
                // the system will not ask again. A plain denial shows nothing.
                new AlertDialog.Builder(StartActivity.this)
                        .setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings", this::onOpenSettingsClick)
                        .setNegativeButton("Cancel", StartActivity::onCancelPermissionClick)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        } else {
            // If the app has the storage permission, handle the incoming intent.
            handleIncomingIntent(getIntent());

            // Reset the intent.
            setIntent(new Intent());
        }
    }

    /**
     * Called when the user clicks on the "Cancel" button of the permissions dialog; the dialog simply closes.
     *
     * @param dialog The dialog that is created
     * @param which Which button was clicked
     */
    private static void onCancelPermissionClick(DialogInterface dialog, int which) {
    }

    /**
     * Opens the application's settings page to grant permission.
     *
     * <p>This method is called when the user clicks on the "Settings" button in the dialog.
     * It creates an Intent to open the application's settings page and adds the FLAG_ACTIVITY_NEW_TASK flag to ensure that the activity is started in a new task.</p>
     *
     * @param dialog The dialog that is created
     * @param which Which button was clicked
     */
    private void onOpenSettingsClick(DialogInterface dialog, int which) {
        // Create an Intent to open the application's settings page.
        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));

        // Add the FLAG_ACTIVITY_NEW_TASK flag to ensure that the activity is started in a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Start the activity.
        startActivity(i);
    }

    /**
     * Closes the application.
     *
     * <p>This method is called when the user clicks on the "Exit" button in the dialog.
     * It cancels the dialog and then calls the finish() method of the activity to close the app.</p>
     *
     * @param builder The AlertDialog.Builder object used to create the dialog
     * @param dialog The dialog that is created
     * @param which Which button was clicked
     */
    private void onExitClick(AlertDialog.Builder builder, DialogInterface dialog, int which) {
        builder.create().cancel();
        // finish closes only this activity; it is the same exit the back button reaches through
        // super.onBackPressed.
        finish();
    }

    /**
     * Open play store to rate the app.
     *
     * @param dialog The dialog that is created
     * @param which Which button was clicked
     */
    private void onRateNowClick(AlertDialog.Builder builder, DialogInterface dialog, int which) {
        // Set the value of the "shouldRate" preference to false.
        getSharedPreferences("ADsFile", MODE_PRIVATE)
                .edit()
                .putBoolean("shouldRate", false)
                .apply();

        // Open the Play Store to rate the app.
        openPlayStore();

        // Cancel the dialog.
        builder.create().cancel();
    }

    /**
     * Close the dialog.
     *
     * @param builder The AlertDialog.Builder object used to create the dialog
     * @param dialog The dialog that is created
     * @param which Which button was clicked
     */
    private static void onRateLaterClick(AlertDialog.Builder builder, DialogInterface dialog, int which) {
        // Cancel the dialog.
        builder.create().cancel();
    }

    /**
     * Handles the result of the activities launched by the editor launcher.
     *
     * <p>This method checks if the result code is 457851.
     * If it is, it hides the "Go Pro" button, the native ad container and the ad view container.
     * It also destroys the native banner ad and the banner layout.
     * </p>
     *
     * @param result The result of the launched activity.
     */
    private void onEditorResult(@NonNull ActivityResult result) {
        // Check if the result code is 457851.
        if (result.getResultCode() == 457851) {
            // Check if the activity is not finishing and not destroyed.
            if (!isFinishing() && !isDestroyed()) {
                // Hide the "Go Pro" button.
                findViewById(R.id.goPro).setVisibility(View.GONE);

                // Hide the native ad container.
                findViewById(R.id.native_ad_container).setVisibility(View.GONE);

                // Destroy the native banner ad.
                if (nativeBannerAd != null) {
                    // Nulled after destroying so that onDestroy does not destroy it a second time.
                    nativeBannerAd.destroy();
                    nativeBannerAd = null;
                }

                // Destroy the banner layout.
                if (bannerLayout != null && !bannerLayout.isDestroyed()) {
                    // Nulled after destroying for the same reason; isDestroyed guards a layout
                    // that was already released.
                    IronSource.destroyBanner(bannerLayout);
                    bannerLayout = null;
                }

                // Hide the ad view container.
                findViewById(R.id.ad_view_container).setVisibility(View.GONE);
            }
        }
    }
    /**
     * A missing permission starts the request and returns; after granting, the user has to tap
     * again.
     */
    private void onGalleryClick(View v) {
        // Check if the user has granted the storage permission.
        if (!checkStoragePermission())
            return;

        // Get all available content for which MIME type.
        galleryLauncher.launch("image/*");
    }

    /**
     * Copies the selected image and starts the editor activity.
     *
     * @param uri the uri of the selected image
     */
    private void onGalleryResult(Uri uri) {
        // Adjust the limit of the ad banner.
        AdBannerManager.getInstance().adjustLimit();

        // Check if the uri is valid.
        if (uri == null || uri == Uri.EMPTY)
            return;

        // Copy the image to a temp file.
        if (!copyImageFromUri(uri))
            return;

        // Destroy the banner layout.
        if (bannerLayout != null && !bannerLayout.isDestroyed()) {
           // Released before the editor starts, and nulled so onDestroy skips it.
           IronSource.destroyBanner(bannerLayout);
            bannerLayout=null;
        }

        // Start the editor activity.
        final Intent intent = new Intent(this, SelectAndPlaceEyeActivity.class);
        // No IMAGE_PATH extra is added here, unlike the camera path.
        editorLauncher.launch(intent);
    }

    /**
     * Copies the image from the given URI to a file.
     *
     * @param uri The URI of the image to copy.
     * @return true when the image was copied; otherwise the error toast is shown.
     */
    private boolean copyImageFromUri(Uri uri) {
        // Check if the URI is valid.
        if (uri != null) {
            // Try to open the image using a ParcelFileDescriptor.
            try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r")) {
                // Initialize the BitmapFileHelper.
                BitmapFileHelper helper = new BitmapFileHelper(StartActivity.this);

                // Check if the ParcelFileDescriptor is not null.
                if (parcelFileDescriptor != null) {
                    // Create a new file for the image.
                    File file = helper.createCamFile();

                    // Check if the file was created successfully.
                    if (file != null) {
                        // Copy the image from the ParcelFileDescriptor to the file.
                        if (helper.copyStreamToFile(new FileInputStream(parcelFileDescriptor.getFileDescriptor()), file))
                            return true;
                    }
                }
            } catch (IOException | SecurityException | IllegalStateException | IllegalArgumentException e) {
                // Print the error message.
                e.printStackTrace();

                // Try to open the image using an InputStream.
                try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                    // Initialize the BitmapFileHelper.
                    BitmapFileHelper helper = new BitmapFileHelper(StartActivity.this);

                    // Check if the InputStream is not null.
                    if (inputStream != null) {
                        // Create a new file for the image.
                        File file = helper.createCamFile();

                        // Check if the file was created successfully.
                        if (file != null) {
                            // Copy the image from the InputStream to the file.
                            if (helper.copyStreamToFile(inputStream, file))
                                return true;
                        }
                    }
                } catch (IOException | SecurityException | IllegalStateException | IllegalArgumentException e2) {
                    // Print the error message.
                    e2.printStackTrace();
                }
            }
        }
        Toast.makeText(this, getResources().getString(R.string.error_loading_img), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Handles an image sent to or opened with the app.
     *
     * <p>For a send action the image is read from the "Extras" bundle, for a view action from the intent data.
     * The image is copied and the editor activity is started.</p>
     *
     * @param intent The incoming intent.
     */
    private void handleIncomingIntent(Intent intent) {
        String action = intent.getAction();
        // After handling, the intent is replaced with new Intent(), whose action is null. That
        // ends here, so the same image is not processed twice.
        if (action != null) {
            Uri imageUri;
            if (Intent.ACTION_SEND.equals(action)) {
                // The URI is looked up only inside a nested bundle stored under "Extras". An
                // intent that carries EXTRA_STREAM at top level leaves imageUri null and ends in
                // the error toast.
                Bundle extras = intent.getBundleExtra("Extras");
                imageUri = null;
                // The instanceof test keeps the cast below from throwing when the key holds
                // something other than a Uri.
                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)
                        && extras.get(Intent.EXTRA_STREAM) instanceof Uri) {
                    imageUri = (Uri) extras.get(Intent.EXTRA_STREAM);
                }
            } else {
                // Only send and view actions are handled.
                if (!Intent.ACTION_VIEW.equals(action)) {
                    // Any other action, including the launcher's MAIN intent, returns without a
                    // message.
                    return;
                }
                imageUri = intent.getData();
            }
            if (imageUri == null) {
                Toast.makeText(this, getResources().getString(R.string.error_loading_img), Toast.LENGTH_LONG).show();
                return;
            }
            if (!checkStoragePermission()) {
                return;
            }
            // A failed copy shows the error toast, and the editor is not started.
            if (!copyImageFromUri(imageUri))
                return;
            // Unlike the camera path, no IMAGE_PATH extra is added here.
            Intent editorIntent = new Intent(getApplicationContext(), SelectAndPlaceEyeActivity.class);
            editorLauncher.launch(editorIntent);
        }
    }

    /**
     * An empty purchase list is treated like an expired subscription, so a pro flag with no active
     * purchase behind it is cleared.
     */
    static void onNoPurchases(StartActivity activity) {
        activity.showSubscriptionExpired();
    }
    /**
     * This is the only place in this class that turns a pro user back into a free one in the UI.
     * It clears the stored flag, then shows Go Pro and loads ads.
     */
    private void showSubscriptionExpired() {
        Toast.makeText(getApplicationContext(), "Your Subscription plan has been expired!", Toast.LENGTH_LONG).show();
        proStatus.setPro(false);
        setupProAndAds();
    }
    /**
     * This method is called when the user clicks the "Share" button.
     *
     * @param v The view that was clicked.
     */
    private void onShareClick(final View v) {
        // Create a sharing intent.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        // Set the type of the message to plain text.
        sharingIntent.setType("text/plain");

        // Create the subject of the message.
        String subject = getResources().getString(R.string.app_name);

        // Create the message to share.
        String message = "\n" + getResources().getString(R.string.let_me_recommend) + "\n\n";

        // Append a link to the app's Play Store page to the message.
        message += "http://play.google.com/store/apps/details?id=" + getPackageName();

        // Set the subject of the message.
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Set the message to share.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);

        // Show a chooser dialog to select the app to share the message with.
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
    }

    /**
     * This method is called when the user clicks the "Privacy Policy" button.
     *
     * @param v The view that was clicked.
     */
    private void onPrivacyClick(final View v) {
        // Start the AboutPreferencesActivity.
        startActivity(new Intent(this, AboutPreferencesActivity.class));
    }

    /**
     * This method is called when the user clicks the "Love" button.
     *
     * @param v The view that was clicked.
     */
    private void onLoveClick(final View v) {
        // Open the Play Store to rate the app.
        openPlayStore();
    }

    /**
     * This method is called when the user clicks the "Camera" button.
     *
     * @param v The view that was clicked.
     */
    private void onCameraClick(final View v) {
        // Check if the user has the necessary permissions to write to external storage.
        if (!checkStoragePermission()) return;

        // Create a new camera file.
        try {
            // Create the camera file.
            File imageFile = imageFileHelper.createCamFile();

            // If the camera file is null, return.
            if (imageFile == null) return;

            // Set the camera image path.
            cameraImagePath = imageFile.getAbsolutePath();

            // Create a content URI for the camera file.
            Uri cameraImageUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                    FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imageFile) :
                    Uri.fromFile(imageFile);

            // Start the camera activity.
            cameraLauncher.launch(cameraImageUri);
        } catch (Exception ex) {
            // Print the exception message.
            ex.printStackTrace();

            // Display a toast message to the user.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_create_file), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method is called when the camera activity is finished.
     *
     * @param success True if the camera activity was successful, False otherwise.
     */
    private void onCameraResult(Boolean success) {
        // Adjust the limit of the ad banner.
        AdBannerManager.getInstance().adjustLimit();

        // If the camera activity was successful...
        if (success != null && success) {
            // Get the selected image path.
            selectedImagePath = cameraImagePath;

            // If cameraImagePath is null, the equals call below throws. This catch logs the
            // exception and nothing is launched.
            try {
                // If the selected image path is empty, display a toast message to the user.
                if (selectedImagePath.equals("")) {
                    // selectedImagePath starts as "", so an empty path means no file path was
                    // recorded.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.memory_is_low), Toast.LENGTH_SHORT).show();
                    return;
                }

                // If the selected image path is valid...
                Uri selectedImageUri = Uri.parse(selectedImagePath);
                if (selectedImageUri != null) {
                    try {
                        // Create a new intent to start the SelectAndPlaceEyeActivity.
                        Intent intent = new Intent(getApplicationContext(), SelectAndPlaceEyeActivity.class);

                        // Set the image path as an intent extra.
                        intent.putExtra("IMAGE_PATH", selectedImagePath);

                        // Start the SelectAndPlaceEyeActivity.
                        editorLauncher.launch(intent);

                        // Destroy the banner layout.
                        if (bannerLayout != null && !bannerLayout.isDestroyed()) {
                            // The banner is destroyed only after the editor launch is queued, and
                            // nulled so onDestroy does not destroy it again.
                            IronSource.destroyBanner(bannerLayout);
                            bannerLayout=null;
                        }
                    } catch (Exception ex) {
                        // Print the exception message.
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                // Print the exception message.
                ex.printStackTrace();
            }
        }
    }

    /**
     * This method is called when the "Go Pro" button is clicked.
     *
     * @param v The view that was clicked.
     */
    private void onGoProClick(final View v) {
        final Intent i = new Intent(StartActivity.this, ProActivationSubscriptionActivity.class);
        // The subscription screen shares editorLauncher, so its result also goes through
        // onEditorResult.
        editorLauncher.launch(i);
    }

    /**
     * Lets the layout extend behind the system bars.
     */
    private void layoutBehindSystemBars() {
        // These flags let content draw behind the system bars without hiding them, so the layout
        // has to leave room for them itself.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Handles the click event for the "Go Pro" button.
     *
     * @param v The view that was clicked.
     */
    private void onGoProButtonClick(View v) {
        // Create an intent to start the ProActivationSubscriptionActivity.
        Intent i = new Intent(StartActivity.this, ProActivationSubscriptionActivity.class);

        // Start the ProActivationSubscriptionActivity.
        editorLauncher.launch(i);
    }

    /**
     * This method loads the mRect ad and displays it in the activity layout.
     */
    private void loadMrectAd() {

        // Create an AdView object for the mRect ad.
        final AdView adView = new AdView(this, getResources().getString(R.string.ad_id_mrect), AdSize.RECTANGLE_HEIGHT_250);
        mrectAdView = adView;

        // Find the FrameLayout in the activity layout.
        FrameLayout adContainer = findViewById(R.id.ad_view_container);

        // Add the AdView to the FrameLayout.
        adContainer.addView(adView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));

        // Create an AdListener object for the mRect ad.
        final AbstractAdListener adListener = new AbstractAdListener() {
            // The AdView stays in the container. The fallback shows the progress indicator again
            // and hides it when the native ad finishes loading.
            @Override
            public void onError(Ad ad, AdError error) {
                // If the ad fails to load, load a native ad instead.
                loadNativeAdFallback(StartActivity.this);
            }

            // Only the success path hides the progress indicator here; the error path leaves that
            // to the native fallback.
            @Override
            public void onAdLoaded(Ad ad) {
                // Hide the progress bar.
                findViewById(R.id.progressBar).setVisibility(View.GONE);

                // Start the scale out animation on the progress bar.
                findViewById(R.id.progressBar1).startAnimation(AnimationUtils.loadAnimation(StartActivity.this, R.anim.scale_out));
            }

            @Override
            public void onAdClicked(Ad ad) {
                super.onAdClicked(ad);
                // Track the ad click event.
                trackAdClick(StartActivity.this, "F_mRect");
            }
        };

        // Show the progress bar.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        // Start the scale in animation on the progress bar.
        findViewById(R.id.progressBar1).startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in));

        // Load the ad.
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build());
    }

    /**
     * Loads the native mRect ad and displays it on the activity.
     *
     * <p>This method loads the native mRect ad and sets up listeners for when the ad is loaded, when it fails to load, and when it is clicked.
     * If the ad loads successfully, the progress bar is hidden and replaced with the ad. If the ad fails to load, the progress bar is hidden and nothing is displayed.
     * </p>
     */
    private void loadNativeAd() {
        // Create a new native ad.
        nativeAd = new NativeAd(this, getResources().getString(R.string.ad_id_native_mrect));

        // Set up listeners for when the ad is loaded, when it fails to load, and when it is clicked.
        NativeAdListener nativeAdListener = new NativeAdListener() {
            // On error, only the loading indicator is removed; nothing is shown in its place.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Hide the progress bar.
                findViewById(R.id.progressBar).setVisibility(View.GONE);

                // Start the scale out animation on the progress bar.
                findViewById(R.id.progressBar1).startAnimation(AnimationUtils.loadAnimation(StartActivity.this, R.anim.scale_out));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Hide the progress bar.
                findViewById(R.id.progressBar).setVisibility(View.GONE);

                // Start the scale out animation on the progress bar.
                findViewById(R.id.progressBar1).startAnimation(AnimationUtils.loadAnimation(StartActivity.this, R.anim.scale_out));

                // Show the native ad only if it is the one that was loaded.
                if (getNativeAd(StartActivity.this) != null && getNativeAd(StartActivity.this) == ad) {
                    // nativeAd is replaced on every loadNativeAd call. The identity check keeps a
                    // late callback from an older ad from being rendered.
                    showNativeAd(StartActivity.this, getNativeAd(StartActivity.this));
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Track the ad click event.
                trackAdClick(StartActivity.this,"F_native_mRect");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
            }
        };

        // Show the progress bar and start the scale in animation on it.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        // The indicator is shown before loadAd, so every listener path above has to hide it.
        findViewById(R.id.progressBar1).startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in));

        // Load the ad.
        getNativeAd(StartActivity.this)
                .loadAd(
                        getNativeAd(StartActivity.this)
                                .buildLoadAdConfig()
                                .withAdListener(nativeAdListener)
                                .build());
    }
    /**
     * The passed string becomes the Firebase event name. Firebase accepts up to 40 letters, digits
     * and underscores, starting with a letter.
     */
    private void logClickEvent(String eventName) {
        Bundle bundle = new Bundle();
        // The parameter value is always "StartActivity"; only the event name differs per ad type.
        bundle.putString("ClickedFrom", "StartActivity"); // The activity where the click event occurred
        FirebaseAnalytics.getInstance(this).logEvent(eventName, bundle); // The event name
    }
    /**
     * Static bridges like this one let the anonymous listeners reach instance members through an
     * explicit activity argument.
     */
    static void trackAdClick(StartActivity activity, String eventName) {
        activity.logClickEvent(eventName);
    }

    static void loadNativeAdFallback(StartActivity activity) {
        activity.loadNativeAd();
    }

    static void showNativeAd(StartActivity activity, NativeAd ad) {
        activity.renderNativeAd(ad);
    }

    /**
     * Null until loadNativeAd has run once.
     */
    static NativeAd getNativeAd(StartActivity activity) {
        return activity.nativeAd;
    }

    static BillingClient getBillingClient(StartActivity activity) {
        return activity.billingClient;
    }

    /**
     * Restores the free layout: Go Pro becomes visible and opens the subscription screen, and ads
     * load under the same from_play rule as onCreate, where the else again belongs to the isPaused
     * test.
     */
    private void setupProAndAds() {
        findViewById(R.id.goPro).setVisibility(View.VISIBLE);

        // Set the "Go Pro" button to call the onGoProButtonClick() method when it is clicked.
        findViewById(R.id.goPro).setOnClickListener(this::onGoProButtonClick);

        // Set the ad view to be visible.
        findViewById(R.id.ad_view_container).setVisibility(View.VISIBLE);

        // If the app is installed from Google Play, then load an ad.

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("from_play", false))
            // If the ad banner manager is paused, then load an mRect ad.
            if (AdBannerManager.getInstance().isPaused()) this.loadMrectAd();
                // Otherwise, load a native ad.
            else loadNativeAd();
    }

    /**
     * Builds the native ad view inside native_ad_container and registers which views react to
     * clicks.
     */
    private void renderNativeAd(NativeAd ad) {
        // Detaches the ad from any views it was registered with before it is registered again
        // below.
        ad.unregisterView();

        NativeAdLayout nativeAdContainer = findViewById(R.id.native_ad_container);

        // Set the visibility of the ad container to visible.
        nativeAdContainer.setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with attachToRoot false, so it is added to the container explicitly on the next
        // step.
        View layout = inflater.inflate(R.layout.native_ad_mrect1, nativeAdContainer, false);

        nativeAdContainer.addView(layout);

        // Set the LinearLayout to contain the AdChoices View.
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);

        // The AdChoices view is tied to the NativeAdLayout that holds the ad.
        AdOptionsView adOptionsView = new AdOptionsView(this, ad, nativeAdContainer);

        // Cleared first so that the container holds exactly one AdChoices view, at index 0.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Get the UI elements from the ad layout.
        MediaView nativeAdIcon = layout.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = layout.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = layout.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = layout.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = layout.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = layout.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = layout.findViewById(R.id.native_ad_call_to_action);

        // Set the values of the UI elements to display the ad information.
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdBody.setText(ad.getAdBodyText());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        sponsoredLabel.setText(ad.getSponsoredTranslation());

        List<View> clickableViews = new ArrayList<>();

        // The title is clickable only when the banner manager is not ready; the call-to-action
        // button is always clickable.
        if (!AdBannerManager.getInstance().isReady()) clickableViews.add(nativeAdTitle);

        clickableViews.add(nativeAdCallToAction);

        // When ready, no icon view is registered; otherwise nativeAdIcon is passed as the icon.
        if (AdBannerManager.getInstance().isReady())
            ad.registerViewForInteraction(layout, nativeAdMedia, clickableViews);
        else
            ad.registerViewForInteraction(layout, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * Checks if the application is installed from Google Play and marks the check as done.
     *
     * @param context The context of the application.
     * @return True if the application is installed from Google Play, False otherwise.
     */
    boolean isInstalledFromPlay(Context context) {
        // Create a list of valid installer package names.
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

        // Get the installer package name of the app.
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        // Remember that the installer has been checked.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("play_checked", true).apply();

        // Check if the installer package name is not null and is in the list of valid installer package names.
        return installerPackageName != null && validInstallers.contains(installerPackageName);
    }

    /**
     * Checks if the application has the necessary permissions to write to external storage.
     *
     * @return True if the application has the necessary permissions, False otherwise.
     */
    public boolean checkStoragePermission() {
        // Check if the Android version is greater than or equal to 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if the user has the necessary permissions.
            if (hasStoragePermission()) return true;
            else {
                // Request the necessary permissions.
                requestStoragePermission();
            }
            // The request is asynchronous, so callers see false and abort. Below API 23,
            // permissions are granted at install and this returns true.
            return false;
        }
        return true;
    }

    /**
     * Verifies the signature of a purchase.
     *
     * @param signedData The signed data of the purchase.
     * @param signature The signature of the purchase.
     *
     * @return True if the signature is valid, False otherwise.
     */
    private boolean verifyPurchaseSignature(String signedData, String signature) {
        // An IOException counts as an invalid signature, which in handlePurchases clears the pro
        // flag.
        try {
            // Verify the signature of the purchase.
            return SignatureVerifier.verify("YOUR_BASE64_ENCODED_PUBLIC_KEY", signedData, signature);
        } catch (IOException e) {
            // If an IOException occurs, return false.
            return false;
        }
    }
    private boolean hasStoragePermission(){
        // Check if the device has WRITE_EXTERNAL_STORAGE permission.
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
    }
    
    private void requestStoragePermission(){
        // Request the WRITE_EXTERNAL_STORAGE permission.
        permissionLauncher.launch(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }
    /**
     * Any denied entry leads to the dialog. When everything is granted nothing happens here, and
     * the pending intent is handled in the following onResume.
     */
    private void handlePermissionResults(Map<String,Boolean> result){
        // If the user denies any of the permissions, show a dialog explaining how to
        // enable them in the settings.
        if(result.containsValue(false))showPermissionDeniedDialog();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
}
