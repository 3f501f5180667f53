/*
 * Builds a practice dialog whose scrolling panel shows either a grid of playable swara pads or an
 * embedded swar tuner; the two menu buttons swap the panel's contents. A pad press goes through
 * beginPad, which checks the host's allowance and playback state, starts the note with host.hold,
 * and then bills the host every 100 ms through billPad until endPad charges the remainder and
 * releases the sound. Touch events drive press, slide and release, while a click that does not
 * come from touch plays a short 300 ms tap. stop, which dismissing the dialog also runs, ends any
 * held pad and closes the tuner.
 */
package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog offering playable swara blocks and the embedded swar tuner.
 */
public final class NativePracticeTools {
    /**
     * Callbacks the tools use for swara forms and labels, sound, allowance checks and time
     * billing; the default methods let a host leave out sustained notes, gliding, releasing and
     * the tuner controls.
     */
    public interface Host {
        List<Swara> forms();
        String label(Swara note);
        boolean allowed();
        boolean playing();
        double sa();
        default int notation() { return 0; }
        void hear(Swara note);
        /**
         * Without an override, a hold just hears the note and reports success, so beginPad still
         * starts billing for it.
         */
        default boolean hold(Swara note) { hear(note); return true; }
        default void glide(Swara note) { }
        default void release() { }
        void charge(long ms);
        void expired();
        default boolean available() { return false; }
        default int pitch() { return 48; }
        default void setPitch(int pitch) { }
        default int cents() { return 0; }
        default void togglePlayback() { }
        default boolean sustaining() { return true; }
    }

    private final Activity activity;
    private final Host host;
    private final Handler padUi = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private LinearLayout panel;
    private EmbeddedSwarTuner embedded;
    /**
     * Each pad button mapped to the note it plays, in insertion order, so slideAt hit-tests
     * buttons in layout order and the first one that contains the point wins.
     */
    private final Map<Button, Swara> padNotes = new LinkedHashMap<>();
    private Button heldButton;
    /**
     * gestureOwner is the button that received ACTION_DOWN and keeps getting the touch stream,
     * while heldButton is the one currently sounding, which changes as a slide crosses pads; both
     * are null for a click-started note.
     */
    private Button gestureOwner;
    private boolean slide;
    /**
     * Set only around performClick on ACTION_UP, so the click listener does not start a second
     * note for a touch that already played one.
     */
    private boolean touchClick;
    /**
     * Start of the span not yet charged to the host; -1 means no note is held.
     */
    private long heldAt = -1;
    /**
     * Bumped by every endPad so that a delayed end posted for a click-started note only fires if
     * nothing else has started or ended since.
     */
    private int padGeneration;

    public NativePracticeTools(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    public void show() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout menu = new LinearLayout(activity);
        menu.addView(button("Swara blocks", this::pads), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        menu.addView(button("Swar Tuner", this::tuner), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(menu);
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(panel);
        root.addView(scroll);
        dialog = new AlertDialog.Builder(activity).setTitle("Swara practice tools")
                .setView(root).setNegativeButton("Close", null).create();
        // Dismissal by any route runs stop, so a held note or a running tuner never outlives the
        // dialog.
        dialog.setOnDismissListener(done -> stop());
        dialog.show();
        pads();
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setPadding(8, 8, 8, 8);
        view.setTextColor(0xffe5c485);
        return view;
    }

    private void pads() {
        // Ends any held note and closes the tuner before the panel is rebuilt, because the old
        // buttons and tuner view are about to be discarded.
        stop();
        panel.removeAllViews();
        padNotes.clear();
        // The slide choice persists in the activity's private preferences under "swara-slide" and
        // defaults to off.
        slide = activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("swara-slide", false);
        CheckBox slideToggle = new CheckBox(activity);
        slideToggle.setText("Slide · meend between swaras");
        slideToggle.setChecked(slide);
        slideToggle.setOnCheckedChangeListener((box, checked) -> {
            // Ends the current note before the mode changes, so a gesture never starts in one mode
            // and finishes in the other.
            endPad();
            slide = checked;
            activity.getPreferences(Activity.MODE_PRIVATE).edit()
                    .putBoolean("swara-slide", checked).apply();
        });
        panel.addView(slideToggle);
        panel.addView(text("Press and hold a swara · release to fade out", 15));
        // Builds the octaves -1, 0 and 1 as three rows, and each row holds every host form rebuilt
        // at that octave, as a Carnatic swara when the form is Carnatic.
        for (int octave = -1; octave <= 1; octave++) {
            panel.addView(text(octave < 0 ? "Mandra · lower" : octave == 0 ? "Madhya · middle"
                                 : "Taar · upper", 13));
            FlowLayout row = new FlowLayout(activity, 3);
            for (Swara form : host.forms()) {
                Swara note = form.carnatic
                        ? Swara.carnatic(form.degree, form.carnaticNumber, octave)
                        : new Swara(form.degree, form.variant, octave);
                String base = (octave > 0 ? "•" : "") + host.label(note);
                Button play = button(base + (note.variant < 0 ? "̲" : note.variant > 0 ? "̍" : "")
                        + (octave < 0 ? "̣" : ""), () -> {
                    // Handles clicks that do not come from touch, such as a keyboard press: the
                    // note sounds with no owning button and ends 300 ms later, unless
                    // padGeneration has moved on because another note started or ended in the
                    // meantime.
                    if (!touchClick && beginPad(null, note)) {
                        int shown = padGeneration;
                        padUi.postDelayed(() -> {
                            if (shown == padGeneration) endPad();
                        }, 300);
                    }
                });
                padNotes.put(play, note);
                play.setOnTouchListener((view, event) -> {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Keeps the enclosing ScrollView from claiming the gesture as a
                            // scroll, which would cancel the pad mid-hold.
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            if (beginPad(play, note)) play.setPressed(true);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // While sliding, only the button that received ACTION_DOWN tracks the
                            // finger across all pads. Otherwise, a finger that leaves this
                            // button's own bounds, which getX and getY measure relative to the
                            // view, ends the note.
                            if (slide && gestureOwner == play) {
                                slideAt(event.getRawX(), event.getRawY());
                            } else if (event.getX() < 0 || event.getX() > view.getWidth()
                                    || event.getY() < 0 || event.getY() > view.getHeight()) {
                                if (gestureOwner == play) endPad();
                                play.setPressed(false);
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (gestureOwner == play) endPad();
                            play.setPressed(false);
                            // The click is still performed so that accessibility and click
                            // semantics hold, but the flag makes the click listener skip starting
                            // a new note.
                            touchClick = true;
                            play.performClick();
                            touchClick = false;
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                            if (gestureOwner == play) endPad();
                            play.setPressed(false);
                            return true;
                        default:
                            return true;
                    }
                });
                play.setTextIsSelectable(false);
                play.setLongClickable(false);
                play.setContentDescription("Play " + note.encode());
                row.addView(play);
            }
            panel.addView(row);
        }
        panel.addView(text("Pitch, fine tuning, volume and sound follow your practice settings.", 12));
    }

    /**
     * Hit-tests the raw screen point against every pad's on-screen rectangle. Entering a different
     * pad moves the pressed state there and asks the host to glide to its note, and staying on the
     * same pad does nothing.
     */
    private void slideAt(float x, float y) {
        for (Map.Entry<Button, Swara> entry : padNotes.entrySet()) {
            Button button = entry.getKey();
            int[] location = new int[2];
            button.getLocationOnScreen(location);
            if (x >= location[0] && x < location[0] + button.getWidth()
                    && y >= location[1] && y < location[1] + button.getHeight()) {
                if (button != heldButton) {
                    if (heldButton != null) heldButton.setPressed(false);
                    heldButton = button;
                    button.setPressed(true);
                    host.glide(entry.getValue());
                }
                return;
            }
        }
        // When the point is over no pad, the note keeps sounding until the finger leaves the whole
        // panel, so gaps between buttons do not break a slide.
        int[] bounds = new int[2];
        panel.getLocationOnScreen(bounds);
        if (x < bounds[0] || x > bounds[0] + panel.getWidth()
                || y < bounds[1] || y > bounds[1] + panel.getHeight()) endPad();
    }

    private boolean beginPad(Button button, Swara note) {
        // Charges and releases any note that is still held before a new one starts, so only one
        // note is billed at a time.
        endPad();
        if (!host.allowed()) { host.expired(); return false; }
        if (host.playing()) {
            Toast.makeText(activity,
                    "Pause playback to play swara blocks", Toast.LENGTH_SHORT).show();
            return false;
        }
        // When the host refuses the hold, no owner or start time is set, so a later endPad neither
        // charges nor releases.
        if (!host.hold(note)) return false;
        gestureOwner = button;
        heldButton = button;
        heldAt = SystemClock.elapsedRealtime();
        // Billing starts 100 ms after the press and repeats from billPad.
        padUi.postDelayed(billPad, 100);
        return true;
    }

    private void endPad() {
        ++padGeneration;
        padUi.removeCallbacks(billPad);
        // Charges only the time since the last billPad tick. For example, a 250 ms hold is charged
        // 100, then 100, then 50 here, assuming the ticks land on time.
        if (heldAt >= 0) {
            long now = SystemClock.elapsedRealtime();
            host.charge(now - heldAt);
            heldAt = -1;
            host.release();
        }
        if (heldButton != null) heldButton.setPressed(false);
        gestureOwner = null;
        heldButton = null;
    }

    /**
     * Runs every 100 ms while a note is held. Each run charges the elapsed time and moves heldAt
     * forward so that no time is counted twice, and it ends the note once the host starts
     * playback, stops sustaining, or no longer allows practice.
     */
    private final Runnable billPad = new Runnable() {
        @Override public void run() {
            if (heldAt < 0) return;
            if (host.playing() || !host.sustaining()) { endPad(); return; }
            long now = SystemClock.elapsedRealtime();
            host.charge(now - heldAt);
            heldAt = now;
            if (!host.allowed()) {
                endPad();
                host.expired();
                return;
            }
            padUi.postDelayed(this, 100);
        }
    };

    private void tuner() {
        stop();
        panel.removeAllViews();
        embedded = new EmbeddedSwarTuner(activity, host);
        panel.addView(embedded.view(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.72)));
    }

    public void permission(boolean granted) {
        if (embedded != null) embedded.permission(granted);
    }

    public void onPause() {
        // Does not stop while the embedded tuner reports it is awaiting a permission result, so
        // the tuner is still there for permission() to deliver the answer.
        if (embedded == null || !embedded.awaitingPermission()) stop();
    }

    public void close() {
        stop();
        if (dialog != null) dialog.dismiss();
    }

    public void stop() {
        endPad();
        if (embedded != null) {
            embedded.close();
            embedded = null;
        }
    }
}
