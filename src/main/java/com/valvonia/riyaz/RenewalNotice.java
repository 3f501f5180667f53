/*
 * Turns the membership state into a renewal warning, or an empty string when none applies.
 */
package com.valvonia.riyaz;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Renewal notice text derived from the membership state, with dates shown in IST. */
public final class RenewalNotice {
    public static String text(JSONObject state, long sessionMillis) {
        if(state == null || state.optBoolean("complimentary") || state.optBoolean("admin")) return "";
        long due = state.optLong("renewalDueAt"), grace = state.optLong("graceUntil"), expires = state.optLong("expiresAt");
        if(due <= 0 || grace <= due) return "";
        // Missing keys read as 0. now is the later of the server time and expiresAt minus the
        // session time; with due 1000 and grace 2000, now 1500 gives the due-date notice and 2000
        // or more the suspended one.
        long now = Math.max(state.optLong("serverNow"), expires - Math.max(0, sessionMillis));
        if(now < due) return "";
        if(now >= grace) return "Premium access is suspended: renewal payment is overdue. Pay / retry renewal in Account to restore premium. Your 2 minutes of daily free practice remain available.";
        SimpleDateFormat format = new SimpleDateFormat("d MMM, h:mm a", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return "Renewal payment due · Premium continues until " + format.format(new Date(grace)) + " IST. Open Account → Pay / retry renewal to continue without interruption.";
    }
}
