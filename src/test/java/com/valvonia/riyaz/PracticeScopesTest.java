/*
 * Checks, through taps on the running activity, how practice changes with scope: the Carnatic
 * tradition with a chosen melakarta, a varisai the user writes, ragas created in the app,
 * user-made alankars and a signed-in private correction, plus the RagaPractice adapters called
 * directly. Each test starts a fresh MainActivity and fixes tempo and click before any tap.
 * Results are read from activity fields such as shown, open, notice and playback.plan. The taps
 * must follow the on-screen order, because each one acts on whatever screen the previous tap
 * opened.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Carnatic mode, raga practice, own alankars and private corrections. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameShadow.class)
public class PracticeScopesTest {
    MainActivity activity;

    @Before public void start() {
        activity = TestApp.start();
        // commit() writes synchronously, so the tempo of 300 bpm and the silenced click are in
        // place before the first tap reads them.
        activity.prefs.edit().putInt("bpm", 300).putBoolean("click", false).commit();
    }

    EditText field(String words) { return TestApp.find(activity, words, EditText.class); }
    void choose(String spinner, int index) { TestApp.find(activity, spinner, Spinner.class).setSelection(index); TestApp.idle(); }
    /**
     * Joins each note's encoded form with single spaces, so a whole list compares against one
     * string such as "S R G".
     */
    static String text(List<Swara> notes) { List<String> out = new ArrayList<>(); for (Swara note : notes) out.add(note.encode()); return String.join(" ", out); }

    @Test public void carnaticModePlaysAVarisaiInTheChosenMelakarta() {
        TestApp.tap(activity, "Settings");
        // Spinner positions are zero-based, so index 1 picks the second tradition entry, which the
        // later assertions show to be Carnatic.
        choose("Tradition", 1);
        TestApp.tap(activity, "Library");
        // Index 14 is the fifteenth entry, which matches the "15." numbering the screen shows.
        choose("Melakarta", 14);
        assertTrue(TestApp.screen(activity).contains("15. Mayamalavagowla\nArohanam: S R1 G3 M1 P D1 N3"));
        TestApp.tap(activity, "Sarali Varisai 1");
        TestApp.tap(activity, "Play");
        // The varisai rises through the seven swaras of the chosen melakarta to S' and falls back,
        // sixteen notes in all.
        assertEquals("S R1 G3 M1 P D1 N3 S' S' N3 D1 P M1 G3 R1 S", text(activity.playback.plan.notes));
        assertEquals("Adi", activity.playback.plan.tala.name);
        TestApp.runService();
        // Running the service drives the plan to its end, and the final message confirms that the
        // session time was recorded.
        TestApp.until(() -> activity.playback.message.equals("Practice complete. Time saved."));
    }

    @Test public void myVarisaiRefusesAnIncompleteRowAndSavesAGoodOne() {
        activity.prefs.edit().putString("tradition", "carnatic").commit();
        TestApp.tap(activity, "Library");
        TestApp.tap(activity, "My Varisai · write your own");
        field("Title").setText("My first varisai");
        // Seven swaras with no bar marks fall short of the eight units an Adi row needs, so the
        // save is refused with the notice below.
        field("Swaras, one tala row a line").setText("S R G M P D N");
        TestApp.tap(activity, "Save");
        assertEquals("Each Adi row needs 8 units per cycle, including holds and rests; use complete cycles", activity.notice.getText().toString());
        // The same swaras plus a closing S' come to eight units across the bars, and the save
        // opens the item under My Varisai.
        field("Swaras, one tala row a line").setText("S R G M | P D | N S'");
        TestApp.tap(activity, "Save");
        assertEquals("My Varisai", activity.open.category);
        TestApp.tap(activity, "Library");
        TestApp.tap(activity, "My first varisai");
        TestApp.tap(activity, "Play");
        // The bare letters come back as numbered variants when played: R2, G3, M1, D2 and N3.
        assertEquals("S R2 G3 M1 P D2 N3 S'", text(activity.playback.plan.notes));
        activity.playback.stop();
    }

    /**
     * Opens the raga form, fills its three fields and saves, so the caller must be on a screen
     * that shows New raga.
     */
    void newRaga(String name, String aroha, String avaroha) {
        TestApp.tap(activity, "New raga");
        field("Raga name").setText(name); field("Aroha").setText(aroha); field("Avaroha").setText(avaroha);
        TestApp.tap(activity, "Save raga");
    }

    @Test public void aCreatedRagaAdaptsTheExercises() {
        newRaga("Five notes", "S R G P D S'", "S' D P G R S");
        TestApp.tap(activity, "Alankar 1 · Sargam");
        // Alankar 1 keeps its sixteen notes but walks the new five-note scale, climbing past S'
        // into R' and G', where the original stops at S'.
        assertEquals("S R G P D S' R' G' G' R' S' D P G R S", text(activity.shown.notes));
        TestApp.tap(activity, "Library");
        newRaga("Winding", "S R G M P D P S'", "S' N D P M R S");
        TestApp.tap(activity, "Alankar 1 · Sargam");
        // The back step D P in Winding's aroha does not appear: the ascent runs S R G M P D S' R',
        // and the descent follows the avaroha through N.
        assertEquals("S R G M P D S' R' R' S' N D P M R S", text(activity.shown.notes));
    }

    @Test public void anOwnAlankarIsSavedReloadedAndRemoved() throws Exception {
        TestApp.tap(activity, "New alankar");
        field("Title").setText("Evening");
        // An unknown letter makes the save fail, and the notice names the offending token.
        field("Aroha").setText("S X");
        field("Avaroha").setText("G R S");
        TestApp.tap(activity, "Save");
        assertEquals("Invalid swara: X", activity.notice.getText().toString());
        field("Aroha").setText("S R G");
        TestApp.tap(activity, "Save");
        // The id is read from the item the save opened, so the checks below can look up that same
        // entry.
        String id = activity.open.id;
        // A freshly built NativeLibrary is asked, so the entry must be visible to a new instance
        // and not only to the activity's.
        assertTrue(new NativeLibrary(activity).exercises.stream().anyMatch(item -> item.id.equals(id) && item.title.equals("Evening")));
        TestApp.tap(activity, "Delete");
        // After Delete, a fresh instance no longer lists the id, and the title is gone from the
        // screen.
        assertFalse(new NativeLibrary(activity).exercises.stream().anyMatch(item -> item.id.equals(id)));
        assertFalse(TestApp.screen(activity).contains("Evening"));
    }

    @Test public void aCorrectionReplacesTheNotesAndRestoreBringsThemBack() throws Exception {
        TestApp.tap(activity, "Alankar 1 · Sargam");
        TestApp.tap(activity, "Correct privately");
        field("Aroha").setText("S G P S'");
        TestApp.tap(activity, "Save correction");
        // Without an account the correction is refused, and the aroha typed above stays in its
        // field for the second try.
        assertEquals("Sign in to save a private correction.", activity.notice.getText().toString());
        // acceptBrowser receives the JSON a sign-in would return, which gives the account an
        // email, a binding and a token without a browser.
        activity.account.acceptBrowser(new JSONObject().put("email", "s@example.com").put("binding", "uid-1").put("token", "t"));
        TestApp.tap(activity, "Save correction");
        assertEquals("Personal correction", activity.shown.source);
        // Only the aroha is replaced by the four typed swaras; the descent S' N D P M G R S is
        // kept from the original.
        assertEquals("S G P S' S' N D P M G R S", text(activity.shown.notes));
        TestApp.tap(activity, "Play");
        // assertSame shows that the playback plan holds the very Swara objects of the shown
        // correction, not copies of them.
        assertSame(activity.shown.notes.get(1), activity.playback.plan.notes.get(1));
        activity.playback.stop();
        TestApp.tap(activity, "Restore original");
        assertEquals("S R G M P D N S' S' N D P M G R S", text(activity.shown.notes));
    }

    /**
     * Splits on single spaces and parses each token, which gives the adapters a bare scale.
     */
    static List<Swara> notes(String text) { List<Swara> out = new ArrayList<>(); for (String token : text.split(" ")) out.add(Swara.parse(token)); return out; }

    @Test public void ragaPracticeKeepsShapeHoldsRestsAndMeend() throws Exception {
        // Besides swaras, the aroha carries the marks ",", "(", "-" and "|", and N two octaves up;
        // "P 'S" is the avaroha.
        NativeLibrary.Exercise base = NativeLibrary.fromText("x", "Shape", "S , (R - | G N''", "P 'S");
        NativeLibrary.Exercise adapted = RagaPractice.adaptScale(base, notes("S r G P d"));
        // S and G lie in the scale and stay. R becomes r and N'' becomes S''. In the avaroha, P
        // becomes d and 'S becomes ''P. The marks ",", "(" and "-" keep their places.
        assertEquals("S , (r - G S'' d ''P", text(adapted.notes));
        // The hold at position 1 is the same object in both exercises, so marks are carried over
        // rather than rebuilt.
        assertSame(base.notes.get(1), adapted.notes.get(1));
        assertEquals(2, adapted.sections.get(0).phrases.size());
        // The bar splits the first section into two phrases, and the second phrase holds G and
        // S''.
        assertEquals(2, adapted.sections.get(0).phrases.get(1).size());
        // Descending sections take the descending path; a repeated step keeps the direction.
        NativeLibrary.Exercise paths = RagaPractice.adaptPaths(NativeLibrary.fromText("y", "Paths", "S G G", "G R G S"),
            notes("S R G M P"), notes("S r g M P"));
        // In the second section, G R G S becomes g r G S: the falling steps take g and r from the
        // descending path, and the rise back to G uses the ascending path's G.
        assertEquals("S G G g r G S", text(paths.notes));
    }
}
