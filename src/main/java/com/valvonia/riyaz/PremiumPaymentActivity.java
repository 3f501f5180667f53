/*
 * Runs a Razorpay subscription checkout and reports the outcome through the activity result.
 * onCreate reads the checkout details passed in the intent and opens the payment sheet; the
 * library then calls onPaymentSuccess or onPaymentError. A success is confirmed with the account
 * server on a worker thread, and only a confirmed payment returns RESULT_OK.
 */
package com.valvonia.riyaz;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import org.json.JSONObject;

public final class PremiumPaymentActivity extends Activity implements PaymentResultWithDataListener {
    private TextView status;
    private String subscription = "";
    private boolean verifying;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        status = new TextView(this);
        status.setText("Opening secure Razorpay checkout…");
        status.setTextColor(0xFFE5C485); status.setTextSize(20); status.setPadding(32,64,32,32);
        status.setBackgroundColor(0xFF0C1425); setContentView(status);
        try {
            // Any failure here, a bad extra, a missing field or an id outside the sub_ pattern,
            // lands in the catch and leaves only the error text.
            JSONObject checkout = new JSONObject(getIntent().getStringExtra("checkout"));
            subscription = checkout.getString("subscriptionId");
            if(!subscription.matches("sub_[A-Za-z0-9]+")) throw new Exception();
            // Checkout opens only on first creation, not when the activity is recreated with saved
            // state, so the sheet is not shown twice.
            if(state == null) {
                Checkout razorpay = new Checkout();
                razorpay.setKeyID(checkout.getString("keyId"));
                razorpay.open(this, new JSONObject()
                    .put("name","Valvonia Riyaz")
                    .put("description",checkout.getString("label") + " · auto-renews until cancelled")
                    .put("subscription_id",subscription)
                    .put("prefill",new JSONObject().put("email",checkout.optString("email")))
                    .put("theme",new JSONObject().put("color","#17243B")));
            }
        } catch(Exception ignored) {
            status.setText("Checkout could not open. Please return and try again.");
        }
    }

    @Override public void onPaymentSuccess(final String payment, final PaymentData data) {
        // The flag stays set, so a repeated success callback cannot send a second verification.
        if(verifying) return; verifying = true;
        status.setText("Verifying payment securely…");
        new Thread(() -> {
            try {
                JSONObject fields = data.getData();
                JSONObject body = new JSONObject()
                    .put("razorpay_payment_id",payment)
                    .put("razorpay_subscription_id",subscription)
                    .put("razorpay_signature",fields.optString("razorpay_signature",data.getSignature()));
                new AccountClient(this).verifyPayment(body);
                runOnUiThread(() -> { setResult(RESULT_OK); finish(); });
            } catch(Exception ignored) {
                runOnUiThread(() -> {
                    status.setText("Payment confirmation is pending. Return to Account and refresh membership. Do not pay again.");
                    Button done = new Button(this); done.setText("Return to account");
                    done.setOnClickListener(view -> finish());
                    LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
                    ((ViewGroup)status.getParent()).removeView(status);
                    layout.addView(status); layout.addView(done); setContentView(layout);
                });
            }
        }, "Verify Razorpay payment").start();
    }

    @Override public void onPaymentError(int code,String ignored,PaymentData data) {
        status.setText("Payment was cancelled or could not complete. Your practice allowance is unchanged.");
        setResult(RESULT_CANCELED); finish();
    }
}
