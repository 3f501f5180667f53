/*
 * Keeps the signed-in session in the private "riyaz-account" preferences and sends authenticated
 * JSON POSTs to the account server. A pending browser login is saved as a snapshot until the
 * browser hands back email, binding and token through acceptBrowser. From then on signedIn is true
 * and every request carries the token as a bearer header. Every server call goes through post,
 * which refuses to run without a token and turns any failure into an IOException whose message can
 * be shown to the user.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The signed-in account and its calls to the account server: the browser sign-in handoff,
 * membership, payment verification and practice sync. The session lives in private preferences,
 * so every instance on the same context sees the same account.
 */
public final class AccountClient {
    private final SharedPreferences prefs;

    public AccountClient(Context context) {
        prefs = context.getSharedPreferences("riyaz-account", Context.MODE_PRIVATE);
    }

    public boolean hasPendingLogin() { return prefs.contains("pending"); }
    /**
     * commit writes synchronously, so the snapshot is stored before this returns; if snapshot()
     * throws, nothing is stored.
     */
    public void savePendingLogin(BrowserLogin login) throws Exception { prefs.edit().putString("pending", login.snapshot()).commit(); }
    public void clearPendingLogin() { prefs.edit().remove("pending").commit(); }

    /**
     * An expired or unreadable saved login is dropped, so the caller starts over.
     */
    public BrowserLogin pendingLogin() {
        String stored = prefs.getString("pending", null);
        if (stored == null) return null;
        try { return new BrowserLogin(stored); } catch (Exception expired) { clearPendingLogin(); return null; }
    }

    /**
     * Keeps the session the browser handed over. A handoff without all three fields throws and
     * changes nothing.
     */
    public void acceptBrowser(JSONObject handoff) throws Exception {
        prefs.edit().putString("email", handoff.getString("email")).putString("binding", handoff.getString("binding"))
            .putString("token", handoff.getString("token")).commit();
    }

    /**
     * An absent token reads as empty, so a fresh install counts as signed out.
     */
    public boolean signedIn() { return !prefs.getString("token", "").isEmpty(); }
    public String email() { return prefs.getString("email", ""); }
    public String binding() { return prefs.getString("binding", ""); }

    /** The membership state that SessionMembership.check fetches. */
    public JSONObject membership() throws Exception { return post("membership", new JSONObject()); }
    /** A Razorpay subscription checkout for the plan: subscriptionId, keyId, label and email. */
    public JSONObject checkout(String plan) throws Exception { return post("razorpay/checkout", new JSONObject().put("plan", plan)); }
    public void verifyPayment(JSONObject payment) throws Exception { post("razorpay/verify", payment); }
    public JSONObject playReady() throws Exception { return post("play/ready", new JSONObject()); }
    public void verifyPlay(String purchaseToken) throws Exception { post("play/verify", new JSONObject().put("purchaseToken", purchaseToken)); }
    /**
     * The body is copied through its text before email is added, so the caller's object is left
     * unchanged.
     */
    public void syncStudentPractice(JSONObject body, String email) throws Exception { post("student-practice", new JSONObject(body.toString()).put("email", email)); }

    /**
     * The session is forgotten here even when the server cannot be told.
     */
    public void signOut() {
        try { post("signout", new JSONObject()); } catch (Exception ignored) {}
        // The token is removed only after the signout call, because post refuses to send anything
        // once it is gone.
        prefs.edit().remove("email").remove("binding").remove("token").commit();
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        if (!signedIn()) throw new IOException("Please sign in again.");
        HttpURLConnection c = (HttpURLConnection) new URL(BrowserLogin.server() + "/resources/valvonia/api/account/" + path).openConnection();
        // Redirects are not followed, so a redirect answer is not 200 and ends as an error.
        c.setConnectTimeout(12000); c.setReadTimeout(12000); c.setInstanceFollowRedirects(false); c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + prefs.getString("token", ""));
        String error = "Could not reach your account. Please try again.";
        try {
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
            // The server's own error text is shown when it gives one.
            boolean ok = c.getResponseCode() == 200;
            try (InputStream in = ok ? c.getInputStream() : c.getErrorStream()) {
                // getErrorStream can return null, in which case an empty object is used and the
                // default message is kept.
                JSONObject answer = in == null ? new JSONObject() : new JSONObject(NativeLibrary.read(in, 256_000));
                if (ok) return answer;
                error = answer.optString("error", error);
            }
        } catch (Exception unreachable) {
        } finally { c.disconnect(); }
        // Reached on every non-200 answer and on any exception, including unreadable JSON in a 200
        // answer; the server's error text replaces the default only when the error body parsed and
        // had one.
        throw new IOException(error);
    }
}
