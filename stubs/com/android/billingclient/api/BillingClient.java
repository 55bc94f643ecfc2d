// Stand-in for Google Play Billing (not served here): connects OK and answers unpaid.
// Only a test's own addTestPurchase gives it a purchase. Every answer is posted to the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> testPurchases = new ArrayList<>();

    private PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the purchase is owned from now on, until clearTestPurchases. */
    public static synchronized void addTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
    }

    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
    }

    private static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(testPurchases);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        listener = null;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = ownedPurchases();
        post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        post(() -> responseListener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK), new ArrayList<>()));
    }

    /** No product is sold here: the flow answers ITEM_UNAVAILABLE, to the caller and the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        post(() -> {
            if (listener != null) listener.onPurchasesUpdated(result, null);
        });
        return result;
    }

    /** OK for a purchase that is owned, ITEM_NOT_OWNED for any other token. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : ownedPurchases()) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) code = BillingResponseCode.OK;
        }
        BillingResult result = new BillingResult(code);
        post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String SUBS = "subs";
    }
}
