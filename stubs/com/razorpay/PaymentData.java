// Stand-in for the Razorpay Android checkout SDK (com.razorpay): only the members that
// PremiumPaymentActivity calls. open() keeps the key and options and takes no payment; only a
// test's own call on the opened listener reports a success or an error.
package com.razorpay;

import org.json.JSONObject;

public final class PaymentData {
    private final JSONObject data; private final String signature;
    public PaymentData(JSONObject data, String signature) { this.data = data; this.signature = signature; }
    public JSONObject getData() { return data; }
    public String getSignature() { return signature; }
}
