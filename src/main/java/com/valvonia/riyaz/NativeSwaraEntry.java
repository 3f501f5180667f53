/*
 * Builds a tap-first phrase composer that writes swara tokens into one of two text fields, the
 * aroha or the avaroha, or into a single field when both arguments are the same object. Note,
 * meend, extend, remove and new-row buttons all edit the current target field. Before each of
 * these edits, remember pushes a snapshot of both fields onto a bounded undo stack, and Undo
 * restores both fields from it. refresh then echoes the target's text, showing each comma as "−".
 */
package com.valvonia.riyaz;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Tap-first phrase composer: swara buttons for each octave, with undo,
 * extend, remove, new row and meend controls.
 */
public final class NativeSwaraEntry extends LinearLayout {
    private final Activity owner;
    private final EditText up;
    private final EditText down;
    private final TextView sequence;
    /**
     * Each entry holds the texts of the aroha and avaroha fields, newest first.
     */
    private final Deque<String[]> undo = new ArrayDeque<>();
    /**
     * The field that the buttons edit; it starts as the aroha field.
     */
    private EditText target;

    public NativeSwaraEntry(Activity activity, EditText aroha, EditText avaroha) {
        super(activity);
        owner = activity;
        up = aroha;
        down = avaroha;
        target = aroha;
        setOrientation(VERTICAL);
        LinearLayout row = new LinearLayout(activity);
        row.addView(button("Aroha", () -> choose(aroha)), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(button("Avaroha", () -> choose(avaroha)), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The Aroha and Avaroha switch row only appears when there are two distinct fields to
        // switch between.
        if (aroha != avaroha) addView(row);
        sequence = new TextView(activity);
        sequence.setTextColor(0xffe5c485);
        sequence.setPadding(8, 8, 8, 8);
        addView(sequence);

        LinearLayout controls = new LinearLayout(activity);
        for (String label : new String[] { "− Extend", "Remove", "Undo", "New row" }) {
            controls.addView(button(label, () -> {
                // Undo restores both fields from the newest snapshot and does not record one of
                // its own. When the stack is empty, it only refreshes the display.
                if (label.equals("Undo")) {
                    if (!undo.isEmpty()) {
                        String[] previous = undo.pop();
                        up.setText(previous[0]);
                        down.setText(previous[1]);
                    }
                    refresh();
                    return;
                }
                remember();
                String phrase = target.getText().toString().trim();
                if (label.equals("Remove")) {
                    // Drops the last token, or a trailing new row alone. Trimming first ignores the
                    // trailing space left by note buttons: "S R G " becomes "S R", "S R G \n"
                    // becomes "S R G" and "S R \nG " becomes "S R \n".
                    int separator = target.getText().toString().endsWith("\n") ? phrase.length()
                            : Math.max(phrase.lastIndexOf(' '), phrase.lastIndexOf('\n') + 1);
                    // separator is never below zero, because the newline term is at least 0; for a
                    // single token, "S " trims to "S", separator is 0 and the field becomes empty.
                    target.setText(separator < 0 ? "" : phrase.substring(0, separator));
                } else if (label.equals("New row")) {
                    target.append("\n");
                } else if (!phrase.isEmpty()) {
                    // Extend writes a comma token, which refresh displays as "−", so "S" becomes
                    // "S , " and shows as "S − ".
                    target.append(" , ");
                } else {
                    Toast.makeText(owner, "Add a swara first", Toast.LENGTH_SHORT).show();
                }
                refresh();
            }), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(controls);
        addView(button("⌒ Meend · slide to next swara", () -> {
            remember();
            target.append(" ( ");
            refresh();
        }));

        // Twelve degree tokens laid out as two rows of six per octave, which gives 36 note buttons
        // in total.
        String[] degrees = { "S", "r", "R", "g", "G", "M", "M^", "P", "d", "D", "n", "N" };
        for (int octave = -1; octave <= 1; octave++) {
            TextView heading = new TextView(activity);
            heading.setText(octave < 0 ? "Mandra · lower" : octave == 0 ? "Madhya · middle"
                                  : "Taar · upper");
            heading.setTextColor(0xffa3b0c7);
            addView(heading);
            for (int block = 0; block < 2; block++) {
                LinearLayout grid = new LinearLayout(activity);
                for (int i = block * 6; i < block * 6 + 6; i++) {
                    String base = degrees[i];
                    // The lower octave prefixes an apostrophe and the upper octave suffixes one,
                    // so "R" becomes "'R" in mandra and "R'" in taar.
                    String english = octave < 0 ? "'" + base : octave > 0 ? base + "'" : base;
                    Swara swara = Swara.parse(english);
                    String marks = (octave > 0 ? "•" : "")
                            + Swara.label(swara.degree, 0, false)
                            + (swara.variant < 0 ? "̲" : swara.variant > 0 ? "̍" : "")
                            + (octave < 0 ? "̣" : "");
                    Button note = button(marks, () -> {
                        remember();
                        String before = target.getText().toString();
                        // Inserts a separating space only when the text does not already end in a
                        // space or newline, and always leaves a trailing space, so "S R" plus G
                        // gives "S R G ".
                        target.setText(before + (before.isEmpty() || before.endsWith(" ")
                                || before.endsWith("\n") ? "" : " ") + english + " ");
                        refresh();
                    });
                    note.setContentDescription("Add " + english);
                    grid.addView(note, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                }
                addView(grid);
            }
        }
        TextView help = new TextView(activity);
        help.setText((aroha == avaroha ? "Tap swaras to add phrase notes."
                : "Choose Aroha or Avaroha, then tap swaras.")
                + " Meend slides to the next swara (S ( R), taking no extra time. − extends the preceding note. Optional typing remains below.");
        help.setTextColor(0xffa3b0c7);
        addView(help);
        refresh();
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(owner);
        button.setText(text);
        button.setTextSize(10);
        button.setAllCaps(false);
        button.setPadding(1, 1, 1, 1);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void choose(EditText field) {
        target = field;
        refresh();
    }

    private void refresh() {
        // The prefix names the target, or says "PHRASE: " when both fields are the same object.
        sequence.setText((up == down ? "PHRASE: " : target == up ? "AROHA: " : "AVAROHA: ")
                + target.getText().toString().replace(',', '−'));
    }

    private void remember() {
        undo.push(new String[] { up.getText().toString(), down.getText().toString() });
        // push adds at the front, so removeLast drops the oldest snapshot and keeps at most 100.
        if (undo.size() > 100) undo.removeLast();
    }
}
