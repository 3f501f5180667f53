/*
 * Keeps per-user exercise corrections as JSON strings in private shared preferences. Each key
 * combines a user id, a scope and an exercise id. Every put() and remove() commits together with
 * an incremented "revision" counter, so callers can compare revisions to spot changes. get()
 * overlays the saved sections and notes on a base exercise. For thaat scopes it chooses between
 * the scope's own correction and the "thaats" one by the newer "updatedAt".
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores private exercise corrections in local shared preferences. */
public final class UserCorrections {
    private final SharedPreferences prefs;

    public UserCorrections(Context context) {
        prefs = context.getSharedPreferences("riyaz-private-corrections-v1", Context.MODE_PRIVATE);
    }

    // Encoding the parts as a JSON array keeps them unambiguous.
    public static String key(String uid, String scope, String id) {
        // For example, uid "u1", scope "thaats" and id "x" give ["u1","thaats","x"], so a
        // separator inside any part cannot collide with another key.
        return new JSONArray(Arrays.asList(uid, scope, id)).toString();
    }

    /**
     * These are the two source labels that get() assigns. Null returns false.
     */
    public static boolean corrected(NativeLibrary.Exercise exercise) {
        return exercise != null && ("Personal correction".equals(exercise.source)
            || "All thaat correction".equals(exercise.source));
    }

    /**
     * Stays 0 until the first successful put() or remove().
     */
    public long revision() { return prefs.getLong("revision", 0); }

    public NativeLibrary.Exercise get(String uid, String scopeKey, NativeLibrary.Exercise base) {
        // Without a user id, no lookup is made and the base is returned unchanged.
        if (uid == null || uid.isEmpty()) return base;
        try {
            String value = prefs.getString(key(uid, scopeKey, base.id), null);
            String thaatValue = scopeKey.startsWith("thaat:")
                ? prefs.getString(key(uid, "thaats", base.id), null) : null;
            // The all-thaat correction wins when there is no scope correction or its "updatedAt"
            // is strictly newer. A tie keeps the scope-specific one, and a missing "updatedAt"
            // reads as 0.
            boolean allThaat = thaatValue != null
                && (value == null || new JSONObject(thaatValue).optLong("updatedAt")
                > new JSONObject(value).optLong("updatedAt"));
            if (allThaat) value = thaatValue;
            if (value == null) return base;
            NativeLibrary.Exercise saved = NativeLibrary.decode(new JSONObject(value));
            // Only the sections and notes of the saved correction replace the base exercise.
            NativeLibrary.Exercise exercise = new NativeLibrary.Exercise();
            exercise.id = base.id;
            exercise.title = base.title;
            exercise.difficulty = base.difficulty;
            exercise.tradition = base.tradition;
            exercise.category = base.category;
            exercise.source = allThaat ? "All thaat correction" : "Personal correction";
            exercise.layout = "phrases";
            exercise.sections.addAll(saved.sections);
            exercise.notes.addAll(saved.notes);
            return exercise;
        } catch (Exception ignored) {
            return base;
        }
    }

    /**
     * Phrases go one per line with swaras separated by spaces. Plain swaras are re-encoded with
     * the variant for the given thaat.
     */
    public static String sectionText(NativeLibrary.Section section, int thaat) {
        StringJoiner phrases = new StringJoiner("\n");
        for (List<Swara> phrase : section.phrases) {
            StringJoiner notes = new StringJoiner(" ");
            for (Swara swara : phrase) {
                // Rests, holds and Carnatic swaras keep their own encoding. Every other swara is
                // rebuilt with the thaat's variant. A leading "(" is stripped from the result and
                // put back only if the original has meend.
                String adjusted = swara.rest || swara.hold || swara.carnatic
                    ? swara.encode() : new Swara(swara.degree, swara.variant(thaat), swara.octave).encode();
                // The meend marker follows the original swara, not the re-encoded one.
                notes.add((swara.meend ? "(" : "") + adjusted.replaceFirst("^\\(", ""));
            }
            phrases.add(notes.toString());
        }
        return phrases.toString();
    }

    /**
     * Parsing the aroha/avaroha text may throw before anything is written. The encoded exercise,
     * stamped with the current time as "updatedAt", is stored in the same commit as the revision
     * bump. A failed commit throws.
     */
    public void put(String uid, String scopeKey, NativeLibrary.Exercise base, String aroha, String avaroha)
            throws Exception {
        if (uid == null || uid.isEmpty()) throw new IllegalArgumentException("Sign in to save a private correction.");
        NativeLibrary.Exercise parsed = NativeLibrary.fromText(base.id, base.title, aroha, avaroha);
        if (!prefs.edit().putString(key(uid, scopeKey, base.id),
                NativeLibrary.encode(parsed).put("updatedAt", System.currentTimeMillis()).toString())
                .putLong("revision", revision() + 1).commit())
            throw new IllegalArgumentException("Could not save. Check device storage.");
    }

    public void remove(String uid, String scopeKey, String id) {
        if (uid == null || uid.isEmpty()) throw new IllegalArgumentException("Sign in first.");
        // The revision is bumped even if no correction existed under this key.
        if (!prefs.edit().remove(key(uid, scopeKey, id))
                .putLong("revision", revision() + 1).commit())
            throw new IllegalArgumentException("Could not restore. Check device storage.");
    }
}
