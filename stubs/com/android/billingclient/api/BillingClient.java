// Stand-in for the Google Play Billing Library (com.android.billingclient): only the members that
// PlayStoreBilling calls. It connects, lists the "premium" subscription and reports no purchase;
// only a test's own call (BillingClient.purchase) reports one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode { public static final int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7; }
    public static final class ProductType { public static final String SUBS = "subs"; }
    /** Purchases the store holds; empty until a test's own call adds one. */
    public static final List<Purchase> owned = new ArrayList<>();
    /** The last billing flow opened, for a test to look at. */
    public static BillingFlowParams launched;
    private static BillingClient latest;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; latest = this; }
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener value) { listener = value; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        /**
         * Nothing is checked here, unlike the library, whose build() throws when no purchases
         * listener or pending-purchases setting was given.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() { return ready; }
    public void startConnection(BillingClientStateListener state) {
        // Setup always succeeds here, posted to the main looper, and onBillingServiceDisconnected
        // is never called, while the library really connects to Google Play and can fail or drop.
        main.post(() -> { ready = true; state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)); });
    }
    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener response) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
            if ("premium".equals(product.id) && ProductType.SUBS.equals(product.type))
                found.add(new ProductDetails(Arrays.asList(
                        new ProductDetails.SubscriptionOfferDetails("monthly", null, "offer-monthly", "₹199.00"),
                        new ProductDetails.SubscriptionOfferDetails("yearly", null, "offer-yearly", "₹1,999.00"))));
        main.post(() -> response.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    /** Opens nothing and takes no payment: the flow is only recorded. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launched = params;
        return new BillingResult(ready ? BillingResponseCode.OK : 2);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener response) {
        // The query's product type is ignored here, so every owned purchase comes back, copied at
        // the time of the call.
        List<Purchase> copy = new ArrayList<>(owned);
        main.post(() -> response.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), copy));
    }

    /** A test's own call: the store reports a completed purchase of the given token. */
    public static void purchase(String token) {
        Purchase purchase = new Purchase(Collections.singletonList("premium"), Purchase.PurchaseState.PURCHASED, token);
        owned.add(purchase);
        if (latest != null) latest.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
    }
}
