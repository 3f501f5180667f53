/*
 * Connects to Google Play Billing for one subscription product, loads its details, opens checkout
 * for a chosen base plan, and hands each completed purchase to the account client for
 * verification. A successful connection triggers a product query and a restore of owned
 * subscriptions. Purchases from checkout and from restore both go through process, which verifies
 * each token on a background thread. The connecting, querying and restoring flags stop the same
 * async call from overlapping, and closed stops further connects and restores. The Host hears
 * about verified access through changed and about user-facing problems through message.
 */
package com.valvonia.riyaz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class PlayStoreBilling implements PurchasesUpdatedListener {
    /**
     * Product id used for the details query and to ignore purchases of anything else.
     */
    static final String PRODUCT = "premium";
    interface Host { void changed(); void message(String message); }

    final Activity activity; final AccountClient account; final Host host; final BillingClient client;
    /**
     * Holds the tokens whose verification is in flight. It is synchronized because worker threads
     * remove entries while process adds them. It stops the same purchase, arriving from both
     * checkout and restore, from being verified twice at once.
     */
    final Set<String> verifying = Collections.synchronizedSet(new HashSet<>());
    /**
     * details is null until a query succeeds and is cleared on disconnect, so offer and price fall
     * back until it reloads.
     */
    ProductDetails details; boolean connecting, querying, restoring, closed;

    PlayStoreBilling(Activity activity, AccountClient account, Host host) {
        this.activity = activity; this.account = account; this.host = host;
        // Pending purchases are enabled for one-time products and the service reconnects
        // automatically. The constructor connects straight away.
        client = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection().build();
        connect();
    }

    void connect() {
        if (closed || client.isReady() || connecting) return;
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                connecting = false;
                // A successful setup loads product details and restores existing purchases; a
                // failed one only reports to the host.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) { load(); restore(); }
                else host.message("Google Play billing is unavailable. Open the app installed from Google Play.");
            }
            // With details cleared, buy reports plans as unavailable and calls load until details
            // return.
            @Override public void onBillingServiceDisconnected() { connecting = false; details = null; }
        });
    }

    void load() {
        if (querying || !client.isReady()) return;
        querying = true;
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT).setProductType(BillingClient.ProductType.SUBS).build();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(), (result, queried) -> {
            querying = false;
            // Keeps only the first product returned. An error or an empty list leaves details
            // null.
            details = result.getResponseCode() == BillingClient.BillingResponseCode.OK && !queried.getProductDetailsList().isEmpty()
                    ? queried.getProductDetailsList().get(0) : null;
        });
    }

    ProductDetails.SubscriptionOfferDetails offer(String planId) {
        if (details == null || details.getSubscriptionOfferDetails() == null) return null;
        for (ProductDetails.SubscriptionOfferDetails candidate : details.getSubscriptionOfferDetails()) {
            // Only a base-plan entry with no offer id matches, so other offers on the same plan
            // are skipped.
            if (planId.equals(candidate.getBasePlanId()) && candidate.getOfferId() == null) return candidate;
        }
        return null;
    }

    String price(String planId) {
        ProductDetails.SubscriptionOfferDetails offer = offer(planId);
        if (offer == null) return "Price available after Google Play setup";
        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        if (phases.isEmpty()) return "Price unavailable";
        // Returns the formatted price of the last pricing phase in the list.
        return phases.get(phases.size() - 1).getFormattedPrice();
    }

    void buy(String planId) {
        // Checks run in order: signed in, client ready, offer known. Each failure tells the user
        // and returns without opening checkout.
        if (!account.signedIn()) { host.message("Sign in to your Sacred Bansi account first."); return; }
        if (!client.isReady()) { connect(); host.message("Connecting to Google Play. Please try again shortly."); return; }
        ProductDetails.SubscriptionOfferDetails offer = offer(planId);
        if (offer == null) { load(); host.message("Subscription plans are not available yet. Please try again after store setup."); return; }
        // The product and offer token are captured now, so a later reload or disconnect cannot
        // change what checkout opens.
        ProductDetails item = details; String offerToken = offer.getOfferToken();
        new Thread(() -> {
            try {
                // The readiness and binding calls run off the UI thread. Any thrown message is
                // shown to the user as is, so it must be readable.
                if (!account.playReady().optBoolean("ready")) throw new Exception("Subscriptions are being set up. No payment has been taken.");
                String accountId = account.binding();
                activity.runOnUiThread(() -> {
                    BillingFlowParams.ProductDetailsParams details = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(item).setOfferToken(offerToken).build();
                    BillingResult result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(details)).setObfuscatedAccountId(accountId).build());
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        host.message("Google Play checkout could not open. Please try again.");
                });
            } catch (Exception e) { activity.runOnUiThread(() -> host.message(e.getMessage())); }
        }, "Google Play checkout readiness").start();
    }

    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // ITEM_ALREADY_OWNED triggers a restore so the existing subscription is verified; a user
        // cancel is silent.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) process(purchase);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            restore();
        } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            host.message("Google Play could not complete the purchase. No access is granted until payment is verified.");
        }
    }

    void process(Purchase purchase) {
        if (!purchase.getProducts().contains(PRODUCT)) return;
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            host.message("Payment is pending. Premium activates after Google confirms payment."); return;
        }
        // Nothing is granted here. Only a purchased, non-pending purchase with a signed-in user
        // goes on to verification.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !account.signedIn()) return;
        String token = purchase.getPurchaseToken();
        // add returns false while the same token is still being verified, so the duplicate is
        // dropped.
        if (!verifying.add(token)) return;
        // The email is read before the thread starts, so host.changed is skipped if another
        // account signs in during verification.
        String email = account.email();
        new Thread(() -> {
            try { account.verifyPlay(token); if (email.equals(account.email())) activity.runOnUiThread(host::changed); }
            catch (Exception e) { activity.runOnUiThread(() -> host.message("Purchase verification could not finish. Use Restore purchases after reconnecting. Do not pay again.")); }
            finally { verifying.remove(token); }
        }, "Verify Google Play purchase").start();
    }

    void restore() {
        if (closed || restoring || !account.signedIn()) return;
        // connect calls restore itself once setup succeeds.
        if (!client.isReady()) { connect(); return; }
        restoring = true;
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
            restoring = false;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                for (Purchase purchase : purchases) process(purchase);
        });
    }

    void manage() {
        // Opens the store's subscription management page for this product.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=premium&package=com.sacredbansi.riyaz.premium")));
    }

    /**
     * After close, connect and restore return at once.
     */
    void close() { closed = true; client.endConnection(); }
}
