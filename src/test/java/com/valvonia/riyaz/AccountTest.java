/*
 * Drives the account features end to end through the app's screens against a local account server,
 * with the billing and Razorpay classes as the test doubles used here. signedIn performs the
 * browser sign-in that most tests start from; the server calls grant, acceptPayments and
 * acceptPlay switch its answers partway through a test. TestApp.until polls until the background
 * work shows its result on screen or in state.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String EMAIL = "student@example.com";
    AccountServer server;
    /**
     * Collects, in order, the URLs, the connected marker and the failure messages that the
     * observer receives, so that the tests can wait on them.
     */
    final List<String> events = new ArrayList<>();
    final GoogleSignIn.Observer observer = new GoogleSignIn.Observer() {
        @Override public void openBrowser(String url) { events.add(url); }
        @Override public void connected() { events.add("connected"); }
        @Override public void failed(String message) { events.add(message); }
    };

    /**
     * A fresh server per test, and cleared owned purchases, keep one test's membership from
     * leaking into the next.
     */
    @Before public void up() throws Exception { server = AccountServer.start(); BillingClient.owned.clear(); }
    @After public void down() { server.stop(); }

    RiyazApplication app() { return (RiyazApplication) RuntimeEnvironment.getApplication(); }

    /** Signs in from the account screen: the browser intent opens, the stand-in plays the browser's part. */
    MainActivity signedIn() throws Exception {
        MainActivity activity = TestApp.start();
        TestApp.tap(activity, "Account");
        TestApp.tap(activity, "Sign in with Google");
        // The sign-in starts on a background path, so the test waits for the started-activity
        // intent before reading it.
        TestApp.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Completes the login on the server side for the link that the app opened, as if the user
        // had finished it in the browser.
        server.browser(browser.getData().toString(), EMAIL);
        TestApp.until(() -> TestApp.screen(activity).contains("Signed in as " + EMAIL));
        TestApp.until(() -> TestApp.screen(activity).contains("Membership: free"));
        return activity;
    }

    @Test public void signInFromTheAccountScreenKeepsTheSession() throws Exception {
        MainActivity activity = signedIn();
        // A new AccountClient reads only what was stored, so these checks prove that the session
        // outlived the screen that created it.
        AccountClient fresh = new AccountClient(activity);
        assertTrue(fresh.signedIn());
        assertEquals(EMAIL, fresh.email());
        assertTrue(fresh.binding().startsWith("uid-"));
        assertFalse(fresh.hasPendingLogin());
        TestApp.tap(activity, "Sign out");
        TestApp.until(() -> TestApp.screen(activity).contains("Sign in with Google"));
        assertFalse(new AccountClient(activity).signedIn());
    }

    @Test public void aLoginLeftByARestartResumesAndFinishes() throws Exception {
        BrowserLogin login = new BrowserLogin();
        String link = login.start();
        // Storing the pending login before the browser step copies what the app leaves behind when
        // it restarts mid-login. resume must then finish it without a new start.
        new AccountClient(app()).savePendingLogin(login);
        server.browser(link, EMAIL);
        GoogleSignIn google = new GoogleSignIn(app(), app().membership);
        google.observe(observer);
        google.resume();
        TestApp.until(() -> events.contains("connected"));
        assertEquals(EMAIL, new AccountClient(app()).email());
    }

    @Test public void anExpiredLoginFails() {
        server.expireLogins();
        GoogleSignIn google = new GoogleSignIn(app(), app().membership);
        google.observe(observer);
        // start returns true even though the login later fails; the failure arrives only through
        // the observer.
        assertTrue(google.start());
        TestApp.until(() -> events.contains("Could not finish Google sign-in. Please start again in Account."));
        // A failed login must not stay pending, or the next resume would retry it.
        assertFalse(new AccountClient(app()).hasPendingLogin());
    }

    @Test public void membershipIsUnpaidUntilGrantedAndThenUnlimited() throws Exception {
        MainActivity activity = signedIn();
        String identity = activity.identity();
        assertFalse(activity.allowance.paid(identity));
        // Before the grant the allowance is the daily LIMIT; after it, remaining reports
        // Long.MAX_VALUE as unlimited.
        assertEquals(DailyAllowance.LIMIT, activity.allowance.remaining(identity));
        server.grant(EMAIL);
        TestApp.tap(activity, "Refresh membership");
        TestApp.until(() -> TestApp.screen(activity).contains("Membership: subscribed · unlimited practice"));
        assertTrue(activity.allowance.paid(identity));
        assertEquals(Long.MAX_VALUE, activity.allowance.remaining(identity));
    }

    @Test public void aRenewalDueStateShowsItsNotice() throws Exception {
        MainActivity activity = signedIn();
        long now = System.currentTimeMillis();
        // Renewal came due an hour ago and grace runs a day ahead, which puts the account inside
        // the grace window.
        server.grant(EMAIL).put("renewalDueAt", now - 3_600_000).put("graceUntil", now + 86_400_000);
        TestApp.tap(activity, "Refresh membership");
        TestApp.until(() -> TestApp.screen(activity).contains("Renewal payment due · Premium continues until"));
    }

    @Test public void directPurchaseIsVerifiedOnlyWhenTheServerAccepts() throws Exception {
        MainActivity activity = signedIn();
        TestApp.tap(activity, "Premium monthly");
        TestApp.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumPaymentActivity.class.getName(), intent.getComponent().getClassName());
        PremiumPaymentActivity payment = Robolectric.buildActivity(PremiumPaymentActivity.class, intent).setup().get();
        // The payment screen opens checkout itself with the server-issued subscription id. The
        // second Razorpay callback is sent to a new screen built from the same intent.
        assertEquals(payment, Checkout.opened);
        assertEquals("rzp_test_standin", Checkout.key);
        String subscription = Checkout.options.getString("subscription_id");
        assertTrue(subscription.startsWith("sub_"));
        PaymentData data = new PaymentData(new JSONObject().put("razorpay_signature", "signed"), "signed");
        ((PaymentResultWithDataListener) payment).onPaymentSuccess("pay_1", data);
        // The server does not accept payments yet, so the success callback leaves the payment
        // pending and the screen open.
        TestApp.until(() -> TestApp.screen(payment).contains("Payment confirmation is pending"));
        assertFalse(payment.isFinishing());

        server.acceptPayments();
        PremiumPaymentActivity again = Robolectric.buildActivity(PremiumPaymentActivity.class, intent).setup().get();
        again.onPaymentSuccess("pay_2", data);
        TestApp.until(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // The payment result is handed to the main screen directly, which then refreshes the
        // membership.
        activity.onActivityResult(MainActivity.PAYMENT, Activity.RESULT_OK, null);
        TestApp.until(() -> activity.allowance.paid(activity.identity()));
    }

    @Test public void playPurchaseShowsPricesAndIsVerifiedThroughTheAccount() throws Exception {
        MainActivity activity = signedIn();
        PlayStoreBilling billing = new PlayStoreBilling(activity, new AccountClient(activity), activity);
        TestApp.idle();
        assertEquals("₹199.00", billing.price("monthly"));
        billing.buy("monthly");
        // Before acceptPlay the server refuses Play purchases, so buying shows the set-up notice
        // instead of launching billing.
        TestApp.until(() -> activity.notice.getText().toString().startsWith("Subscriptions are being set up."));
        server.acceptPlay();
        billing.buy("monthly");
        TestApp.until(() -> BillingClient.launched != null);
        // The launched purchase carries the signed-in identity as its account id, which links the
        // Play token to this account.
        assertEquals(activity.identity(), BillingClient.launched.accountId);
        BillingClient.purchase("play-token-1");
        TestApp.until(() -> activity.allowance.paid(activity.identity()));
        billing.close();
    }

    @Test public void anOwnAlankarSavedWhileSignedInReachesTheSyncStore() throws Exception {
        MainActivity activity = signedIn();
        TestApp.tap(activity, "Library");
        TestApp.tap(activity, "New alankar");
        TestApp.find(activity, "Title", android.widget.EditText.class).setText("Morning alankar");
        TestApp.find(activity, "Aroha", android.widget.EditText.class).setText("S R G");
        TestApp.find(activity, "Avaroha", android.widget.EditText.class).setText("G R S");
        TestApp.tap(activity, "Save");
        // Several syncs may reach the server, so the test waits until the newest body names the
        // saved title.
        TestApp.until(() -> !server.synced.isEmpty() && server.synced.get(server.synced.size() - 1).toString().contains("Morning alankar"));
        JSONObject body = server.synced.get(server.synced.size() - 1);
        assertEquals(EMAIL, body.getString("email"));
        assertNotNull(body.getString("device"));
        assertEquals(activity.identity(), body.getJSONArray("items").getJSONObject(0).getString("owner"));
    }
}
