/*
 * Meters a small free allowance of practice time per device each day, with paid members exempt.
 * Usage is kept in SharedPreferences as a day number and milliseconds used. Every query first runs
 * refreshDay, which resets usage when a later day begins. Time comes from now, which combines the
 * wall clock with elapsed realtime so setting the clock back does not start a fresh day. The
 * public methods are synchronized on the instance.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Map;
import java.util.function.LongSupplier;

import org.json.JSONObject;

public final class DailyAllowance {
    /**
     * LIMIT is 120,000 ms (two minutes) per day. Days are 86,400,000 ms long, offset by IST
     * (19,800,000 ms), so day d starts at wall time d*DAY - IST.
     */
    public static final long LIMIT = 120_000L, DAY = 86_400_000L, IST = 19_800_000L;
    public static final String POLICY = "per-device-daily-v2";
    private final SharedPreferences prefs;
    private final SessionMembership membership;
    private final LongSupplier wall, elapsed;
    /**
     * Wall and elapsed readings taken at construction, which now() measures later time against.
     */
    private final long anchorWall, anchorElapsed;
    /**
     * The highest time now() has returned, so its result never decreases.
     */
    private long latest;

    public DailyAllowance(Context context, SessionMembership membership) {
        this(context, membership, System::currentTimeMillis, SystemClock::elapsedRealtime);
    }
    DailyAllowance(Context context, SessionMembership membership, LongSupplier wall, LongSupplier elapsed) {
        this.membership = membership;
        this.wall = wall;
        this.elapsed = elapsed;
        prefs = context.getSharedPreferences("device-daily-free-v2", Context.MODE_PRIVATE);
        // Starts from the later of the clock and the last stored time, so a clock set back resumes
        // from the stored point.
        long current = Math.max(wall.getAsLong(), prefs.getLong("last-wall", 0));
        if (!prefs.getBoolean("migrated", false)) {
            // Carry the current day's usage over from the legacy preferences once.
            SharedPreferences legacy = context.getSharedPreferences("premium-daily-allowance", Context.MODE_PRIVATE);
            // The legacy day is used only if it is ahead of the current day. Usage is the largest
            // numeric used-*-day entry for that day.
            long oldDay = Math.max(dayOf(current), legacy.getLong("last-day", -1));
            long used = 0;
            for (Map.Entry<String, ?> entry : legacy.getAll().entrySet())
                if (entry.getKey().startsWith("used-") && entry.getKey().endsWith("-" + oldDay) && entry.getValue() instanceof Number)
                    used = Math.max(used, ((Number) entry.getValue()).longValue());
            // Moves the start time to at least the beginning of that day, so dayOf(current) is not
            // earlier than oldDay.
            current = Math.max(current, oldDay * DAY - IST);
            prefs.edit().putLong("day", oldDay).putLong("used", Math.max(0, Math.min(LIMIT, used))).putLong("last-wall", current).putBoolean("migrated", true).commit();
        }
        anchorWall = current; latest = anchorWall; anchorElapsed = elapsed.getAsLong();
    }
    private long dayOf(long millis) { return Math.floorDiv(millis + IST, DAY); }
    private long now() {
        // If the wall clock lags time elapsed since construction, the anchored value wins. With
        // anchor 1,000,000 and 60,000 ms elapsed, the result is at least 1,060,000 whatever the
        // wall reads.
        long safe = Math.max(wall.getAsLong(), anchorWall + Math.max(0, elapsed.getAsLong() - anchorElapsed));
        return latest = Math.max(latest, safe);
    }
    private long refreshDay(long millis) {
        long today = dayOf(millis), storedDay = prefs.getLong("day", today);
        // A stored day ahead of today is kept and returned without resetting used.
        if (today > storedDay) prefs.edit().putLong("day", today).putLong("used", 0).putLong("last-wall", millis).commit();
        return Math.max(today, storedDay);
    }
    public synchronized boolean paid(String ignored) {
        JSONObject cache = membership.cached(ignored);
        // Needs a cached subscribed or owner state and a still-valid access check at the current
        // elapsed realtime.
        return cache != null && ("subscribed".equals(cache.optString("state")) || "owner".equals(cache.optString("state"))) && membership.access.valid(ignored, SystemClock.elapsedRealtime());
    }
    public synchronized void verify(String ignored) { refreshDay(now()); }
    public synchronized long remaining(String ignored) {
        if (paid(ignored)) return Long.MAX_VALUE;
        refreshDay(now()); return Math.max(0, LIMIT - prefs.getLong("used", 0));
    }
    public synchronized boolean allowed(String ignored) { return paid(ignored) || remaining(ignored) > 0; }
    public synchronized void consume(String ignored, long duration) {
        if (duration <= 0 || paid(ignored)) return;
        long now = now(), today = refreshDay(now);
        // Counts only time since the current day began. For example, 90,000 ms ending 30,000 ms
        // after the day starts counts 30,000; if the stored day is ahead, nothing counts.
        long ranked = Math.min(duration, Math.max(0, now - (today * DAY - IST)));
        long used = prefs.getLong("used", 0);
        // Adds at most what remains of LIMIT, so used never exceeds 120,000.
        prefs.edit().putLong("used", used + Math.min(ranked, Math.max(0, LIMIT - used))).putLong("last-wall", now).commit();
    }
    public synchronized void clear() { }
}
