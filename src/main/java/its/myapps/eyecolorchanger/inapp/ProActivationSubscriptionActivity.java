/*
 * Runs a one-product subscription purchase. onCreate connects the billing client, the subscribe
 * button queries the product, launchPurchase starts the flow with the first offer, and
 * onPurchasesUpdated sends the outcome to handlePurchases on the UI thread. A purchased,
 * signature-checked entry stores the pro flag before the screen finishes, and the client
 * connection lasts from onCreate to onDestroy.
 */
package its.myapps.eyecolorchanger.inapp;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import billing.AdRemovalStatus;
import billing.SignatureVerifier;
import its.myapps.eyecolorchanger.R;

/**
 * The subscription screen. A verified purchase turns pro on and ends with result 457851;
 * anything else says so and stays.
 */
public class ProActivationSubscriptionActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private static final String PRODUCT_ID = "pro_subscription";
    /**
     * The same placeholder StartActivity checks purchases with.
     */
    private static final String BASE64_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro);

        // Pending purchases are accepted, but they arrive with a state other than PURCHASED and
        // fall through to the not-verified message.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Product details are fetched anew on each tap.
        findViewById(R.id.subscribe).setOnClickListener(v -> querySubscription());
    }

    private void querySubscription() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()))
                .build();
        // This callback can arrive off the main thread, so the result moves to the UI thread
        // before any Toast or flow launch.
        billingClient.queryProductDetailsAsync(params,
                (billingResult, list) -> runOnUiThread(() -> launchPurchase(billingResult, list)));
    }

    private void launchPurchase(BillingResult billingResult, List<ProductDetails> list) {
        // The activity may have closed while the query ran, in which case nothing is shown or
        // launched.
        if (isFinishing()) return;
        // Requires an OK response and a first product with at least one subscription offer,
        // because the flow below reads the first offer's token.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty()
                || list.get(0).getSubscriptionOfferDetails() == null || list.get(0).getSubscriptionOfferDetails().isEmpty()) {
            Toast.makeText(this, getString(R.string.billing_unavailable), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first product is used, since the query asked for a single product id.
        ProductDetails details = list.get(0);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken())
                        .build()))
                .build();
        billingClient.launchBillingFlow(this, flowParams);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> list) {
        // The billing library may call back off the main thread.
        runOnUiThread(() -> handlePurchases(billingResult, list));
    }

    private void handlePurchases(BillingResult billingResult, List<Purchase> list) {
        // A user cancelling also gives a non-OK code, so it shows the same unavailable message.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(this, getString(R.string.billing_unavailable), Toast.LENGTH_LONG).show();
            return;
        }
        if (list != null) {
            // The first entry that is purchased and verified wins, and later entries are not
            // looked at.
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isVerified(purchase)) {
                    // The flag is written before finishing, so the caller can read it when it
                    // resumes.
                    new AdRemovalStatus(this).setPro(true);
                    setResult(457851);
                    finish();
                    return;
                }
            }
        }
        // Also reached for a null or empty list, whenever no purchase passes both checks.
        Toast.makeText(this, getString(R.string.purchase_not_verified), Toast.LENGTH_LONG).show();
    }

    /**
     * A key that does not decode counts as a failed check.
     */
    private boolean isVerified(Purchase purchase) {
        try {
            return SignatureVerifier.verify(BASE64_KEY, purchase.getOriginalJson(), purchase.getSignature());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the connection opened in onCreate so the client does not outlive the activity.
        billingClient.endConnection();
        super.onDestroy();
    }
}
