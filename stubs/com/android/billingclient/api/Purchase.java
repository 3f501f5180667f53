// Stand-in for the Google Play Billing Library (com.android.billingclient): only the members that
// PlayStoreBilling calls. It connects, lists the "premium" subscription and reports no purchase;
// only a test's own call (BillingClient.purchase) reports one.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState { public static final int PURCHASED = 1, PENDING = 2; }
    private final List<String> products; private final int state; private final String token;
    Purchase(List<String> products, int state, String token) { this.products = products; this.state = state; this.token = token; }
    public List<String> getProducts() { return products; }
    public int getPurchaseState() { return state; }
    public String getPurchaseToken() { return token; }
}
