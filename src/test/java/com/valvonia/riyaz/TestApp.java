/*
 * Helpers that let tests act through the UI under Robolectric: they start the activity, find views
 * by visible text, tap buttons, read the screen text, advance the main looper and run the
 * PlaybackService the app asked for. Every tap ends by idling the main looper, so the next lookup
 * sees the updated screen. Work on background threads is waited for through until.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person would: the start, taps on what the screen shows, and the device's part. */
final class TestApp {
    private TestApp() {}

    /**
     * setup takes the activity through create, start and resume, so its views exist before the
     * first lookup.
     */
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Runs the tasks queued on the main looper that are due now.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the main looper's clock run until done holds, while background threads work. */
    static void until(BooleanSupplier done) {
        // Gives up after at most 4,000 rounds of 16 ms looper time plus 3 ms real sleep, which is
        // about 64 s of looper time.
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try { Thread.sleep(3); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
        // If the condition never held, the test fails here with a fixed message.
        assertTrue("condition not reached", done.getAsBoolean());
    }

    static List<View> views(View root) {
        List<View> out = new ArrayList<>(); out.add(root);
        // The walk is depth-first, with parents before their children and children in index order.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An open dialog takes precedence over the activity, so lookups and screen text follow
        // whatever is in front.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The view of the type whose text or description is the given words, else the first that starts with them. */
    static <T extends View> T find(Activity activity, String words, Class<T> type) {
        // Every view is tried for an exact match before any prefix match, so "Play" finds a button
        // labelled Play even when "Play S" comes first.
        for (boolean exact : new boolean[]{true, false})
            for (View view : views(root(activity))) {
                if (!type.isInstance(view)) continue;
                // Only TextViews have text, but every view can still match on its content
                // description.
                CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null, description = view.getContentDescription();
                for (CharSequence shown : new CharSequence[]{text, description})
                    if (shown != null && (exact ? shown.toString().equals(words) : shown.toString().startsWith(words))) return type.cast(view);
            }
        throw new AssertionError("Nothing shows " + words);
    }

    /**
     * Only Buttons are tapped, and a disabled one fails the test instead of being clicked.
     */
    static void tap(Activity activity, String words) { View view = find(activity, words, android.widget.Button.class); assertTrue(view.isEnabled()); view.performClick(); idle(); }

    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        // Only each view's own visibility is checked. Each text ends with a newline, so a test can
        // search for a multi-line block as one string.
        for (View view : views(root(activity))) if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    /** Runs PlaybackService from the intent the app started it with, as the device would. */
    static PlaybackService runService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("PlaybackService was not started", intent != null);
        // The service is built from the same intent and started with flags 0 and start id 1. The
        // instance is returned so a test can send it further commands.
        return Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1).get();
    }
}
