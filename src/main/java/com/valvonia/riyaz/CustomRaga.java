/*
 * Builds a user-defined raga from aroha and avaroha text, validates it, and decides whether it is
 * a straight scale, which then governs how practice exercises are reshaped. The constructor parses
 * both paths through NativeLibrary, rejects invalid swaras and sizes, and computes straight. json
 * and read round-trip the raga, and read can force straight off. adapt and generated choose
 * between returning the raga's own paths, leaving an exercise unchanged, or adapting it through
 * RagaPractice.
 */
package com.valvonia.riyaz;

import com.valvonia.riyaz.NativeLibrary.Exercise;
import com.valvonia.riyaz.NativeLibrary.Section;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class CustomRaga {
    public final String id, name, aroha, avaroha;
    public final Exercise path;
    /**
     * straight is set by the constructor, while thaatMode and predefined are set by callers
     * afterwards. Of these three flags, json saves only thaatMode.
     */
    public boolean straight, thaatMode = false, predefined = false;
    public CustomRaga(String id, String rawName, String arohaText, String avarohaText) throws Exception {
        this.id = id; name = rawName.trim();
        if (name.isEmpty() || name.length() > 60) throw new IllegalArgumentException("Enter a raga name of 1–60 characters.");
        path = NativeLibrary.fromText("custom-raga:" + id, name, arohaText, avarohaText);
        for (Section section : path.sections) {
            int count = 0;
            // The 2–64 count includes hold notes, unlike up and down, which skip them.
            for (List<Swara> phrase : section.phrases) for (Swara note : phrase) { if (note.rest || note.carnatic) throw new IllegalArgumentException("Use Hindustani swaras without rests."); count++; }
            if (count < 2 || count > 64) throw new IllegalArgumentException("Each path needs 2–64 swaras.");
        }
        path.source = "User-created raga"; path.difficulty = "Custom raga"; path.layout = "phrases";
        // Reads aroha from section 0 and avaroha from section 1, so the stored text is regenerated
        // from the parsed sections rather than kept as typed.
        aroha = NativeLibrary.sectionText(path.sections.get(0)); avaroha = NativeLibrary.sectionText(path.sections.get(1));
        // A straight raga needs an aroha of 6–8 non-hold notes, the same count in avaroha, a start
        // at degree 0 octave 0 and an end at degree 0 octave 1.
        List<Swara> up = up(), down = down(); boolean ok = up.size() >= 6 && up.size() <= 8 && up.size() == down.size() && up.get(0).degree == 0 && up.get(0).octave == 0 && up.get(up.size() - 1).degree == 0 && up.get(up.size() - 1).octave == 1;
        // The avaroha must be the aroha exactly reversed, compared by encode(), and each aroha
        // note must rank strictly above the one before.
        for (int i = 0; i < up.size() && ok; i++) { if (!up.get(i).encode().equals(down.get(down.size() - 1 - i).encode())) ok = false; if (i > 0 && rank(up.get(i)) <= rank(up.get(i - 1))) ok = false; }
        straight = ok;
    }
    /**
     * Orders notes across octaves: chromatic 11 in octave 0 ranks 11, and chromatic 0 in octave 1
     * ranks 12.
     */
    private static int rank(Swara note) { return note.chromatic + note.octave * 12; }
    public List<Swara> up() { List<Swara> out = new ArrayList<>(); for (List<Swara> phrase : path.sections.get(0).phrases) for (Swara note : phrase) if (!note.hold) out.add(note); return out; }
    public List<Swara> down() { List<Swara> out = new ArrayList<>(); for (List<Swara> phrase : path.sections.get(1).phrases) for (Swara note : phrase) if (!note.hold) out.add(note); return out; }
    public JSONObject json() throws Exception { return new JSONObject().put("thaatMode", thaatMode).put("id", id).put("name", name).put("aroha", aroha).put("avaroha", avaroha); }
    /**
     * A vakra review can only turn straight off, never on.
     */
    public static CustomRaga read(JSONObject value) throws Exception { CustomRaga raga = new CustomRaga(value.getString("id"), value.getString("name"), value.getString("aroha"), value.getString("avaroha")); raga.thaatMode = value.optBoolean("thaatMode", false); if (value.optJSONObject("review") != null && "vakra".equals(value.optJSONObject("review").optString("movement"))) raga.straight = false; return raga; }
    public Exercise adapt(Exercise exercise) {
        // A non-straight raga keeps the exercise's id, title, source and difficulty but replaces
        // its content with the raga's own sections and notes.
        if (!straight) { Exercise result = new Exercise(); result.id = exercise.id; result.title = exercise.title; result.source = exercise.source; result.layout = "phrases"; result.difficulty = exercise.difficulty; result.sections.addAll(path.sections); result.notes.addAll(path.notes); return result; }
        if ("On this device".equals(exercise.source)) return exercise;
        // Drops the final top note, so an 8-note aroha from degree 0 to upper degree 0 gives 7
        // scale notes.
        List<Swara> scale = up(); scale.remove(scale.size() - 1); return RagaPractice.adaptScale(exercise, scale);
    }
    /**
     * Checks in order: the raga's own path, device-local exercises, then straight adaptation.
     * Next, predefined returns the path, and only then are both directions adapted.
     */
    public Exercise generated(Exercise exercise) {
        if (exercise.id.equals(path.id)) return path;
        if ("On this device".equals(exercise.source)) return exercise;
        if (straight) return adapt(exercise); if (predefined) return path;
        return RagaPractice.adaptPaths(exercise, up(), down());
    }
}
