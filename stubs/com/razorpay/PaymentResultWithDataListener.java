// Stand-in for the Razorpay Android checkout SDK (com.razorpay): only the members that
// PremiumPaymentActivity calls. open() keeps the key and options and takes no payment; only a
// test's own call on the opened listener reports a success or an error.
package com.razorpay;

public interface PaymentResultWithDataListener {
    void onPaymentSuccess(String paymentId, PaymentData data);
    void onPaymentError(int code, String description, PaymentData data);
}
