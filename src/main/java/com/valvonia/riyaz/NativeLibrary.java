/*
 * Loads a list of practice exercises from a JSON file in app storage, falling back to a bundled
 * asset, turns each entry into checked Exercise objects, and writes the whole list back after
 * every change. decode and fromText build sections of phrases of Swara notes from JSON or plain
 * text, checking titles, timing, beat layout and meend placement; encode reverses decode for
 * storage. save, removeOwned and mergeShared change the shared exercises list and then call
 * persist, and the last two restore a snapshot if writing fails. The constructor also runs a
 * one-time migration keyed by a preference counter.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local persistence for the bundled library plus user-authored alankars. */
public final class NativeLibrary {
    /**
     * A named block of an exercise in which each phrase is one row of notes; lyrics keeps only the
     * first string of the JSON lyrics array.
     */
    public static class Section {
        public String name, lyrics = "";
        public final List<List<Swara>> phrases = new ArrayList<>();
    }
    /**
     * Lesson fields (lessonType, beatsPerCycle, subdivision, talaGroups, taalName, teachingData)
     * are filled only by decode and only when lessonType is non-empty. notes is a flat list of
     * every swara across all sections, in order, holding the same objects as the phrases.
     */
    public static class Exercise {
        public String id, title, source, difficulty, layout, lessonType = "", taalName = "";
        /**
         * teachingData is a copy of a lesson's source JSON. encode starts from it, so lesson-only
         * keys such as cycles, beatCounts or beatLyrics are kept on save only through this object.
         */
        public int beatsPerCycle = 0, subdivision = 1; public int[] talaGroups = new int[0]; public JSONObject teachingData;
        public String owner = "", practiceScope = "", ragaId = "", tradition = "hindustani", category = "", tala = "Adi";
        public final List<Section> sections = new ArrayList<>();
        public final List<Swara> notes = new ArrayList<>();
    }

    private final Context context;
    /**
     * Every mutating method changes this list before persist writes it, and the list order is the
     * order written to disk.
     */
    public final List<Exercise> exercises = new ArrayList<>();

    public NativeLibrary(Context context) throws Exception {
        this.context = context;
        // A library saved on this device takes precedence. The bundled asset is read only when no
        // local file exists yet. The local file is read whole, as persist writes it without a limit.
        File local = new File(context.getFilesDir(), "library.json");
        String json; try (InputStream in = local.exists() ? new FileInputStream(local)
            : context.getAssets().open("native/library.json")) { json = read(in, (int) Math.max(1_000_000, local.length())); }
        JSONArray array = new JSONArray(json);
        for (int index = 0; index < array.length(); index++) exercises.add(decode(array.getJSONObject(index)));
        SharedPreferences preferences = context.getSharedPreferences("riyaz-library", Context.MODE_PRIVATE);
        // Migration: while the stored revision is below 2, bundled items whose id starts with
        // "medium-" and that are missing from the local file are appended and saved. With no local
        // file the whole bundle was already loaded above, so only the counter is set. Writing 2
        // makes this run once.
        if (preferences.getInt("bundleRevision", 0) < 2) {
            if (local.exists()) {
                JSONArray bundled; try (InputStream in = context.getAssets().open("native/library.json")) {
                    bundled = new JSONArray(read(in, 1_000_000));
                }
                Set<String> present = new HashSet<>();
                // Collecting existing ids stops duplicates. For example, if the local file already
                // has "medium-3", only the other medium items are added.
                for (Exercise item : exercises) present.add(item.id);
                for (int i = 0; i < bundled.length(); i++) {
                    JSONObject item = bundled.getJSONObject(i);
                    if (item.getString("id").startsWith("medium-") && !present.contains(item.getString("id")))
                        exercises.add(decode(item));
                }
                persist();
            }
            preferences.edit().putInt("bundleRevision", 2).apply();
        }
    }

    /**
     * Reads in 4096-byte chunks and throws before the buffer would pass limit. With a limit of
     * 1,000,000, holding 999,000 bytes and reading another 4096 throws. The bytes are decoded as
     * UTF-8 only at the end.
     */
    public static String read(InputStream source, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count;
        while ((count = source.read(buffer)) != -1) {
            if (out.size() + count > limit) throw new IOException("File is too large");
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    public static Exercise decode(JSONObject object) throws Exception {
        Exercise exercise = new Exercise();
        // Defaults follow from the id: a missing id gets a random UUID, an id starting with
        // "medium-" defaults difficulty to "Medium", and "sangrah-10" defaults layout to
        // "pyramid".
        exercise.id = object.optString("id", UUID.randomUUID().toString());
        exercise.difficulty = object.optString("difficulty", exercise.id.startsWith("medium-") ? "Medium" : "Simple");
        exercise.title = object.optString("title", "Imported valvonia").trim();
        exercise.layout = object.optString("layout", exercise.id.equals("sangrah-10") ? "pyramid" : "phrases");
        exercise.source = object.optString("source", "On this device"); exercise.owner = object.optString("owner", "");
        exercise.practiceScope = object.optString("practiceScope", "");
        exercise.ragaId = object.optString("ragaId", ""); exercise.tradition = object.optString("tradition", "hindustani");
        exercise.category = object.optString("category", ""); exercise.tala = object.optString("tala", "Adi");
        // The title is trimmed first, so a title of only spaces fails this check.
        if (exercise.title.isEmpty() || exercise.title.length() > 100) throw new IllegalArgumentException("Enter a title of 1–100 characters");
        exercise.lessonType = object.optString("lessonType");
        if (!exercise.lessonType.isEmpty()) {
            if (!Arrays.asList("composition","vistar","taan","song","phrase").contains(exercise.lessonType))
                throw new IllegalArgumentException("Unknown lesson type");
            // The category is always derived from lessonType here and replaces any category read
            // above. "vistar" is the only case left for the last branch, giving "Vistaar".
            exercise.category = exercise.lessonType.equals("composition") ? "Composition"
                : exercise.lessonType.equals("taan") ? "Taan" : exercise.lessonType.equals("song") ? "Songs"
                : exercise.lessonType.equals("phrase") ? "Phrase practice" : "Vistaar";
            exercise.beatsPerCycle = object.getInt("beatsPerCycle"); exercise.subdivision = object.getInt("subdivision");
            // Allowed beats per cycle: phrase 1–128, song 2–128, composition, vistar and taan
            // 2–32. Subdivision must be 1–4, and every lesson needs a ragaId.
            if (exercise.beatsPerCycle < (exercise.lessonType.equals("phrase") ? 1 : 2)
                || exercise.beatsPerCycle > (exercise.lessonType.equals("song") || exercise.lessonType.equals("phrase") ? 128 : 32)
                || exercise.subdivision < 1 || exercise.subdivision > 4 || exercise.ragaId.isEmpty())
                throw new IllegalArgumentException("Invalid lesson timing");
            // Each taal group must be at least 1 and the groups must add up to beatsPerCycle. With
            // beatsPerCycle 7, [3,2,2] passes and [4,4] throws.
            JSONArray groups = object.getJSONArray("talaGroups"); int beats = 0;
            exercise.talaGroups = new int[groups.length()];
            for (int index = 0; index < groups.length(); index++) { exercise.talaGroups[index] = groups.getInt(index); if (exercise.talaGroups[index] < 1) throw new IllegalArgumentException("Invalid group"); beats += exercise.talaGroups[index]; }
            if (beats != exercise.beatsPerCycle) throw new IllegalArgumentException("Taal grouping mismatch");
            exercise.taalName = object.optString("taalName", exercise.tala);
            // Receives the raw playbackSequence and the number of cycles. A null result removes
            // the key from teachingData below, and any other result replaces it.
            JSONArray playback = LessonSequence.clean(object.opt("playbackSequence"), object.getJSONArray("cycles").length());
            JSONArray lyrics = object.optJSONArray("beatLyrics");
            if (lyrics != null) {
                // beatLyrics is optional. If present it needs one row per cycle, each row exactly
                // beatsPerCycle strings of at most 120 characters.
                if (lyrics.length() != object.getJSONArray("cycles").length()) throw new IllegalArgumentException("Lyrics must match lines");
                for (int line = 0; line < lyrics.length(); line++) { JSONArray row = lyrics.getJSONArray(line);
                    if (row.length() != exercise.beatsPerCycle) throw new IllegalArgumentException("Lyrics must match beats");
                    for (int beat = 0; beat < row.length(); beat++) if (row.getString(beat).length() > 120) throw new IllegalArgumentException("Beat lyric too long"); }
            }
            // The toString round trip gives a separate object, so the put or remove below does not
            // change the caller's JSON.
            exercise.teachingData = new JSONObject(object.toString());
            if (playback == null) exercise.teachingData.remove("playbackSequence"); else exercise.teachingData.put("playbackSequence", playback);
        }
        JSONArray sections = object.optJSONArray("sections");
        // Without sections the plain aroha/avaroha text path is used. The returned exercise is
        // built only from id, title and those two strings, so the other fields read above are not
        // part of it.
        if (sections == null) return fromText(exercise.id, exercise.title, object.getString("aroha"), object.getString("avaroha"));
        // A plain non-carnatic exercise needs exactly 2 sections. A plain carnatic one allows 1 or
        // 2. Lessons allow 1–16.
        if ((exercise.lessonType.isEmpty() && !exercise.tradition.equals("carnatic") && sections.length() != 2) || sections.length() < 1
            || sections.length() > (exercise.lessonType.isEmpty() ? 2 : 16))
            throw new IllegalArgumentException("Both Aroha and Avaroha are required");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject sectionObject = sections.getJSONObject(i); Section section = new Section();
            section.lyrics = sectionObject.optJSONArray("lyrics") == null ? "" : sectionObject.optJSONArray("lyrics").optString(0);
            // Lessons default to "Avartan n". Plain non-carnatic sections are named by position,
            // ignoring any stored name. Carnatic sections default to "Varisai".
            section.name = !exercise.lessonType.isEmpty() ? sectionObject.optString("name", "Avartan " + (i + 1))
                : (!exercise.tradition.equals("carnatic") ? (i == 0 ? "Aroha" : "Avaroha") : sectionObject.optString("name", "Varisai"));
            JSONArray lines = sectionObject.getJSONArray("phrases");
            for (int line = 0; line < lines.length(); line++) {
                List<Swara> phrase = new ArrayList<>(); JSONArray row = lines.getJSONArray(line);
                for (int column = 0; column < row.length(); column++) {
                    JSONObject element = row.getJSONObject(column);
                    Swara swara;
                    // Flags are checked in order: hold, then rest, then a carnatic variant, then
                    // the hindustani variant string.
                    if (element.optBoolean("hold")) swara = Swara.hold();
                    else if (element.optBoolean("rest")) swara = Swara.parse("-");
                    else {
                        String degree = element.getString("degree");
                        if (element.has("carnaticVariant")) swara = Swara.carnatic(Swara.DEGREES.indexOf(degree), element.getInt("carnaticVariant"), element.getInt("octave"));
                        else {
                            String variant = element.getString("variant");
                            if (degree.length() != 1 || !Arrays.asList("shuddha", "komal", "teevra").contains(variant)) throw new IllegalArgumentException("Invalid note encoding");
                            // komal maps to -1, teevra to +1 and shuddha to 0, the same mapping
                            // encode writes back.
                            swara = new Swara(Swara.DEGREES.indexOf(degree), variant.equals("komal") ? -1 : variant.equals("teevra") ? 1 : 0, element.getInt("octave"));
                        }
                    }
                    // The same Swara object goes into both phrase and notes, so the beat fields
                    // set below can be seen from either list.
                    swara.meend = element.optBoolean("meend"); phrase.add(swara); exercise.notes.add(swara);
                }
                // Each phrase line of section i is checked against row i of beatCounts. Without
                // beatCounts a line must hold beatsPerCycle × subdivision swaras. With
                // beatsPerCycle 4 and counts [1,2,1,4], a line needs 8 swaras, and the second one
                // gets beatIndex 1, beatPart 0, beatParts 2.
                if (!exercise.lessonType.isEmpty()) { JSONArray beatCounts = object.optJSONArray("beatCounts"); int expected = exercise.beatsPerCycle * exercise.subdivision, consumed = 0;
                    if (beatCounts != null) { if (beatCounts.length() != sections.length()) throw new IllegalArgumentException("Beat counts must match the lines");
                        JSONArray counts = beatCounts.getJSONArray(i); if (counts.length() != exercise.beatsPerCycle) throw new IllegalArgumentException("Beat counts must match the taal");
                        expected = 0; for (int beat = 0; beat < counts.length(); beat++) { int parts = counts.getInt(beat); if (parts < 1 || parts > 4) throw new IllegalArgumentException("Each beat supports 1–4 swaras");
                            for (int part = 0; part < parts; part++) { int position = consumed + part; if (position >= phrase.size()) throw new IllegalArgumentException("Lesson cycle is incomplete"); Swara note = phrase.get(position); note.beatIndex = beat; note.beatPart = part; note.beatParts = parts; }
                            consumed += parts; expected = consumed; }
                    }
                    if (phrase.size() != expected) throw new IllegalArgumentException("Lesson cycle is incomplete"); }
                // An empty phrase is rejected even when no lesson timing applies.
                if (phrase.isEmpty()) throw new IllegalArgumentException("Empty phrase");
                section.phrases.add(phrase);
            }
            if (section.phrases.isEmpty()) throw new IllegalArgumentException("Empty section");
            exercise.sections.add(section);
        }
        // Scans the flat note list, so the rule carries across phrase and section boundaries. A
        // hold keeps the previous swara sounding and a rest clears it. "S , R~" is accepted, while
        // "- R~" or a meend on the first note throws.
        boolean lastWasSwara = false;
        for (Swara note : exercise.notes) {
            if (note.meend && (!lastWasSwara || note.rest || note.hold)) throw new IllegalArgumentException("Meend needs a preceding sounding swara");
            if (note.rest) lastWasSwara = false; else if (!note.hold) lastWasSwara = true;
        }
        if (exercise.notes.size() > 2048) throw new IllegalArgumentException("Maximum 2048 notes");
        // notes cannot be empty here because every section has at least one non-empty phrase, so
        // get(0) is always in range.
        if (exercise.notes.get(0).hold) throw new IllegalArgumentException("A hold comma must follow a swara");
        return exercise;
    }

    /**
     * Builds a two-section Aroha/Avaroha exercise from text, with the same meend, size and
     * leading-hold rules as decode.
     */
    public static Exercise fromText(String id, String title, String aroha, String avaroha) throws Exception {
        Exercise exercise = new Exercise(); exercise.id = id == null ? UUID.randomUUID().toString() : id;
        exercise.title = title.trim(); exercise.source = "On this device"; exercise.difficulty = "Simple";
        if (exercise.title.isEmpty() || exercise.title.length() > 100) throw new IllegalArgumentException("Enter a title of 1–100 characters");
        String[] rows = {aroha, avaroha};
        for (int row = 0; row < 2; row++) {
            Section section = new Section(); section.name = row == 0 ? "Aroha" : "Avaroha";
            // Spaces after "(" are removed so a parenthesised group stays one token. Lines split
            // on "|" or newlines, and "." tokens are skipped. "S R G | M ." gives the phrases
            // [S,R,G] and [M].
            for (String line : rows[row].replaceAll("\\(\\s+", "(").trim().split("[|\\n]+")) {
                List<Swara> phrase = new ArrayList<>();
                for (String token : line.trim().split("\\s+"))
                    if (!token.isEmpty() && !token.equals(".")) {
                        Swara swara = Swara.parse(token); phrase.add(swara); exercise.notes.add(swara);
                    }
                if (!phrase.isEmpty()) section.phrases.add(phrase);
            }
            if (section.phrases.isEmpty()) throw new IllegalArgumentException(section.name + " is required");
            exercise.sections.add(section);
        }
        boolean lastWasSwara = false;
        for (Swara note : exercise.notes) {
            if (note.meend && (!lastWasSwara || note.rest || note.hold)) throw new IllegalArgumentException("Meend needs a preceding sounding swara");
            if (note.rest) lastWasSwara = false; else if (!note.hold) lastWasSwara = true;
        }
        if (exercise.notes.size() > 2048) throw new IllegalArgumentException("Maximum 2048 notes");
        if (exercise.notes.get(0).hold) throw new IllegalArgumentException("A hold comma must follow a swara");
        return exercise;
    }

    /**
     * Joins phrases with " | " and notes with spaces, matching the split used by fromText. If the
     * notes encode as S, R and G, the phrases [S,R] and [G] give "S R | G".
     */
    public static String sectionText(Section section) {
        StringBuilder builder = new StringBuilder();
        for (List<Swara> phrase : section.phrases) {
            if (builder.length() > 0) builder.append(" | ");
            for (Swara note : phrase) builder.append(note.encode()).append(' ');
        }
        return builder.toString().trim();
    }

    public static JSONObject encode(Exercise exercise) throws Exception {
        // Starts from a copy of teachingData so lesson keys pass through, then overwrites the
        // common fields. A null difficulty or layout is written as "Simple" or "phrases".
        JSONObject object = exercise.teachingData == null ? new JSONObject() : new JSONObject(exercise.teachingData.toString());
        object.put("ragaId", exercise.ragaId).put("owner", exercise.owner).put("practiceScope", exercise.practiceScope).put("id", exercise.id).put("title", exercise.title)
            .put("tradition", exercise.tradition).put("category", exercise.category).put("tala", exercise.tala)
            .put("source", exercise.source).put("difficulty", exercise.difficulty == null ? "Simple" : exercise.difficulty)
            .put("layout", exercise.layout == null ? "phrases" : exercise.layout);
        JSONArray sections = new JSONArray();
        for (Section section : exercise.sections) {
            JSONArray phrases = new JSONArray();
            for (List<Swara> phrase : section.phrases) {
                JSONArray row = new JSONArray();
                for (Swara note : phrase) {
                    JSONObject element = new JSONObject();
                    // hold is tested before rest, the same precedence decode uses when reading.
                    if (note.hold) element.put("hold", true); else if (note.rest) element.put("rest", true);
                    else (note.carnatic ? element.put("degree", "" + Swara.DEGREES.charAt(note.degree)).put("carnaticVariant", note.carnaticNumber)
                        : element.put("degree", "" + Swara.DEGREES.charAt(note.degree)).put("variant", note.variant < 0 ? "komal" : (note.variant > 0 ? "teevra" : "shuddha"))).put("octave", note.octave);
                    if (note.meend) element.put("meend", true); row.put(element);
                }
                phrases.put(row);
            }
            // Lyrics are written as a one-element array, which decode reads back through
            // optString(0).
            sections.put(new JSONObject().put("name", section.name).put("lyrics", new JSONArray().put(section.lyrics)).put("phrases", phrases));
        }
        return object.put("sections", sections);
    }

    public void save(Exercise exercise) throws Exception {
        // The loop does not stop at the first match, so the last exercise with the same id is
        // replaced. With no match the exercise is appended.
        int match = -1; for (int i = 0; i < exercises.size(); i++) if (exercises.get(i).id.equals(exercise.id)) match = i;
        if (match < 0) exercises.add(exercise); else exercises.set(match, exercise); persist();
    }

    public void removeOwned(String id, String owner) throws Exception {
        List<Exercise> previous = new ArrayList<>(exercises);
        // Only an entry whose id and owner both match and whose source is "On this device" is
        // removed. Otherwise the call throws without saving.
        if (!exercises.removeIf(item -> item.id.equals(id) && item.owner.equals(owner)
            && "On this device".equals(item.source))) throw new IllegalArgumentException("This is not your personal practice");
        try { persist(); } catch (Exception error) { exercises.clear(); exercises.addAll(previous); throw error; }
    }

    // Merge shared exercises by stable ID and keep this device's local edits authoritative.
    public void mergeShared(JSONArray array) throws Exception {
        // Every shared item is decoded before the list is touched, so one invalid item throws and
        // leaves exercises unchanged.
        List<Exercise> shared = new ArrayList<>(); if (array.length() > 300) throw new IOException("Shared library is too large");
        for (int index = 0; index < array.length(); index++) shared.add(decode(array.getJSONObject(index)));
        Map<String, Exercise> local = new LinkedHashMap<>();
        for (Exercise item : exercises) if (item.source.equals("On this device")) local.put(item.id, item);
        List<Exercise> merged = new ArrayList<>();
        // A local edit takes the place of the shared item with the same id, and unmatched local
        // items follow in their old order. Entries from other sources are dropped. For exercises
        // [A local, B bundled, C local] and shared [B', A'], the result is [B', A, C].
        for (Exercise item : shared) merged.add(local.containsKey(item.id) ? local.remove(item.id) : item);
        merged.addAll(local.values());
        List<Exercise> previous = new ArrayList<>(exercises); exercises.clear(); exercises.addAll(merged);
        try { persist(); } catch (Exception error) { exercises.clear(); exercises.addAll(previous); throw error; }
    }

    private void persist() throws Exception {
        JSONArray array = new JSONArray();
        for (Exercise exercise : exercises) array.put(encode(exercise));
        File temporary = new File(context.getFilesDir(), "library.tmp");
        // The data is synced to disk before the rename replaces library.json, so a failed write
        // leaves the previous file in place.
        try (FileOutputStream out = new FileOutputStream(temporary)) { out.write(array.toString().getBytes("UTF-8")); out.getFD().sync(); }
        if (!temporary.renameTo(new File(context.getFilesDir(), "library.json"))) throw new IOException("Library could not be saved");
        // The timestamp is recorded only after a successful rename.
        context.getSharedPreferences("riyaz-library", Context.MODE_PRIVATE).edit()
            .putLong("student-work-changed", System.currentTimeMillis()).apply();
    }
}
