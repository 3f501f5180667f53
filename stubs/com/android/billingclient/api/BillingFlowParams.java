// Stand-in for the Google Play Billing Library (com.android.billingclient): only the members that
// PlayStoreBilling calls. It connects, lists the "premium" subscription and reports no purchase;
// only a test's own call (BillingClient.purchase) reports one.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    /**
     * These fields are public here so a test can read what was launched; the library's class has
     * no such fields.
     */
    public final List<ProductDetailsParams> products; public final String accountId;
    private BillingFlowParams(List<ProductDetailsParams> products, String accountId) { this.products = products; this.accountId = accountId; }
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private List<ProductDetailsParams> products; private String accountId;
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> value) { products = value; return this; }
        public Builder setObfuscatedAccountId(String value) { accountId = value; return this; }
        public BillingFlowParams build() { return new BillingFlowParams(products, accountId); }
    }
    public static final class ProductDetailsParams {
        public final ProductDetails details; public final String offerToken;
        private ProductDetailsParams(ProductDetails details, String offerToken) { this.details = details; this.offerToken = offerToken; }
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private ProductDetails details; private String offerToken;
            public Builder setProductDetails(ProductDetails value) { details = value; return this; }
            public Builder setOfferToken(String value) { offerToken = value; return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(details, offerToken); }
        }
    }
}
