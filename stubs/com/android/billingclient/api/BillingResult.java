// Stand-in for the Google Play Billing Library (com.android.billingclient): only the members that
// PlayStoreBilling calls. It connects, lists the "premium" subscription and reports no purchase;
// only a test's own call (BillingClient.purchase) reports one.
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;
    BillingResult(int code) { this.code = code; }
    /**
     * Unlike the library, no debug message is kept.
     */
    public int getResponseCode() { return code; }
}
