// Stand-in for Google Play Billing (not served here): connects OK and answers unpaid.
// No product is ever found, so none is made here.
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
