// Stand-in for the app's account server, for tests and the README's start command: a plain JDK
// HTTP server on 127.0.0.1. It serves the browser sign-in handoff, membership, checkout, payment
// verification and practice sync. Membership is unpaid and every verification refuses unless a
// test's own call (grant, acceptPayments, acceptPlay) says otherwise.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class AccountServer {
    private static final String API = "/resources/valvonia/api/account/";
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> logins = new HashMap<>(), sessions = new HashMap<>(), members = new HashMap<>();
    /** Every practice sync body received, oldest first. */
    public final List<JSONObject> synced = new ArrayList<>();
    private boolean payments, play, expired;

    private AccountServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(API, this::handle);
        http.start();
    }

    /** Starts a server on a free loopback port and points riyaz.server at it. */
    public static AccountServer start() throws IOException {
        AccountServer server = new AccountServer();
        System.setProperty("riyaz.server", server.url());
        return server;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    /** A test's own call: grants this email a paid membership for 30 days. */
    public synchronized JSONObject grant(String email) throws Exception {
        long now = System.currentTimeMillis();
        return member(email).put("access", true).put("state", "subscribed").put("expiresAt", now + 30L * 86_400_000L);
    }
    public synchronized void acceptPayments() { payments = true; }
    public synchronized void acceptPlay() { play = true; }
    /** A test's own call: every sign-in started so far answers as expired. */
    public synchronized void expireLogins() { expired = true; }

    /** The membership record of this email, which a test may change. */
    public synchronized JSONObject member(String email) throws Exception {
        JSONObject found = members.get(email);
        if (found == null) members.put(email, found = new JSONObject().put("enabled", true).put("ready", true).put("signedIn", true)
            .put("emailVerified", true).put("access", false).put("state", "free").put("admin", false).put("complimentary", false));
        return found;
    }

    /**
     * Plays the browser's part: reads the id and page key from the sign-in link's fragment, signs
     * the email in and leaves the handoff encrypted to that key for the app's next status poll.
     */
    public synchronized void browser(String link, String email) throws Exception {
        String id = null, key = null;
        for (String part : link.substring(link.indexOf('#') + 1).split("&")) {
            if (part.startsWith("native=")) id = part.substring(7);
            if (part.startsWith("key=")) key = part.substring(4);
        }
        JSONObject login = logins.get(id);
        if (login == null) throw new IllegalStateException("No such sign-in");
        String token = hex(16);
        sessions.put(token, new JSONObject().put("email", email));
        member(email);
        String handoff = new JSONObject().put("email", email).put("binding", "uid-" + Integer.toHexString(email.hashCode()))
            .put("token", token).toString();
        PublicKey page = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(key)));
        byte[] secret = new byte[32], iv = new byte[12];
        random.nextBytes(secret); random.nextBytes(iv);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, page, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
        Base64.Encoder b64 = Base64.getEncoder();
        login.put("payload", new JSONObject().put("key", b64.encodeToString(rsa.doFinal(secret))).put("iv", b64.encodeToString(iv))
            .put("data", b64.encodeToString(aes.doFinal(handoff.getBytes(StandardCharsets.UTF_8)))).toString());
    }

    private String hex(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); return HexFormat.of().formatHex(b); }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200; JSONObject answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                answer = route(exchange.getRequestURI().getPath().substring(API.length()), body,
                    auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", "")));
            }
            if (answer.has("status")) code = (Integer) answer.remove("status");
        } catch (Exception error) {
            code = 400; answer = new JSONObject();
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    private JSONObject route(String path, JSONObject body, JSONObject session) throws Exception {
        long now = System.currentTimeMillis();
        switch (path) {
            case "native/start":
                if (!body.getString("challenge").matches("[a-f0-9]{64}")) return refuse(400, "Bad challenge");
                logins.put(body.getString("id"), new JSONObject().put("challenge", body.getString("challenge")));
                return new JSONObject();
            case "native/status": {
                JSONObject login = logins.get(body.getString("id"));
                if (login == null) return refuse(404, "Unknown sign-in");
                String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body.getString("verifier").getBytes(StandardCharsets.UTF_8)));
                if (!digest.equals(login.getString("challenge"))) return refuse(403, "Wrong verifier");
                if (expired) return refuse(410, "Sign-in expired");
                return login.has("payload") ? new JSONObject().put("payload", login.getString("payload")) : new JSONObject();
            }
            case "native/browser":
                browser("#native=" + body.getString("id") + "&key=" + body.getString("key"), body.getString("email"));
                return new JSONObject();
        }
        if (session == null) return refuse(401, "Please sign in again.");
        String email = session.getString("email");
        switch (path) {
            case "membership":
                return new JSONObject(member(email).toString()).put("serverNow", now);
            case "razorpay/checkout":
                return new JSONObject().put("subscriptionId", "sub_" + hex(7)).put("keyId", "rzp_test_standin")
                    .put("label", "Premium " + body.optString("plan", "monthly")).put("email", email);
            case "razorpay/verify":
                if (!payments || !body.optString("razorpay_subscription_id").startsWith("sub_")) return refuse(402, "Payment could not be verified.");
                grant(email); return new JSONObject().put("verified", true);
            case "play/ready":
                return new JSONObject().put("ready", play);
            case "play/verify":
                if (!play) return refuse(402, "Purchase could not be verified.");
                grant(email); return new JSONObject().put("verified", true);
            case "student-practice":
                synced.add(body); return new JSONObject().put("stored", body.getJSONArray("items").length());
            case "signout":
                sessions.values().remove(session); return new JSONObject();
            default:
                return refuse(404, "Not found");
        }
    }

    private static JSONObject refuse(int status, String error) throws Exception { return new JSONObject().put("status", status).put("error", error); }
}
