// Stand-in for the Google Play Billing Library (com.android.billingclient): only the members that
// PlayStoreBilling calls. It connects, lists the "premium" subscription and reports no purchase;
// only a test's own call (BillingClient.purchase) reports one.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> list;
    QueryProductDetailsResult(List<ProductDetails> list) { this.list = list; }
    public List<ProductDetails> getProductDetailsList() { return list; }
}
