/*
 * Checks the first screen, how the library merges shared entries and reloads large files, and two
 * pure helpers: the rhythm frame and step maths and the one-shot redirect store. Every test starts
 * the real activity through TestApp and reads state from its fields or its files.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.razorpay.AppRedirectBridge;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void startsOnTheLibraryWithTheBanner() {
        MainActivity activity = TestApp.start();
        String screen = TestApp.screen(activity);
        assertTrue(screen, screen.contains("Alankar 10 · Pyramid") && screen.contains("Meend, hold and rest"));
        assertTrue(activity.hero.isShown());
        assertEquals("2:00", MainActivity.format(activity.allowance.remaining(activity.identity())));
    }

    @Test public void mergeSharedKeepsLocalEditsAndSharedOrder() throws Exception {
        MainActivity activity = TestApp.start();
        NativeLibrary library = activity.library;
        NativeLibrary.Exercise mine = NativeLibrary.fromText("shared-b", "My edit", "S R", "R S");
        library.save(mine);
        library.save(NativeLibrary.fromText("own-c", "Mine", "S P", "P S"));
        JSONArray shared = new JSONArray()
            .put(NativeLibrary.encode(NativeLibrary.fromText("shared-a", "A", "S G", "G S")).put("source", "Teacher"))
            .put(NativeLibrary.encode(NativeLibrary.fromText("shared-b", "B", "S M", "M S")).put("source", "Teacher"));
        // The result follows the shared order, keeps the local edit of shared-b in its slot, then
        // adds the remaining local entry.
        library.mergeShared(shared);
        // Shared order first, the local edit in its slot, then the other local entry; library entries not shared are gone.
        assertEquals(java.util.List.of("A", "My edit", "Mine"), titles(library));
        shared.put(new org.json.JSONObject().put("id", "broken").put("title", "Bad").put("aroha", "X").put("avaroha", "S"));
        // The unreadable aroha makes the whole merge throw.
        assertThrows(IllegalArgumentException.class, () -> library.mergeShared(shared));
        // A NativeLibrary built from disk still lists the earlier three titles, so the failed
        // merge left the stored library unchanged.
        assertEquals(java.util.List.of("A", "My edit", "Mine"), titles(new NativeLibrary(activity)));
    }

    @Test public void aLibraryPastOneMegabyteStillLoads() throws Exception {
        MainActivity activity = TestApp.start();
        String aroha = "S R G M P D N S' ".repeat(250);
        for (int i = 0; i < 12; i++) activity.library.save(NativeLibrary.fromText("long-" + i, "Long " + i, aroha, "S"));
        // The saved file is checked to exceed one million bytes, and a new app start must still
        // list the last entry.
        assertTrue(new java.io.File(activity.getFilesDir(), "library.json").length() > 1_000_000);
        assertTrue(TestApp.screen(TestApp.start()).contains("Long 11"));
    }

    static java.util.List<String> titles(NativeLibrary library) {
        java.util.List<String> out = new java.util.ArrayList<>(); for (NativeLibrary.Exercise item : library.exercises) out.add(item.title); return out;
    }

    @Test public void rhythmFrameAndStepAgree() {
        for (long pulse = 0; pulse < 50; pulse++) {
            // frame and step must be inverses: a pulse's frame maps back to that pulse, and the
            // frame before it belongs to the previous pulse, so frame returns the first frame of
            // each pulse.
            long frame = RhythmTiming.frame(pulse, 137, 3);
            assertEquals(pulse, RhythmTiming.step(frame, 137, 3));
            if (frame > 0) assertEquals(pulse - 1, RhythmTiming.step(frame - 1, 137, 3));
        }
        // Pins one exact value of frame for pulse 1 at 120 and 2.
        assertEquals(5513, RhythmTiming.frame(1, 120, 2));
    }

    @Test public void appRedirectReturnsASavedUriOnce() {
        AppRedirectBridge.saveCallback("riyaz://paid");
        // consumeCallback hands the saved URI out once and then returns null; clear drops a URI
        // that was never consumed.
        assertEquals("riyaz://paid", AppRedirectBridge.consumeCallback());
        assertNull(AppRedirectBridge.consumeCallback());
        AppRedirectBridge.saveCallback("riyaz://other");
        AppRedirectBridge.clear();
        assertNull(AppRedirectBridge.consumeCallback());
    }
}
