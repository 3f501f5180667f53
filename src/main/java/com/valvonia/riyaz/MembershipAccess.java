/*
 * Holds one membership grant, an identity and a local deadline, and turns the remaining time
 * reported by the server into that deadline.
 */
package com.valvonia.riyaz;

import org.json.JSONObject;

public final class MembershipAccess {
  private String identity = "";
  private long until;

  public synchronized void clear() {
    until = 0;
    identity = "";
  }

  public synchronized boolean valid(String signedIdentity, long now) {
    return !signedIdentity.isEmpty() && signedIdentity.equals(identity) && now < until;
  }

  public synchronized long remaining(long now) {
    return Math.max(0, until - now);
  }

  public synchronized boolean accept(JSONObject response, String signedIdentity, long now) {
    // Clearing first means a rejected response also revokes the earlier grant.
    clear();
    if (signedIdentity.isEmpty()
        || !response.optBoolean("enabled")
        || !response.optBoolean("ready")
        || !response.optBoolean("signedIn")
        || !response.optBoolean("access")
        || !response.optBoolean("emailVerified", true)) return false;
    long serverNow = response.optLong("serverNow", 0);
    if (serverNow <= 0) return false;
    long remaining;
    if (response.optBoolean("admin") && "owner".equals(response.optString("state"))) {
      remaining = Long.MAX_VALUE - now;
    } else {
      // Measured on the server clock, then added to the local `now`: with serverNow 1,000,
      // expiresAt 61,000 and now 5,000, the deadline becomes 65,000.
      remaining = response.optLong("expiresAt", 0) - serverNow;
    }
    if (remaining <= 0) return false;
    identity = signedIdentity;
    // Saturate instead of overflowing.
    until = remaining > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + remaining;
    return true;
  }
}
