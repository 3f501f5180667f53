// Stand-in for the Google Play Billing Library (com.android.billingclient): only the members that
// PlayStoreBilling calls. It connects, lists the "premium" subscription and reports no purchase;
// only a test's own call (BillingClient.purchase) reports one.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        /**
         * Ignored here, where every owned purchase is returned.
         */
        public Builder setProductType(String type) { return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }
}
