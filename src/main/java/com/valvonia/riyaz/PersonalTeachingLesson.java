/*
 * Validates a user-built lesson and rewrites it into the JSON form that NativeLibrary.decode turns
 * into an exercise. It checks the type, title and rhythm bounds, then walks each line beat by
 * beat. Short beats are padded with rests, every token is parsed as a Swara, and the code enforces
 * Hindustani-only swaras, three octaves, and meend and hold placement. Each line yields both a
 * display row for cycles and a section holding structured tokens, its name and its lyric. Any
 * broken rule throws IllegalArgumentException with a message meant for the user.
 */
package com.valvonia.riyaz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonalTeachingLesson {
    static NativeLibrary.Exercise clean(JSONObject input) throws Exception {
        // Works on a copy made by a round trip through text, so the puts at the end never touch
        // the caller's object.
        JSONObject json = new JSONObject(input.toString());
        String lessonType = json.getString("lessonType");
        // A "name" value wins over "title" when present.
        String title = json.optString("name", json.optString("title")).trim();
        if (!Arrays.asList("composition", "taan", "vistar", "song", "phrase").contains(lessonType))
            throw new IllegalArgumentException("Choose a lesson type");
        if (title.isEmpty() || title.length() > 100) throw new IllegalArgumentException("Enter a title of 1–100 characters");

        int beats = json.getInt("beatsPerCycle"), subdivision = json.getInt("subdivision");
        int startBeat = json.optInt("startBeat", 1);
        // Phrases allow a single beat. Songs and phrases allow up to 128 beats, and other types up
        // to 32.
        if (beats < (lessonType.equals("phrase") ? 1 : 2) || beats > (lessonType.equals("song") || lessonType.equals("phrase") ? 128 : 32)
                || subdivision < 1 || subdivision > 4 || startBeat < 1 || startBeat > beats)
            throw new IllegalArgumentException("Check beats and starting beat");

        JSONArray rows = json.getJSONArray("cycles");
        JSONArray cleanCycles = new JSONArray(), cleanSections = new JSONArray();
        JSONArray labels = json.optJSONArray("cycleLabels"), lyrics = json.optJSONArray("lyrics");
        if (rows.length() < 1 || rows.length() > 16) throw new IllegalArgumentException("Use 1–16 lines");
        // prevSwara carries across beats and lines and is cleared only by a rest. So a hold or
        // meend may open a line when the previous line ended on a sounding swara, and a hold may
        // follow another hold.
        boolean hasSwara = false, prevSwara = false;
        for (int r = 0; r < rows.length(); r++) {
            JSONArray beatArray = rows.getJSONArray(r), cleanRow = new JSONArray(), rowDisplay = new JSONArray();
            if (beatArray.length() != beats) throw new IllegalArgumentException("Complete every line’s beat count");
            for (int b = 0; b < beats; b++) {
                // When beatCounts is present it must have an entry for every line and beat, or the
                // JSON lookup throws.
                int count = json.has("beatCounts") ? json.getJSONArray("beatCounts").getJSONArray(r).getInt(b) : subdivision;
                if (count < 1 || count > 4) throw new IllegalArgumentException("Choose 1–4 swaras for this beat");
                // Spaces right after an opening bracket are removed, so a bracketed swara stays
                // one token.
                String rawBeat = beatArray.getString(b).replaceAll("\\(\\s+", "(").trim();
                String[] tokens = rawBeat.isEmpty() ? new String[0] : rawBeat.split("\\s+");
                if (tokens.length > count) throw new IllegalArgumentException("Too many swaras in a beat; increase only this beat’s swara count");
                List<String> display = new ArrayList<>();
                for (int k = 0; k < count; k++) {
                    // Missing tokens become rests: "Sa Re" with a count of 4 gives Sa, Re, rest,
                    // rest.
                    String t = k < tokens.length ? tokens[k] : "rest";
                    // Hold symbols map to Swara.hold(). "rest" and "·", in any letter case, are
                    // parsed from "-". Everything else goes through Swara.parse.
                    Swara s = Arrays.asList("~", "-", "−", ",").contains(t) ? Swara.hold() : Arrays.asList("rest", "·").contains(t.toLowerCase(Locale.ROOT)) ? Swara.parse("-") : Swara.parse(t);
                    if (s.carnatic || Math.abs(s.octave) > 1) throw new IllegalArgumentException("Use Hindustani swaras in three octaves");
                    if (s.meend && !prevSwara) throw new IllegalArgumentException("Meend needs a preceding sounding swara");
                    if (s.hold && !prevSwara) throw new IllegalArgumentException("A hold must follow a sounding swara");
                    JSONObject cleanToken = new JSONObject();
                    // A rest breaks the chain, so a hold or meend right after it is rejected.
                    if (s.rest) { cleanToken.put("rest", true); display.add("rest"); prevSwara = false; }
                    else if (s.hold) { cleanToken.put("hold", true); display.add("~"); }
                    else {
                        // The degree is stored as its letter from Swara.DEGREES, and the variant as a
                        // word rather than a number.
                        cleanToken.put("degree", String.valueOf(Swara.DEGREES.charAt(s.degree))).put("variant", s.variant < 0 ? "komal" : s.variant > 0 ? "teevra" : "shuddha").put("octave", s.octave);
                        if (s.meend) cleanToken.put("meend", true);
                        display.add(s.encode());
                        hasSwara = true; prevSwara = true;
                    }
                    cleanRow.put(cleanToken);
                }
                rowDisplay.put(String.join(" ", display));
            }
            // A blank or missing label becomes "Avartan" plus the 1-based line number.
            String name = labels == null ? "" : labels.optString(r);
            if (name.trim().isEmpty()) name = "Avartan " + (r + 1);
            String lyricText = lyrics == null ? "" : lyrics.optString(r);
            if (name.length() > 60 || lyricText.length() > 300) throw new IllegalArgumentException("Shorten section name or lyrics");
            // Each line becomes its own section, holding one phrase (that line's tokens) and one
            // lyric.
            cleanSections.put(new JSONObject().put("name", name).put("phrases", new JSONArray().put(cleanRow)).put("lyrics", new JSONArray().put(lyricText)));
            // cycles is replaced by display text: one array per line, holding one space-joined
            // string per beat.
            cleanCycles.put(rowDisplay);
        }
        if (!hasSwara) throw new IllegalArgumentException("Add at least one swara");

        // After the type check above, the fallback can only be vistar. The category is also
        // written as the difficulty.
        String category = lessonType.equals("composition") ? "Composition" : lessonType.equals("taan") ? "Taan" : lessonType.equals("song") ? "Songs" : lessonType.equals("phrase") ? "Phrase practice" : "Vistaar";
        json.put("title", title).put("category", category).put("difficulty", category).put("cycles", cleanCycles).put("sections", cleanSections).put("layout", "taal-grid");
        return NativeLibrary.decode(json);
    }
}
