// Stand-in for the Google Play Billing Library (com.android.billingclient): only the members that
// PlayStoreBilling calls. It connects, lists the "premium" subscription and reports no purchase;
// only a test's own call (BillingClient.purchase) reports one.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;
    private QueryProductDetailsParams(List<Product> products) { this.products = products; }
    public static Builder newBuilder() { return new Builder(); }
    public static final class Builder {
        private List<Product> products;
        public Builder setProductList(List<Product> value) { products = value; return this; }
        /**
         * Nothing is checked here, unlike the library, whose build() rejects an empty product
         * list.
         */
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }
    public static final class Product {
        final String id, type;
        private Product(String id, String type) { this.id = id; this.type = type; }
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private String id, type;
            public Builder setProductId(String value) { id = value; return this; }
            public Builder setProductType(String value) { type = value; return this; }
            public Product build() { return new Product(id, type); }
        }
    }
}
