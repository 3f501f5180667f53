// Stand-in for the Razorpay Android checkout SDK (com.razorpay): only the members that
// PremiumPaymentActivity calls. open() keeps the key and options and takes no payment; only a
// test's own call on the opened listener reports a success or an error.
package com.razorpay;

import android.app.Activity;

import org.json.JSONObject;

public final class Checkout {
    /** The last checkout opened: its key, its options and the activity that listens for the result. */
    public static String key;
    public static JSONObject options;
    public static Activity opened;
    private String keyId;

    public void setKeyID(String value) { keyId = value; }
    public void open(Activity activity, JSONObject value) { key = keyId; options = value; opened = activity; }
}
