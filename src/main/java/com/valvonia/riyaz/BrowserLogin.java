/*
 * Runs a device sign-in handshake with the account server. The constructor makes a random id, a
 * secret verifier and an RSA key pair. start registers the id with the verifier's SHA-256 hash and
 * returns the browser address. poll then presents the verifier until a payload arrives, which
 * decrypt opens. snapshot and the string constructor carry the session, keys included, across
 * restarts until its five-minute deadline.
 */
package com.valvonia.riyaz;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Browser-based Google sign-in: the server returns a payload encrypted to this device's RSA key
    (RSA-OAEP-SHA-256 wrapped AES-GCM key). */
public final class BrowserLogin {
    /**
     * Extends IOException, so callers catching IOException also get it; it is thrown on a 410
     * reply and for a stored session that is malformed or past its deadline.
     */
    public static class ExpiredException extends IOException {
        public ExpiredException() { super("Google sign-in expired. Please start again in the app."); }
    }
    /** The account server: the system property riyaz.server, else the production address. */
    static String server() { return System.getProperty("riyaz.server", "https://practice-portal.example"); }
    /**
     * Both are 64 lowercase hex characters; the verifier only leaves the device in status
     * requests, since start sends just its hash.
     */
    private final String id, verifier;
    /**
     * Wall-clock milliseconds: a new session gets now plus 300,000 ms (five minutes), and a
     * restored one keeps its stored value.
     */
    private final long expiresAt;
    private final KeyPair keys;
    public volatile boolean cancelled;
    private JSONObject received;

    public BrowserLogin() throws Exception {
        id = random(); verifier = random(); expiresAt = System.currentTimeMillis() + 300_000;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /**
     * The format and deadline checks run before any key is decoded, so a stale session fails as
     * ExpiredException rather than as a key error.
     */
    public BrowserLogin(String stored) throws Exception {
        JSONObject json = new JSONObject(stored);
        id = json.getString("id"); verifier = json.getString("verifier"); expiresAt = json.getLong("expiresAt");
        received = json.optJSONObject("received");
        if (!id.matches("[a-f0-9]{64}") || !verifier.matches("[a-f0-9]{64}") || expired()) throw new ExpiredException();
        KeyFactory f = KeyFactory.getInstance("RSA");
        keys = new KeyPair(f.generatePublic(new X509EncodedKeySpec(Base64.decode(json.getString("public"), Base64.NO_WRAP))),
                f.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(json.getString("private"), Base64.NO_WRAP))));
    }

    /**
     * Writes what the string constructor reads back; a null received is left out, and
     * optJSONObject then restores it as null.
     */
    public String snapshot() throws Exception { return new JSONObject().put("id", id).put("verifier", verifier).put("expiresAt", expiresAt).put("received", received)
            .put("public", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)).put("private", Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP)).toString(); }
    public JSONObject received() { return received; }
    public void received(JSONObject value) { received = value; }
    public boolean expired() { return System.currentTimeMillis() >= expiresAt; }

    /**
     * Writes 32 random bytes as 64 hex digits; masking with 255 prints bytes unsigned, so -1
     * becomes "ff".
     */
    private static String random() { byte[] b = new byte[32]; new SecureRandom().nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x & 255)); return s.toString(); }
    private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x & 255)); return s.toString(); }

    /**
     * Must run before poll so the server holds the challenge the verifier is checked against; the
     * key uses URL-safe Base64 without padding or line breaks.
     */
    public String start() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        post("start", new JSONObject().put("id", id).put("challenge", hex(digest.digest(verifier.getBytes("UTF-8")))));
        return server() + "/riyaz-account#native=" + id + "&key=" + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Returns null until the reply carries a payload, so callers keep polling until a result or an
     * exception.
     */
    public JSONObject poll() throws Exception {
        JSONObject response = post("status", new JSONObject().put("id", id).put("verifier", verifier));
        if (!response.has("payload")) return null;
        return decrypt(new JSONObject(response.getString("payload")));
    }

    /**
     * The envelope's key field is an AES key encrypted to this device's public key, iv is the GCM
     * nonce and data carries the 128-bit tag; altered data makes the final doFinal throw.
     */
    JSONObject decrypt(JSONObject envelope) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] key = rsa.doFinal(Base64.decode(envelope.getString("key"), Base64.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.DEFAULT)));
        return new JSONObject(new String(aes.doFinal(Base64.decode(envelope.getString("data"), Base64.DEFAULT)), "UTF-8"));
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server() + "/resources/valvonia/api/account/native/" + path).openConnection();
        // Redirects are not followed, so a redirect reply fails the 200 check below.
        c.setConnectTimeout(12000); c.setReadTimeout(12000); c.setInstanceFollowRedirects(false); c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
            if (c.getResponseCode() == 410) throw new ExpiredException();
            if (c.getResponseCode() != 200) throw new IOException("Sign-in expired or could not connect. Please try again.");
            try (InputStream in = c.getInputStream()) { return new JSONObject(NativeLibrary.read(in, 24000)); }
        } finally { c.disconnect(); }
    }
}
