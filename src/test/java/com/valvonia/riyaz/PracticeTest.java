/*
 * Drives whole practice sessions through the activity and PlaybackService: the layout of a pyramid
 * exercise, a full play whose audio is checked note by note, a tempo change while looping, and the
 * daily allowance running out mid-play. FrameShadow is reset and the tempo is fixed at 300 bpm
 * before each test, so sample positions follow from note indexes. TestApp.runService is called
 * after each Play, because the tap only queues the service start that runService picks up.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameShadow.class)
public class PracticeTest {
    MainActivity activity;

    @Before public void start() {
        FrameShadow.reset();
        activity = TestApp.start();
        activity.prefs.edit().putInt("bpm", 300).putBoolean("click", false).commit();
    }

    @Test public void pyramidShowsTriangleRowsAndKomalMarks() {
        TestApp.tap(activity, "Alankar 10 · Pyramid");
        // Only the first TriangleLayout and the first NotationView marked komal-underline are
        // kept; later matches are ignored.
        TriangleLayout triangle = null; NotationView komal = null;
        for (View view : TestApp.views(TestApp.root(activity))) {
            if (view instanceof TriangleLayout && triangle == null) triangle = (TriangleLayout) view;
            if (view instanceof NotationView && komal == null && ((NotationView) view).markKind().equals("komal-underline")) komal = (NotationView) view;
        }
        assertEquals(4, triangle.getChildCount());
        assertEquals("Re", komal.getText().toString());
        assertTrue(TestApp.screen(activity).contains("Avaroha"));
    }

    /** Plays through PlaybackService and AudioEngine; each note's pitch is read back from the written audio; a later save is confirmed. */
    @Test public void playsTheNotesInOrderAndSavesTheTime() {
        TestApp.tap(activity, "Alankar 1 · Sargam");
        TestApp.tap(activity, "Play");
        TestApp.runService();
        TestApp.until(() -> activity.playback.message.equals("Practice complete. Time saved."));
        assertTrue(TestApp.screen(activity).contains("Practice complete. Time saved."));
        PlaybackPlan plan = activity.playback.plan;
        // At 300 bpm each note is taken as 1,323,000 / 300 = 4,410 frames, so note i starts at
        // frame i × 4,410 in the captured samples.
        int frames = 1_323_000 / 300;
        for (int i = 0; i < plan.notes.size(); i++) {
            float[] part = new float[2048];
            // The window starts 600 frames into each note and spans 2,048 frames; for note 2 it
            // covers frames 9,420 to 11,467. Dividing by 32,768 scales the 16-bit samples into
            // floats between −1 and 1.
            for (int j = 0; j < part.length; j++) part[j] = FrameShadow.samples[i * frames + 600 + j] / 32768f;
            double heard = NativePitch.detect(part, AudioEngine.SR), expected = plan.frequency(plan.notes.get(i));
            // Each detected pitch must lie within 25 cents of the frequency the plan gives that
            // note.
            assertEquals("note " + i, 0, NativePitch.cents(heard, expected, 0), 25);
        }
        // Finishing the session stores a positive total under this key, and the practised time is
        // no longer shown as zero.
        assertTrue(activity.prefs.getLong("total-sangrah-1", 0) > 0);
        assertFalse(TestApp.screen(activity).contains("Practised 0:00"));
        TestApp.tap(activity, "Library");
        TestApp.tap(activity, "New alankar");
        TestApp.find(activity, "Title", EditText.class).setText("Evening");
        TestApp.find(activity, "Aroha", EditText.class).setText("S R G");
        TestApp.find(activity, "Avaroha", EditText.class).setText("G R S");
        TestApp.tap(activity, "Save");
        // After playback, saving a new alankar still works, and the notice reports storage on the
        // device.
        assertEquals("Saved on this device.", activity.notice.getText().toString());
    }

    /** Looping, the beat shows; a tempo change reaches the running plan; the notification's Pause stops it. */
    @Test public void aSettingChangedWhilePlayingReachesTheRunningPlan() {
        // With looping on, the plan keeps repeating until it is paused, so a setting can be
        // changed while it runs.
        activity.prefs.edit().putBoolean("loop", true).commit();
        TestApp.tap(activity, "Alankar 2 · Pairs");
        TestApp.tap(activity, "Play");
        PlaybackService service = TestApp.runService();
        // The round 2 text shows that the plan has wrapped at least once before the tempo is
        // touched.
        TestApp.until(() -> TestApp.screen(activity).contains("Beat 1/4 · Metronome · round 2"));
        TestApp.tap(activity, "Settings");
        SeekBar tempo = TestApp.find(activity, "Tempo (bpm)", SeekBar.class);
        // Progress 90 gives 120 bpm, so the seek bar's zero stands for 30 bpm.
        tempo.setProgress(120 - 30);
        // The new tempo shows in the running plan while playing stays true, so no restart was
        // needed.
        assertEquals(120, activity.playback.plan.bpm);
        assertTrue(activity.playback.playing);
        // The PAUSE action is sent as the notification would send it, with start id 2 following
        // the first start's id of 1.
        service.onStartCommand(new android.content.Intent(activity, PlaybackService.class).setAction(PlaybackService.PAUSE), 0, 2);
        assertFalse(activity.playback.active());
    }

    @Test public void theAllowanceUsedUpStopsPlaybackAndRefusesMore() {
        // Consuming 119,000 ms leaves one second of the 120,000 ms limit. Looping keeps play
        // going, so the allowance, not the end of the exercise, is what stops it.
        activity.allowance.consume(activity.identity(), 119_000);
        activity.prefs.edit().putBoolean("loop", true).commit();
        TestApp.tap(activity, "Alankar 1 · Sargam");
        TestApp.tap(activity, "Play");
        TestApp.runService();
        TestApp.until(() -> !activity.playback.active() && !activity.playback.message.isEmpty());
        assertEquals("Your two free minutes are complete. Subscribe for unlimited practice, or return tomorrow.", activity.notice.getText().toString());
        // The empty identity reads the same spent budget that the activity's identity was charged.
        assertEquals(0, activity.allowance.remaining(""));
        TestApp.tap(activity, "Play");
        // A second Play is refused before any service intent is sent, and the notice now offers
        // sign-in.
        assertFalse(activity.playback.active());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(activity.notice.getText().toString().startsWith("Your two free minutes are complete. Sign in"));
    }
}
