// Stand-in for the Google Play Billing Library (com.android.billingclient): only the members that
// PlayStoreBilling calls. It connects, lists the "premium" subscription and reports no purchase;
// only a test's own call (BillingClient.purchase) reports one.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final List<SubscriptionOfferDetails> offers;
    ProductDetails(List<SubscriptionOfferDetails> offers) { this.offers = offers; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static final class SubscriptionOfferDetails {
        private final String basePlan, offer, token; private final PricingPhases phases;
        SubscriptionOfferDetails(String basePlan, String offer, String token, String price) {
            this.basePlan = basePlan; this.offer = offer; this.token = token;
            // Each offer here has exactly one pricing phase, while library offers may list
            // several, such as a trial before the recurring price.
            phases = new PricingPhases(Collections.singletonList(new PricingPhase(price)));
        }
        public String getBasePlanId() { return basePlan; }
        public String getOfferId() { return offer; }
        public String getOfferToken() { return token; }
        public PricingPhases getPricingPhases() { return phases; }
    }
    public static final class PricingPhases {
        private final List<PricingPhase> list;
        PricingPhases(List<PricingPhase> list) { this.list = list; }
        public List<PricingPhase> getPricingPhaseList() { return list; }
    }
    public static final class PricingPhase {
        private final String price;
        PricingPhase(String price) { this.price = price; }
        public String getFormattedPrice() { return price; }
    }
}
