/*
 * Writes, saves, imports and plays lessons through the editor screens, with FrameShadow so that
 * audio writes complete. Setup fixes tempo, click and raga in the preferences before opening the
 * Library. The helpers type tokens as button taps and build the expected play order or an import
 * document for each test.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameShadow.class)
public class LessonTest {
    MainActivity activity;

    @Before public void start() {
        activity = TestApp.start();
        // commit writes the preferences synchronously, so they are in place before the Library
        // screen reads them.
        activity.prefs.edit().putInt("bpm", 300).putBoolean("click", false).putString("raga", "bhupali").commit();
        TestApp.tap(activity, "Library");
    }

    /**
     * Each token is the label of an editor key, tapped in order.
     */
    void keys(String... tokens) { for (String token : tokens) TestApp.tap(activity, token); }
    EditText field(String words) { return TestApp.find(activity, words, EditText.class); }

    /** Two lines, Sthayi then Antara, tapped into their beats with a meend and a hold. */
    void writeLesson() {
        TestApp.tap(activity, "New lesson");
        field("Name").setText("Sthayi and Antara");
        keys("S", "R", "⌒ Meend · slide to next swara", "G", "− Hold previous swara", "P");
        TestApp.tap(activity, "＋ Add cycle");
        keys("P", "D", "S'", "− Hold previous swara");
        field("Section 1").setText("Sthayi");
        field("Section 2").setText("Antara");
    }

    /**
     * Expands each line index into its 16 consecutive positions: lines(0, 1) gives 0 to 15, then
     * 16 to 31.
     */
    static int[] lines(int... visits) {
        List<Integer> out = new ArrayList<>();
        for (int line : visits) for (int i = 0; i < 16; i++) out.add(line * 16 + i);
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    @Test public void aWrittenLessonIsSavedListedAndPlayedInCompositionOrder() {
        writeLesson();
        // The meend typed after R shows as "(" on the next swara, G.
        assertEquals("( G", field("Cycle 1 beat 3").getText().toString());
        TestApp.tap(activity, "Save only for");
        assertEquals("Lesson saved.", activity.notice.getText().toString());
        NativeLibrary.Exercise lesson = activity.open;
        // Index 2 is G, which carries the meend; index 3 is the hold typed after it.
        assertTrue(lesson.notes.get(2).meend);
        assertTrue(lesson.notes.get(3).hold);
        TestApp.tap(activity, "Library");
        TestApp.tap(activity, "Sthayi and Antara");
        TestApp.tap(activity, "Play");
        // The first line plays four times and the second twice.
        assertArrayEquals(lines(0, 0, 0, 0, 1, 1), activity.playback.plan.order);
        TestApp.runService();
        TestApp.until(() -> activity.playback.message.equals("Practice complete. Time saved."));
    }

    @Test public void aCustomLineOrderPlaysAsTyped() {
        writeLesson();
        TestApp.tap(activity, "Custom whole-piece playback order");
        // Typed line numbers count from 1, so "2, 1, 2" becomes line indexes 1, 0, 1.
        field("Line order").setText("2, 1, 2");
        TestApp.tap(activity, "Save only for");
        TestApp.tap(activity, "Play");
        assertArrayEquals(lines(1, 0, 1), activity.playback.plan.order);
        activity.playback.stop();
    }

    @Test public void aLateStartBeatMovesIntoAShorterTaal() {
        TestApp.tap(activity, "New lesson");
        field("Name").setText("Rupak piece");
        TestApp.find(activity, "Line starts on beat", Spinner.class).setSelection(13);
        TestApp.find(activity, "Taal", Spinner.class).setSelection(3);
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        keys("S");
        TestApp.tap(activity, "Save only for");
        assertEquals("Lesson saved.", activity.notice.getText().toString());
        assertEquals(7, activity.open.teachingData.optInt("startBeat"));
    }

    @Test public void anEmptyLessonShowsWhyAndStaysInTheEditor() {
        TestApp.tap(activity, "New lesson");
        field("Name").setText("Nothing yet");
        TestApp.tap(activity, "Save only for");
        assertEquals("Add at least one swara", activity.notice.getText().toString());
        // Saving fails with the notice and the editor stays on its first beat.
        assertTrue(TestApp.screen(activity).contains("Writing cycle 1, beat 1"));
    }

    JSONObject imported(int beats) throws Exception {
        JSONArray cells = new JSONArray();
        // Cell 0 holds S and the others hold "~". Cell 1 is then replaced with R and "(G", which
        // the editor must show as "R (G".
        for (int i = 0; i < beats; i++) cells.put(new JSONObject().put("notes", new JSONArray().put(i == 0 ? "S" : "~")));
        cells.getJSONObject(1).put("notes", new JSONArray().put("R").put("(G"));
        return new JSONObject().put("format", CompositionImport.FORMAT).put("composition", new JSONObject().put("title", "Imported bandish")
            .put("tala", "Dadra").put("lines", new JSONArray().put(new JSONObject().put("section", "Sthayi").put("beats", cells))));
    }

    void paste(JSONObject json) {
        TestApp.tap(activity, "Import composition");
        field("Composition JSON").setText(json.toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    @Test public void pastedJsonOpensTheEditorOnItsBeats() throws Exception {
        paste(imported(6));
        assertEquals("R (G", field("Cycle 1 beat 2").getText().toString());
        assertEquals("Imported bandish", field("Name").getText().toString());
        TestApp.tap(activity, "Save only for");
        assertEquals("Imported bandish", activity.open.title);
    }

    @Test public void aWrongTaalBeatCountIsRefusedAndThePromptCopies() throws Exception {
        // Declares 7 beats per cycle for the 6 cells of the Dadra line, which the import refuses
        // as a mismatch.
        paste(imported(6).put("composition", imported(6).getJSONObject("composition").put("beatsPerCycle", 7)));
        assertTrue(TestApp.screen(activity).contains("Taal beat count mismatch"));
        TestApp.tap(activity, "Copy ChatGPT prompt");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied prompt includes the import format string, so the pasted answer can match what
        // the import accepts.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(CompositionImport.FORMAT));
    }
}
