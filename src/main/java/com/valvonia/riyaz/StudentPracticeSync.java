/*
 * Mirrors the signed-in student's Hindustani practice material to their account. Changes in three
 * preference files call schedule(), which debounces on the main thread. sync() then copies
 * exercises, lessons and corrections on the main thread, builds a JSON snapshot on a worker
 * thread, and uploads it with a per-install device id, but only when the snapshot differs from the
 * last upload. busy and again keep one upload running at a time and rerun once if changes arrive
 * meanwhile; close() stops further runs.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StudentPracticeSync implements SharedPreferences.OnSharedPreferenceChangeListener {
    final Context context;
    final NativeLibrary library;
    final SharedPreferences local, corrections, changes;
    final Handler ui = new Handler(Looper.getMainLooper());
    final Runnable send = this::sync;
    boolean busy, again, closed;
    String last = "";

    StudentPracticeSync(Context context, NativeLibrary library) {
        this.context = context;
        this.library = library;
        local = context.getSharedPreferences("riyaz-native", Context.MODE_PRIVATE);
        corrections = context.getSharedPreferences("riyaz-private-corrections-v1", Context.MODE_PRIVATE);
        changes = context.getSharedPreferences("riyaz-library", Context.MODE_PRIVATE);
        local.registerOnSharedPreferenceChangeListener(this);
        corrections.registerOnSharedPreferenceChangeListener(this);
        changes.registerOnSharedPreferenceChangeListener(this);
        schedule();
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // In the lesson file only personal-lesson keys matter. A null key, reported when a file is
        // cleared, and any change in the other two files always reschedule.
        if (preferences != local || key == null || key.startsWith("personal-lesson:")) schedule();
    }

    void schedule() {
        if (closed) return;
        // Removing the pending run first collapses a burst of edits into one sync 1.5 s after the
        // last edit.
        ui.removeCallbacks(send);
        ui.postDelayed(send, 1_500);
    }

    static String raga(String scope) {
        if (!scope.startsWith("raga:")) return "";
        String value = scope.substring(5);
        // The remainder may be a JSON array whose first element is the raga, as in raga:["yaman"].
        // If it does not parse, the raw remainder is used, as with raga:yaman.
        try { value = new JSONArray(value).getString(0); } catch (Exception ignored) {}
        return value;
    }

    static JSONObject entry(JSONObject json, String id, String scope, boolean managed) throws Exception {
        // Copying through a string leaves the caller's object unchanged.
        var item = new JSONObject(json.toString());
        String raga = raga(scope);
        if (!raga.isEmpty()) item.put("ragaId", raga);
        return item.put("id", id).put("practiceScope", scope).put("studentEdit", managed);
    }

    static JSONArray snapshot(String owner, List<NativeLibrary.Exercise> exercises, Map<String, ?> lessons,
            Map<String, ?> editMap) throws Exception {
        var items = new JSONArray();
        for (var exercise : exercises) {
            if ("hindustani".equals(exercise.tradition) && "On this device".equals(exercise.source) &&
                    owner.equals(exercise.owner)) {
                items.put(entry(NativeLibrary.encode(exercise), "own:" + exercise.id, exercise.practiceScope, false));
            }
        }
        for (var lesson : lessons.entrySet()) {
            // Lesson keys are personal-lesson: followed by a JSON array of owner and scope; keys
            // or values that fail to parse are skipped silently.
            if (!lesson.getKey().startsWith("personal-lesson:")) continue;
            try {
                var parts = new JSONArray(lesson.getKey().substring("personal-lesson:".length()));
                if (owner.equals(parts.getString(0))) {
                    items.put(entry(new JSONObject((String) lesson.getValue()), "lesson:" + lesson.getKey(), parts.getString(1), true));
                }
            } catch (Exception ignored) {}
        }
        for (var edit : editMap.entrySet()) {
            try {
                var parts = new JSONArray(edit.getKey());
                if (owner.equals(parts.getString(0))) {
                    items.put(entry(new JSONObject((String) edit.getValue()), "edit:" + edit.getKey(), parts.getString(1), true));
                }
            } catch (Exception ignored) {}
        }
        return items;
    }

    void sync() {
        if (closed || "carnatic".equals(BuildConfig.FIXED_TRADITION)) return;
        // A request that arrives during an upload is remembered and replayed after the upload
        // ends, instead of starting a second thread.
        if (busy) { again = true; return; }
        var account = new AccountClient(context);
        // When no one is signed in there is no upload and no retry until another change schedules
        // one.
        if (!account.signedIn()) return;
        busy = true;
        var exercises = new ArrayList<>(library.exercises);
        var storedLessons = local.getAll();
        var storedEdits = corrections.getAll();
        String email = account.email();
        new Thread(() -> {
            try {
                var items = snapshot(account.binding(), exercises, storedLessons, storedEdits);
                String signature = email + ":" + items;
                // Because the email is part of the signature, switching accounts resends the same
                // items.
                if (!signature.equals(last)) {
                    String device = changes.getString("student-sync-device", "");
                    // The device id is created once and stored, so later uploads reuse it.
                    if (device.isEmpty()) {
                        device = "android-" + UUID.randomUUID();
                        changes.edit().putString("student-sync-device", device).apply();
                    }
                    account.syncStudentPractice(new JSONObject().put("device", device).put("items", items), email);
                    // last is set only after the upload returns, so a failed attempt is retried on
                    // the next sync even when the data is unchanged.
                    last = signature;
                }
            } catch (Exception ignored) {
            } finally {
                ui.post(() -> {
                    busy = false;
                    if (again) { again = false; schedule(); }
                });
            }
        }, "Student practice sync").start();
    }

    void close() {
        closed = true;
        ui.removeCallbacks(send);
        local.unregisterOnSharedPreferenceChangeListener(this);
        corrections.unregisterOnSharedPreferenceChangeListener(this);
        changes.unregisterOnSharedPreferenceChangeListener(this);
    }
}
