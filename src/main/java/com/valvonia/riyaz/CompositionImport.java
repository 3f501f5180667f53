/*
 * Turns pasted composition JSON into a normalized composition object, and provides the dialog that
 * collects it. show builds a dialog whose confirm button passes the pasted text to read and hands
 * the result to a Draft callback. The dialog closes only if both steps succeed; otherwise it shows
 * the exception message inline. read checks the taal, its beat groups, and either a line-by-line
 * arrangement or ready-made cycles, then copies the accepted fields into a new object. prompt
 * copies a bundled prompt text asset to the clipboard for use alongside the dialog.
 */
package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CompositionImport {
    /**
     * Only checked when the input has a format key; input without one passes this check.
     */
    static final String FORMAT = "sacred-bansi-composition-v1";

    /**
     * Accepts either a wrapper holding a composition object or the composition itself at top
     * level. Each rule violation throws IllegalArgumentException with a message meant for the
     * user, and malformed JSON throws from the JSONObject constructor. A null or empty ragaId
     * becomes import-review.
     */
    static JSONObject read(String text, String ragaId) throws Exception {
        // The cap counts chars before trimming, so it is 262,144 characters.
        if (text.length() > 256 * 1024) throw new IllegalArgumentException("Use JSON under 256 KB");
        // Strips one surrounding Markdown code fence, with or without a json tag, so fenced pastes
        // parse directly.
        String json = text.trim().replaceFirst("^```(?:json)?\\s*", "").replaceFirst("\\s*```$", "");
        JSONObject input = new JSONObject(json);
        if (input.has("format") && !FORMAT.equals(input.optString("format")))
            throw new IllegalArgumentException("Use Sacred Bansi composition JSON");
        JSONObject composition = input.optJSONObject("composition");
        if (composition == null) composition = input;
        JSONObject out = new JSONObject();
        String lessonType = composition.optString("lessonType", "composition");
        if (!Arrays.asList("composition", "song", "taan", "vistar", "phrase").contains(lessonType))
            throw new IllegalArgumentException("Choose a lesson type");
        String tala = composition.optString("tala", "Teental");
        // taals and beats are parallel tables, so index i of one gives the group sizes for index i
        // of the other. For example, Rupak at index 3 maps to {3, 2, 2}, which is seven beats.
        String[] taals = {"Teental", "Ektal", "Matta Taal", "Rupak", "Jhaptal", "Dadra", "Keherwa", "Deepchandi", "Chautal", "Dhamar"};
        int[][] beats = {{4, 4, 4, 4}, {2, 2, 2, 2, 2, 2}, {2, 2, 2, 1, 2}, {3, 2, 2}, {2, 3, 2, 3}, {3, 3}, {4, 4}, {3, 4, 3, 4}, {2, 2, 2, 2, 2, 2}, {5, 2, 3, 4}};
        int known = Arrays.asList(taals).indexOf(tala);
        // Custom is the only accepted name outside the table, and it has no default groups, so it
        // must supply talaGroups.
        if (known < 0 && !tala.equals("Custom")) throw new IllegalArgumentException("Choose a supported taal");
        JSONArray groups = composition.optJSONArray("talaGroups");
        // Supplied groups take precedence over the table, so a known taal may regroup its beats as
        // long as the total still matches, which is checked below.
        if (groups == null && known >= 0) groups = new JSONArray(beats[known]); if (groups == null) throw new IllegalArgumentException("Add taal groups");
        // beatsPerCycle defaults to the sum of the groups, so {2, 3, 2, 3} gives 10.
        int groupTotal = 0; for (int i = 0; i < groups.length(); i++) groupTotal += groups.getInt(i); int beatsPerCycle = composition.optInt("beatsPerCycle", groupTotal);
        // The supplied groups and, for a known taal, its table entry must both sum to
        // beatsPerCycle. A Jhaptal with beatsPerCycle 12 is therefore rejected even if its own
        // groups add to 12.
        if (groupTotal != beatsPerCycle || (known >= 0 && Arrays.stream(beats[known]).sum() != beatsPerCycle)) throw new IllegalArgumentException("Taal beat count mismatch");
        JSONArray cycles = composition.optJSONArray("cycles"), counts = composition.optJSONArray("beatCounts"), labels = composition.optJSONArray("cycleLabels"), lyrics = composition.optJSONArray("lyrics"), phraseLyrics = composition.optJSONArray("beatLyrics"), arrangement = composition.optJSONArray("lines");
        // A lines array replaces any separately supplied cycles, beatCounts, cycleLabels, lyrics
        // and beatLyrics with arrays rebuilt from it.
        if (arrangement != null) {
            cycles = new JSONArray(); counts = new JSONArray(); labels = new JSONArray(); lyrics = new JSONArray(); phraseLyrics = new JSONArray();
            if (arrangement.length() < 1 || arrangement.length() > 16) throw new IllegalArgumentException("Use 1–16 lines");
            for (int i = 0; i < arrangement.length(); i++) {
                JSONObject line = arrangement.getJSONObject(i);
                JSONArray cells = new JSONArray(), counted = new JSONArray(), cellLyrics = new JSONArray();
                JSONArray accepted = line.getJSONArray("beats");
                // Each line must fill exactly one cycle, with one beats entry per beat.
                if (accepted.length() != beatsPerCycle) throw new IllegalArgumentException("Complete every beat in line " + (i + 1));
                for (int b = 0; b < accepted.length(); b++) {
                    JSONObject cell = accepted.getJSONObject(b); JSONArray entered = cell.getJSONArray("notes");
                    if (entered.length() < 1 || entered.length() > 4) throw new IllegalArgumentException("Use 1–4 swaras per beat");
                    List<String> p = new ArrayList<>();
                    for (int k = 0; k < entered.length(); k++) {
                        // A token is either one of the listed rest or hold marks, or matches the
                        // whole-string pattern. That pattern is an optional opening parenthesis,
                        // optional apostrophe, one allowed letter, optional caret, then optional
                        // apostrophe. So S and (R pass, but a bare parenthesis or SR does not.
                        String token = entered.getString(k); if (!Arrays.asList("~", "-", "−", ",", "rest").contains(token) && !token.matches("\\(?('?[SRGMPDNrgdn]\\^?'?)")) throw new IllegalArgumentException("Use one note token per entry, such as S or (R, never a standalone Meend mark"); p.add(token);
                    }
                    // A beat is stored as its tokens joined by spaces, and its token count goes
                    // into beatCounts alongside it. A missing beat lyric becomes an empty string.
                    cells.put(String.join(" ", p)); counted.put(entered.length()); cellLyrics.put(cell.optString("lyrics"));
                } cycles.put(cells); counts.put(counted); phraseLyrics.put(cellLyrics); labels.put(line.optString("section")); lyrics.put(line.optString("lyrics"));
            }
        }
        // Applies to both sources: lines rebuilt above and a directly supplied cycles array.
        if (cycles == null || cycles.length() < 1 || cycles.length() > 16) throw new IllegalArgumentException("Add 1–16 lines");
        // Without lines, beatLyrics is optional. When present, it needs one array per cycle and
        // one entry per beat, each at most 120 characters.
        if (phraseLyrics != null) {
            if (phraseLyrics.length() != cycles.length()) throw new IllegalArgumentException("Lyrics must match the lines");
            for (int i = 0; i < phraseLyrics.length(); i++) { JSONArray line = phraseLyrics.getJSONArray(i); if (line.length() != beatsPerCycle) throw new IllegalArgumentException("Lyrics must match every beat"); for (int b = 0; b < line.length(); b++) if (line.getString(b).length() > 120) throw new IllegalArgumentException("Keep each beat lyric within 120 characters"); }
        }
        // title and name both take title, falling back to name. taalName defaults to tala, and
        // subdivision and startBeat default to 1.
        out.put("title", composition.optString("title", composition.optString("name"))).put("name", composition.optString("title", composition.optString("name"))).put("lessonType", lessonType).put("ragaId", ragaId != null && !ragaId.isEmpty() ? ragaId : "import-review").put("tala", tala).put("taalName", composition.optString("taalName", tala)).put("beatsPerCycle", beatsPerCycle).put("talaGroups", groups).put("subdivision", composition.optInt("subdivision", 1)).put("startBeat", composition.optInt("startBeat", 1)).put("cycles", cycles).put("cycleLabels", labels).put("lyrics", lyrics);
        if (counts != null) out.put("beatCounts", counts);
        if (phraseLyrics != null) out.put("beatLyrics", phraseLyrics);
        // playbackSequence is copied unchanged, with no validation.
        if (composition.has("playbackSequence")) out.put("playbackSequence", composition.get("playbackSequence"));
        return out;
    }

    /**
     * Receives the validated composition from read; if open throws, the dialog stays open and
     * shows the message.
     */
    interface Draft { void open(JSONObject composition) throws Exception; }

    /**
     * Reads the whole asset in 4096-byte chunks, decodes it as UTF-8 and sets it as the
     * clipboard's plain text. Any exception, including a missing asset, only shows a toast.
     */
    static void prompt(Activity c) {
        try (InputStream input = c.getAssets().open("composition-prompt.txt")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int n;
            while ((n = input.read(buffer)) != -1) bytes.write(buffer, 0, n);
            ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("ChatGPT composition prompt", bytes.toString("UTF-8")));
            Toast.makeText(c, "Prompt copied. Paste it in ChatGPT with your image or PDF.", Toast.LENGTH_LONG).show();
        } catch (Exception e) { Toast.makeText(c, "Download the prompt from the web app.", Toast.LENGTH_LONG).show(); }
    }

    static void show(Activity c, Draft draft) {
        LinearLayout root = new LinearLayout(c); root.setOrientation(LinearLayout.VERTICAL); TextView help = new TextView(c);
        help.setText("Give your notation image/PDF and the copied prompt to ChatGPT, then paste its composition JSON below. Review the raga, lyrics and beats before saving. No API account is needed.");
        root.addView(help); Button copy = new Button(c); copy.setText("Copy ChatGPT prompt"); copy.setOnClickListener(view -> prompt(c)); root.addView(copy);
        EditText text = new EditText(c); text.setMinLines(6); text.setMaxLines(12); text.setHint("Paste composition JSON"); text.setContentDescription("Composition JSON"); root.addView(text);
        TextView error = new TextView(c); root.addView(error);
        ScrollView scroll = new ScrollView(c); scroll.addView(root);
        // The positive button gets a null listener here, and its real click handler is attached
        // once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(c).setTitle("Import composition from ChatGPT").setView(scroll).setNegativeButton("Cancel", null).setPositiveButton("Review draft", null).create();
        // Replacing the button's click listener after showing means a failed import leaves the
        // dialog open with the error visible.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The empty ragaId makes read mark the draft import-review. dismiss runs only after
            // read and draft.open both return normally.
            try { JSONObject imported = read(text.getText().toString(), ""); draft.open(imported); dialog.dismiss(); }
            catch (Exception e) { error.setText(e.getMessage()); }
        })); dialog.show();
    }
}
