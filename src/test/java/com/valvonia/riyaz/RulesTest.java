/*
 * Unit checks, with no screens, on the rules the app depends on: swara parsing and labels, the
 * PlaybackPlan cursor's count events and frame timing, the daily allowance under injected clocks,
 * and membership expiry against the server clock. They also cover renewal notices and the
 * validation of lesson sequences, notation text and teaching lessons. Each test builds its objects
 * directly from fixed numbers, so every expected value can be traced by hand.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: notation, timing, the allowance, membership and lesson checks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void swaraNotationRules() {
        assertEquals(-1, Swara.parse("'S").octave);
        // A trailing comma also lowers the octave, and encode writes the result back in the
        // leading-apostrophe form.
        assertEquals("'S", Swara.parse("S,").encode());
        // The typographic right quote counts as an upper-octave mark, just as an apostrophe does.
        assertEquals(1, Swara.parse("S\u2019").octave);
        // Marks on both sides of a swara are rejected, and so is an unknown suffix.
        assertThrows(IllegalArgumentException.class, () -> Swara.parse("'S'"));
        assertThrows(IllegalArgumentException.class, () -> Swara.parse("R^"));
        // 392 Hz is seven semitones above MIDI note 60 in equal temperament, the place of P over
        // that tonic.
        assertEquals(392.0, Swara.parse("P").frequency(60, 0), 0.1);
        // Bhairav lowers Re; Carnatic numbers are kept whatever the thaat.
        assertEquals(-1, Swara.parse("R").variant(4));
        // G2 sits three semitones above S.
        assertEquals(3, Swara.parse("G2").chromatic);
        assertEquals("R", Swara.label(1, 0, true));
        assertEquals("ரி", Swara.label(1, 5, true));
        // The flag chooses the short letter (true) or the full name (false), and index 99 still
        // returns Sa.
        assertEquals("Sa", Swara.label(0, 99, false));
    }

    @Test public void cursorCountsInLoopsAndEnds() {
        List<Swara> notes = List.of(Swara.parse("S"), Swara.parse("R"));
        PlaybackPlan plan = new PlaybackPlan(notes, 120, 4, 60, 0, "tone", true, true, false, Tala.ALL[0]);
        PlaybackPlan.Cursor cursor = new PlaybackPlan.Cursor(0, true);
        // The first eight advances are count events numbered 8 down to 1; note events follow only
        // after them.
        for (int beat = 8; beat >= 1; beat--) assertEquals(beat, cursor.advance(plan).count);
        PlaybackPlan.Event first = cursor.advance(plan), second = cursor.advance(plan);
        assertEquals(0, first.index); assertEquals(1, second.index);
        // The two lengths differ by one frame, which pins the rounding the cursor applies between
        // consecutive notes.
        assertEquals(2756, first.frames); assertEquals(2757, second.frames);
        // Without looping, the cursor returns null after the last note.
        assertNull(cursor.advance(plan));
        PlaybackPlan looping = new PlaybackPlan(notes, 120, 1, 60, 0, "tone", true, false, true);
        PlaybackPlan.Cursor again = new PlaybackPlan.Cursor(1, false);
        again.advance(looping);
        // Starting from index 1, the second advance wraps to index 0 and counts one completed
        // round.
        PlaybackPlan.Event wrapped = again.advance(looping);
        assertEquals(0, wrapped.index); assertEquals(1, wrapped.rounds);
        // An empty note list is rejected.
        assertThrows(IllegalArgumentException.class, () -> new PlaybackPlan(List.of(), 60, 1, 60, 0, "tone", true, false, false));
    }

    @Test public void allowanceIsCappedPerDayAndResetsOnANewDay() {
        // The wall clock starts one hour past the day boundary formed from DAY and IST. Both
        // clocks are arrays, so the test can move them after the allowance holds the suppliers.
        long[] wall = {DailyAllowance.DAY * 100 - DailyAllowance.IST + 3_600_000}, elapsed = {0};
        DailyAllowance allowance = new DailyAllowance(RuntimeEnvironment.getApplication(), new SessionMembership(), () -> wall[0], () -> elapsed[0]);
        allowance.consume("", 90_000);
        // Using 90,000 ms leaves 30,000, so the limit is 120,000 ms.
        assertEquals(30_000, allowance.remaining(""));
        allowance.consume("", 90_000);
        // A second 90,000 ms overshoots the limit, and allowed then turns false.
        assertFalse(allowance.allowed(""));
        // Both clocks move forward a full day together, and the whole limit is available again.
        wall[0] += DailyAllowance.DAY; elapsed[0] += DailyAllowance.DAY;
        assertEquals(DailyAllowance.LIMIT, allowance.remaining(""));
    }

    @Test public void membershipAccessAndRenewalNotice() throws Exception {
        MembershipAccess access = new MembershipAccess();
        JSONObject paid = new JSONObject().put("enabled", true).put("ready", true).put("signedIn", true).put("access", true)
            .put("serverNow", 1_000).put("expiresAt", 61_000).put("state", "subscribed");
        // The server reports 61,000 − 1,000 = 60,000 ms left, and this span is laid over the local
        // time 5 passed to accept.
        assertTrue(access.accept(paid, "uid", 5));
        // Access holds at 60,004 and ends at 5 + 60,000 = 60,005; an empty uid is refused.
        assertTrue(access.valid("uid", 60_004)); assertFalse(access.valid("uid", 60_005)); assertFalse(access.valid("", 10));
        JSONObject noClock = new JSONObject(paid.toString());
        noClock.remove("serverNow");
        // A response without serverNow is refused, and the earlier grant goes with it, since valid
        // then fails at 10.
        assertFalse(access.accept(noClock, "uid", 5));
        assertFalse(access.valid("uid", 10));
        JSONObject due = new JSONObject().put("renewalDueAt", 1_000).put("graceUntil", 9_000).put("serverNow", 2_000).put("expiresAt", 2_000);
        assertTrue(RenewalNotice.text(due, 0).startsWith("Renewal payment due"));
        // With serverNow equal to graceUntil (9,000), the notice switches from payment due to
        // suspension.
        assertTrue(RenewalNotice.text(due.put("serverNow", 9_000), 0).startsWith("Premium access is suspended"));
        // A complimentary flag yields no notice text.
        assertEquals("", RenewalNotice.text(due.put("complimentary", true), 0));
    }

    @Test public void lessonChecks() throws Exception {
        // Positions are one-based in the text and zero-based in the result. Commas and spaces both
        // separate, and a repeat is kept, so "1, 3 3" gives [0, 2, 2].
        assertEquals(new JSONArray().put(0).put(2).put(2).toString(), LessonSequence.clean("1, 3 3", 3).toString());
        // With 3 items, 4 is out of range and throws.
        assertThrows(IllegalArgumentException.class, () -> LessonSequence.clean("4", 3));
        // A meend opened with "(" but never closed is rejected, and so is a hold "," with no note
        // before it.
        assertThrows(IllegalArgumentException.class, () -> NativeLibrary.fromText("x", "Meend", "(S R", "R S"));
        assertThrows(IllegalArgumentException.class, () -> NativeLibrary.fromText("x", "Hold", ", S", "R S"));
        JSONObject lesson = new JSONObject().put("lessonType", "composition").put("name", "Beats").put("ragaId", "bhupali")
            .put("beatsPerCycle", 2).put("subdivision", 1).put("talaGroups", new JSONArray().put(2))
            .put("cycles", new JSONArray().put(new JSONArray().put("S R").put("G")))
            .put("beatCounts", new JSONArray().put(new JSONArray().put(2).put(1)));
        NativeLibrary.Exercise clean = PersonalTeachingLesson.clean(lesson);
        // With two beats per cycle, "S R" fills beat 0 in two parts and "G" fills beat 1 alone, so
        // the third note has beatIndex 1.
        assertEquals(2, clean.notes.get(0).beatParts); assertEquals(1, clean.notes.get(2).beatIndex);
        // Counts of 1 and 1 no longer match the two notes in "S R", so cleaning fails.
        lesson.put("beatCounts", new JSONArray().put(new JSONArray().put(1).put(1)));
        assertThrows(IllegalArgumentException.class, () -> PersonalTeachingLesson.clean(lesson));
    }
}
