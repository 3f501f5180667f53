/*
 * Builds the whole interface in code: a banner, a notice line, and a scrolling body that show()
 * clears and refills for each screen. Settings, saved ragas, personal lessons and practice totals
 * live in the "riyaz-native" preferences, and every screen reads them afresh. A change is
 * therefore applied by writing the preference and then rebuilding the screen or calling applyLive.
 * The activity also hosts the swara tools, the sign-in flow and store billing, answering them from
 * the same preferences and from the shared playback and allowance objects. Playback changes come
 * back through played(), and membership results return on the UI thread to redraw the banner and,
 * when it is showing, the account screen.
 */
package com.valvonia.riyaz;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvonia.riyaz.NativeLibrary.Exercise;
import com.valvonia.riyaz.NativeLibrary.Section;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one screen: the premium banner above a body that shows the library, an exercise, the
 * settings, the account, the tuner or an editor, all built in code.
 */
public final class MainActivity extends Activity implements NativePracticeTools.Host, GoogleSignIn.Observer, PlayStoreBilling.Host {
    /**
     * PLAYING is the background given to the swara currently sounding in played(); the other
     * values are the text and background colours used throughout.
     */
    static final int BACKGROUND = 0xFF0C1425, GOLD = 0xFFE5C485, TEXT = 0xFFF2EADF, MUTED = 0xFFA3B0C7, PLAYING = 0xFF9A7032;
    /**
     * INSTRUMENTS is indexed by the stored instrument setting, so its order must match the Tone,
     * Harmonium, Sitar labels in settings(); FIRST_STRINGS are the stored choices for the
     * tanpura's first string.
     */
    static final String[] INSTRUMENTS = {"tone", "harmonium", "sitar"}, FIRST_STRINGS = {"Pa", "Ma", "Ni", "Sa"};
    /**
     * PAYMENT is matched in onActivityResult and TUNER_PERMISSION in onRequestPermissionsResult.
     */
    static final int PAYMENT = 41, TUNER_PERMISSION = 509;
    RiyazApplication app; PracticePlayback playback; DailyAllowance allowance; GoogleSignIn google; AccountClient account;
    SharedPreferences prefs; NativeLibrary library; CarnaticMusic carnatic; UserCorrections corrections; StudentPracticeSync sync;
    PlayStoreBilling billing; NativePracticeTools tools; JSONObject ragas; PremiumHeroView hero; LinearLayout body; TextView notice;
    /**
     * open is the exercise as chosen, and shown is what is displayed and played after corrections
     * or adaptation; line is the selected lines-to-play entry. status and notes exist only while
     * an exercise screen is up, and show() clears them so played() stops touching old views.
     */
    Exercise open, shown; int line; TextView status; final List<TextView> notes = new ArrayList<>();
    /**
     * onAccount tells membership results whether to redraw the account screen. listening is
     * volatile because the tuner thread polls it while the UI thread clears it; posted, guarded by
     * the activity's lock, keeps at most one tuner update queued.
     */
    boolean onAccount; NativeTunerView dial; TextView heard; volatile boolean listening; boolean posted;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = (RiyazApplication) getApplication(); playback = app.playback(); allowance = app.allowance(); google = app.googleSignIn();
        account = new AccountClient(this); prefs = getSharedPreferences("riyaz-native", MODE_PRIVATE); corrections = new UserCorrections(this);
        try {
            library = new NativeLibrary(this); carnatic = new CarnaticMusic(this);
            // A failure reading the bundled library or ragas aborts start-up, since nearly every
            // screen depends on them.
            ragas = new JSONObject(NativeLibrary.read(getAssets().open("native/ragas.json"), 1_000_000));
        } catch (Exception broken) { throw new IllegalStateException("The bundled library could not be read", broken); }
        // Created after library because it is handed the library.
        sync = new StudentPracticeSync(this, library);
        // billing stays null outside store builds, and account() then falls back to the server
        // checkout.
        if (BuildConfig.PLAY_STORE) billing = new PlayStoreBilling(this, account, this);
        tools = new NativePracticeTools(this, this);
        // The banner reads remaining time, paid state and sign-in through these suppliers, so
        // invalidate() is enough to refresh it.
        hero = new PremiumHeroView(this, () -> allowance.remaining(identity()), () -> allowance.paid(identity()), account::signedIn);
        hero.setOnClickListener(view -> show(this::account));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BACKGROUND);
        root.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));
        notice = text("", 13); notice.setTextColor(GOLD); root.addView(notice);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(8), 0, dp(8), dp(8));
        ScrollView scroll = new ScrollView(this); scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        google.observe(this);
        // A playback message goes to the notice only once playback is no longer active; while it
        // runs, played() shows the message in the status line.
        playback.observe(() -> { played(); if (!playback.message.isEmpty() && !playback.active()) notice.setText(playback.message); });
        refreshMembership(false);
        show(this::library);
    }

    @Override protected void onResume() { super.onResume(); google.resume(); }
    /**
     * Clearing listening ends the tuner thread's loop, which then releases the microphone.
     */
    @Override protected void onPause() { super.onPause(); tools.onPause(); listening = false; }
    @Override protected void onDestroy() {
        // The observer is cleared because playback comes from the application object and would
        // otherwise keep calling into this activity; clearing listening stops any tuner thread.
        google.detach(this); playback.observe(null); sync.close(); tools.close(); listening = false;
        if (billing != null) billing.close();
        super.onDestroy();
    }

    /** m:ss, so 120000 ms is "2:00". */
    static String format(long ms) { long seconds = Math.max(0, ms) / 1000; return seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60); }

    /**
     * The account binding, empty when signed out; allowance time, corrections, lessons and own
     * exercises are all keyed by it.
     */
    String identity() { return account.binding(); }
    /**
     * Without a stored choice, the build's fixed tradition decides.
     */
    boolean carnatic() { return "carnatic".equals(prefs.getString("tradition", BuildConfig.FIXED_TRADITION)); }
    /**
     * Stored 1-based: the library spinner shows it at index melakarta() - 1 and stores index + 1.
     */
    int melakarta() { return prefs.getInt("melakarta", 29); }
    int language() { return prefs.getInt("language", 0); }
    int tonic() { return prefs.getInt("tonic", 60); }
    /**
     * Carnatic mode ignores any stored raga; an empty or unknown id gives null, meaning thaat
     * practice.
     */
    CustomRaga raga() { return carnatic() ? null : ragaNamed(prefs.getString("raga", "")); }
    /** A chosen raga or Carnatic mode plays its swaras as written, so the thaat only applies to thaat practice. */
    int thaat() { return carnatic() || raga() != null ? 0 : prefs.getInt("thaat", 0); }
    /**
     * Names where corrections and own exercises belong, for example "melakarta:29", "raga:" plus
     * the raga id, or "thaat:3". The thaat scope reads the stored thaat directly rather than
     * through thaat().
     */
    String scope() {
        if (carnatic()) return "melakarta:" + melakarta();
        CustomRaga raga = raga();
        return raga != null ? "raga:" + raga.id : "thaat:" + prefs.getInt("thaat", 0);
    }
    /**
     * Example: at density 2.0, dp(8) is 16 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(TEXT); view.setPadding(dp(4), dp(4), dp(4), dp(4));
        return view;
    }
    Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setOnClickListener(view -> action.run()); return button;
    }
    EditText field(String label, String value) {
        body.addView(text(label, 14)); EditText field = new EditText(this); field.setText(value); field.setContentDescription(label);
        field.setTextColor(TEXT); body.addView(field); return field;
    }
    /**
     * A Spinner reports its starting selection through onItemSelected, so the index != selected
     * check keeps building a screen from running its own action. Most actions call show(), which
     * would otherwise rebuild the screen again and again.
     */
    Spinner spinner(String label, String[] values, int selected, IntConsumer chosen) {
        body.addView(text(label, 14)); Spinner spinner = new Spinner(this); spinner.setContentDescription(label);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setSelection(Math.max(0, Math.min(values.length - 1, selected)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int index, long id) { if (index != selected) chosen.accept(index); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        body.addView(spinner); return spinner;
    }
    LinearLayout row(View... views) {
        LinearLayout row = new LinearLayout(this);
        // Each view gets weight 1 and zero base width, so the row splits its width equally.
        for (View view : views) row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(row); return row;
    }

    /** Clears the body for a screen and puts the navigation on top. */
    void show(Runnable next) {
        // Reset before the views go, so played() and membership callbacks see no stale exercise
        // views or account flag.
        onAccount = false; status = null; notes.clear(); body.removeAllViews();
        row(button("Library", () -> show(this::library)), button("Settings", () -> show(this::settings)), button("Account", () -> show(this::account)));
        row(button("Swara tools", tools::show), button("Tuner", () -> show(this::tuner)));
        next.run();
    }

    // ---- Library ----

    void library() {
        List<Exercise> items = new ArrayList<>();
        if (carnatic()) {
            // Example: picking the first item stores melakarta 1 and rebuilds the library.
            spinner("Melakarta", CarnaticMusic.choices(), melakarta() - 1, index -> { prefs.edit().putInt("melakarta", index + 1).apply(); show(this::library); });
            body.addView(text(CarnaticMusic.summary(melakarta()), 14));
            body.addView(button("My Varisai · write your own", () -> show(() -> varisaiEditor(null))));
            items.addAll(carnatic.lessons);
            for (Exercise item : library.exercises) if ("carnatic".equals(item.tradition)) items.add(item);
        } else {
            // names[0] is the no-raga entry, so list positions are one ahead of known:
            // known.get(2) sits at index 3. Picking index 0 stores an empty id, which raga() reads
            // as null.
            List<CustomRaga> known = ragaList(); String[] names = new String[known.size() + 1]; names[0] = "Thaat practice (no raga)";
            int selected = 0; CustomRaga raga = raga();
            for (int i = 0; i < known.size(); i++) { names[i + 1] = known.get(i).name + (known.get(i).predefined ? "" : " · yours"); if (raga != null && known.get(i).id.equals(raga.id)) selected = i + 1; }
            spinner("Raga", names, selected, index -> { prefs.edit().putString("raga", index == 0 ? "" : known.get(index - 1).id).apply(); show(this::library); });
            if (raga != null) body.addView(text("Aroha: " + raga.aroha + "\nAvaroha: " + raga.avaroha, 14));
            row(button("New raga", () -> show(this::ragaEditor)), button("New alankar", () -> show(() -> alankarEditor(null))));
            if (raga != null && !raga.predefined) body.addView(button("Delete this raga", this::deleteRaga));
            row(button("New lesson", () -> lessonEditor(null)), button("Import composition", () -> CompositionImport.show(this, this::lessonEditor)));
            // Only bundled Hindustani exercises without a lesson type are listed here; teaching
            // lessons come from the personal ones saved under the chosen raga.
            for (Exercise item : library.exercises) if ("hindustani".equals(item.tradition) && item.lessonType.isEmpty()) items.add(item);
            if (raga != null) items.addAll(lessons("raga:" + raga.id).values());
        }
        String[] filters = {"All sections", "Valvonia", "Composition", "Vistaar", "Taan", "Songs", "Phrase practice"};
        int filter = prefs.getInt("section", 0);
        spinner("Section", filters, filter, index -> { prefs.edit().putInt("section", index).apply(); show(this::library); });
        // Index 0 matches with an empty section name; other indexes pass their label.
        items.removeIf(item -> !RagaPracticeSections.matches(filter == 0 ? "" : filters[filter], item.lessonType));
        // Headings below are added whenever an item's group differs from the one before it, so
        // this order decides how the groups fall together.
        items.sort(Comparator.comparingInt((Exercise item) -> RagaPracticeSections.order(item.lessonType)).thenComparing(item -> item.category)
            .thenComparing(item -> item.title));
        String heading = null;
        for (Exercise item : items) {
            String group = carnatic() ? item.category : RagaPracticeSections.of(item.lessonType);
            if (!group.equals(heading)) { heading = group; TextView title = text(group, 17); title.setTextColor(GOLD); body.addView(title); }
            body.addView(button(item.title, () -> open(item)));
        }
    }

    /**
     * Bundled ragas come first and are marked predefined, then the user's own from the "ragas"
     * preference. The list is rebuilt on every call, and a parse failure shows its message and
     * returns whatever was read before it.
     */
    List<CustomRaga> ragaList() {
        List<CustomRaga> out = new ArrayList<>();
        try {
            JSONArray bundled = ragas.getJSONArray("ragas");
            for (int i = 0; i < bundled.length(); i++) { CustomRaga raga = CustomRaga.read(bundled.getJSONObject(i)); raga.predefined = true; out.add(raga); }
            JSONArray own = new JSONArray(prefs.getString("ragas", "[]"));
            for (int i = 0; i < own.length(); i++) out.add(CustomRaga.read(own.getJSONObject(i)));
        } catch (Exception unreadable) { notice.setText(unreadable.getMessage()); }
        return out;
    }
    CustomRaga ragaNamed(String id) {
        if (id.isEmpty()) return null;
        for (CustomRaga raga : ragaList()) if (raga.id.equals(id)) return raga;
        return null;
    }

    void ragaEditor() {
        body.addView(text("New raga", 18));
        EditText name = field("Raga name", ""), aroha = field("Aroha", ""), avaroha = field("Avaroha", "");
        body.addView(new NativeSwaraEntry(this, aroha, avaroha));
        body.addView(button("Save raga", () -> {
            try {
                // A fresh UUID becomes the id. Anything the raga constructor rejects lands in the
                // catch, shows its message and stores nothing.
                CustomRaga raga = new CustomRaga(UUID.randomUUID().toString(), name.getText().toString(), aroha.getText().toString(), avaroha.getText().toString());
                JSONArray own = new JSONArray(prefs.getString("ragas", "[]")).put(raga.json());
                // The new raga is also made the selected one, so the library opens on it.
                prefs.edit().putString("ragas", own.toString()).putString("raga", raga.id).apply();
                notice.setText("Raga " + raga.name + " saved."); show(this::library);
            } catch (Exception invalid) { notice.setText(invalid.getMessage()); }
        }));
    }
    void deleteRaga() {
        try {
            JSONArray own = new JSONArray(prefs.getString("ragas", "[]")), kept = new JSONArray();
            // Keeps every own raga except the selected one, then clears the selection. Bundled
            // ragas never live in this list, and the delete button appears only for own ragas.
            for (int i = 0; i < own.length(); i++) if (!own.getJSONObject(i).getString("id").equals(prefs.getString("raga", ""))) kept.put(own.get(i));
            prefs.edit().putString("ragas", kept.toString()).putString("raga", "").apply(); show(this::library);
        } catch (Exception unreadable) { notice.setText(unreadable.getMessage()); }
    }

    /** This owner's personal lessons for a scope, by their key in riyaz-native. */
    Map<String, Exercise> lessons(String scope) {
        Map<String, Exercise> out = new TreeMap<>();
        // Scans every stored preference, since personal lessons have no index of their own.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith("personal-lesson:")) continue;
            try {
                // The key's suffix is parsed as a JSON array whose first two entries are owner and
                // scope, the form lessonKey builds. Entries that fail to parse or decode are
                // skipped, and the TreeMap orders the results by key.
                JSONArray key = new JSONArray(entry.getKey().substring("personal-lesson:".length()));
                if (key.getString(0).equals(identity()) && key.getString(1).equals(scope)) out.put(entry.getKey(), NativeLibrary.decode(new JSONObject((String) entry.getValue())));
            } catch (Exception unreadable) {}
        }
        return out;
    }
    /**
     * The scope is always the lesson's raga, which is how library() finds the lesson through
     * lessons("raga:" + raga.id).
     */
    static String lessonKey(String owner, Exercise lesson) { return "personal-lesson:" + UserCorrections.key(owner, "raga:" + lesson.ragaId, lesson.id); }

    // ---- An exercise ----

    /**
     * What is shown and played: the private correction for this scope if there is one, else the
     * exercise adapted to the melakarta or the chosen raga.
     */
    Exercise shown(Exercise base) {
        Exercise corrected = corrections.get(identity(), scope(), base);
        // A stored correction wins over every adaptation below.
        if (UserCorrections.corrected(corrected)) return corrected;
        if (carnatic()) return CarnaticMusic.adapt(base, melakarta());
        CustomRaga raga = raga();
        // A raga only rewrites plain exercises; teaching lessons play as written.
        return raga != null && base.lessonType.isEmpty() ? raga.generated(base) : base;
    }

    /**
     * line restarts at 0 for each opened exercise.
     */
    void open(Exercise base) { open = base; line = 0; show(this::exercise); }

    void exercise() {
        shown = shown(open);
        TextView title = text(shown.title, 20); title.setTextColor(GOLD); body.addView(title);
        body.addView(text(shown.source + " · " + shown.difficulty, 12));
        // Only teaching lessons get line choices; a new choice reaches a running playback through
        // applyLive.
        if (!open.lessonType.isEmpty()) spinner("Lines to play", NativeCompositionPattern.labels(shown), line, index -> { line = index; applyLive(); });
        notation(shown);
        status = text("", 14); body.addView(status);
        row(button("Play", this::play), button("Stop", playback::stop));
        // Own means saved on this device by the current identity, so another account's exercises
        // on the same phone get no edit or delete.
        boolean own = "On this device".equals(open.source) && open.owner.equals(identity());
        if (!open.lessonType.isEmpty()) row(button("Edit", () -> lessonEditor(lessonJson(open))), button("Delete", this::deleteLesson));
        else if (own && carnatic()) row(button("Edit", () -> show(() -> varisaiEditor(open))), button("Delete", this::deleteOwn));
        else if (own) row(button("Edit", () -> show(() -> alankarEditor(open))), button("Delete", this::deleteOwn));
        // Private corrections are offered only for Hindustani exercises that are not teaching
        // lessons.
        if (!carnatic() && open.lessonType.isEmpty()) {
            if (UserCorrections.corrected(shown)) body.addView(button("Restore original", this::restore));
            else body.addView(button("Correct privately", () -> show(this::correction)));
        }
        // Fills the status line at once instead of waiting for the next playback change.
        played();
    }

    /**
     * Every swara view is appended to notes in reading order. played() highlights by matching
     * playback.index to that position, so the two orders must agree.
     */
    void notation(Exercise exercise) {
        boolean carnaticNotes = "carnatic".equals(exercise.tradition);
        for (Section section : exercise.sections) {
            if (!"tala-rows".equals(exercise.layout)) { TextView name = text(section.name, 15); name.setTextColor(MUTED); body.addView(name); }
            // Pyramid layouts stack plain rows in a TriangleLayout; every other layout wraps each
            // phrase in a FlowLayout with a 3 dp gap.
            ViewGroup holder = "pyramid".equals(exercise.layout) ? new TriangleLayout(this) : null;
            for (List<Swara> phrase : section.phrases) {
                ViewGroup row = holder != null ? new LinearLayout(this) : new FlowLayout(this, 3);
                LinearLayout beat = null; int beatIndex = -1;
                for (int i = 0; i < phrase.size(); i++) {
                    Swara note = phrase.get(i);
                    NotationView view = new NotationView(this, note, carnaticNotes || note.carnatic, thaat(), label(note));
                    view.setTextColor(TEXT); view.setTextSize(22); view.setPadding(dp(6), dp(10), dp(6), dp(18)); notes.add(view);
                    if (!"taal-grid".equals(exercise.layout)) { row.addView(view); continue; }
                    // One cell a beat: a swara opens a new cell where its beat changes.
                    int index = note.beatParts > 0 ? note.beatIndex : i / Math.max(1, exercise.subdivision);
                    // Without beat data, the position is divided by the subdivision: with 4 swaras
                    // a beat, swaras 0 to 3 share cell 0 and swara 5 falls in cell 1. A
                    // subdivision of 0 counts as 1.
                    if (beat == null || index != beatIndex) { beat = new LinearLayout(this); beat.setBackgroundColor(0xFF17243B); beatIndex = index; row.addView(beat); }
                    beat.addView(view);
                }
                (holder != null ? holder : body).addView(row);
            }
            if (holder != null) body.addView(holder);
        }
    }

    /**
     * The Carnatic variant number is appended only for Carnatic swaras whose number is above 0.
     */
    @Override public String label(Swara note) { return Swara.label(note.degree, language(), false) + (note.carnatic && note.carnaticNumber > 0 ? note.carnaticNumber : ""); }

    PlaybackPlan plan(Exercise exercise) {
        boolean lesson = !exercise.lessonType.isEmpty();
        int talaIndex = prefs.getInt("tala", 0);
        // A lesson brings its own tala and subdivision, and in Carnatic the exercise names its
        // tala. Otherwise stored tala 0 is the common tala and n picks Tala.ALL[n - 1], matching
        // the list built in settings().
        Tala tala = lesson ? new Tala(exercise.taalName, "", exercise.talaGroups) : carnatic() ? Tala.named(exercise.tala)
            : talaIndex == 0 ? Tala.COMMON : Tala.ALL[talaIndex - 1];
        // Line index 0 becomes -1 here, and only lessons get a play order.
        int[] order = lesson ? NativeCompositionPattern.order(exercise, line - 1) : null;
        // startBeat is 1-based, so the default 1 gives offset 0.
        int offset = lesson && exercise.teachingData != null ? exercise.teachingData.optInt("startBeat", 1) - 1 : 0;
        return new PlaybackPlan(exercise.notes, prefs.getInt("bpm", 80), lesson ? exercise.subdivision : prefs.getInt("division", 1), tonic(), thaat(),
                INSTRUMENTS[prefs.getInt("instrument", 0)], prefs.getBoolean("sound", true), prefs.getBoolean("click", true), prefs.getBoolean("loop", false),
                tala, prefs.getInt("cents", 0), order, offset)
            .withTanpura(prefs.getBoolean("tanpura", false), prefs.getString("first", "Pa"), prefs.getInt("tanpuraVolume", 35));
    }

    void play() {
        if (open == null) return;
        try {
            // The stored total for this exercise is passed in, so played() can add the running
            // session to it.
            playback.start(open, shown, plan(shown), identity(), prefs.getLong("total-" + open.id, 0), 0,
                prefs.getBoolean("countIn", false), prefs.getInt("volume", 85) / 100f);
        } catch (IllegalArgumentException invalid) { notice.setText(invalid.getMessage()); }
    }

    /** A setting changed while playing reaches the running plan at its next note. */
    void applyLive() {
        // Does nothing when stopped, since the next Play builds a fresh plan anyway.
        if (open == null || !playback.active()) return;
        try { shown = shown(open); playback.update(open, shown, plan(shown)); } catch (IllegalArgumentException invalid) { notice.setText(invalid.getMessage()); }
    }

    /** Runs on every playback change: the banner, the playing swara and the time practised. */
    void played() {
        hero.invalidate();
        if (status == null || open == null) return;
        // here is true only when the running playback is this exercise, so another exercise's
        // progress is never shown on this screen.
        boolean here = playback.source != null && playback.source.id.equals(open.id);
        for (int i = 0; i < notes.size(); i++) notes.get(i).setBackgroundColor(here && playback.playing && i == playback.index ? PLAYING : 0);
        // While playing, the total is the starting value plus this session; otherwise it is the
        // stored total.
        long total = here ? playback.base + playback.session() : prefs.getLong("total-" + open.id, 0);
        status.setText((here && playback.loading ? "Starting…\n" : "")
            + (here && playback.playing ? "Beat " + playback.beat + "/" + playback.talaBeats + " · " + playback.talaName + " · round " + (playback.rounds + 1) + "\n" : "")
            + (here && !playback.message.isEmpty() ? playback.message + "\n" : "") + "Practised " + format(total));
    }

    // ---- Own alankars, My Varisai and corrections ----

    void alankarEditor(Exercise existing) {
        body.addView(text(existing == null ? "New alankar" : "Edit alankar", 18));
        EditText title = field("Title", existing == null ? "" : existing.title);
        // An existing alankar is read as its first two sections, aroha then avaroha.
        EditText aroha = field("Aroha", existing == null ? "" : NativeLibrary.sectionText(existing.sections.get(0)));
        EditText avaroha = field("Avaroha", existing == null ? "" : NativeLibrary.sectionText(existing.sections.get(1)));
        body.addView(new NativeSwaraEntry(this, aroha, avaroha));
        body.addView(button("Save", () -> {
            try {
                Exercise exercise = NativeLibrary.fromText(existing == null ? null : existing.id, title.getText().toString(), aroha.getText().toString(), avaroha.getText().toString());
                // Owner and scope are set before saving, which ties the exercise to this identity
                // and scope and lets it pass the own check in exercise().
                exercise.owner = identity(); exercise.practiceScope = scope(); library.save(exercise); notice.setText("Saved on this device."); open(exercise);
            } catch (Exception invalid) { notice.setText(invalid.getMessage()); }
        }));
    }

    void varisaiEditor(Exercise existing) {
        body.addView(text("My Varisai", 18));
        EditText title = field("Title", existing == null ? "" : existing.title);
        String[] talas = new String[Tala.ALL.length]; int selected = 0;
        for (int i = 0; i < talas.length; i++) { talas[i] = Tala.ALL[i].name + " · " + Tala.ALL[i].grouping(); if (existing != null && Tala.ALL[i].name.equals(existing.tala)) selected = i; }
        // Its action does nothing; the tala is read from the spinner when Save is pressed.
        Spinner tala = spinner("Tala", talas, selected, index -> {});
        EditText text = field("Swaras, one tala row a line", existing == null ? "" : CarnaticMusic.text(existing));
        // One field serves both rows of the swara entry, since a varisai is written as a single
        // text.
        body.addView(new NativeSwaraEntry(this, text, text));
        body.addView(button("Save", () -> {
            try {
                Exercise exercise = CarnaticMusic.custom(existing == null ? null : existing.id, title.getText().toString(), text.getText().toString(),
                    Tala.ALL[tala.getSelectedItemPosition()].name);
                exercise.owner = identity(); exercise.practiceScope = scope(); library.save(exercise); notice.setText("Saved on this device."); open(exercise);
            } catch (Exception invalid) { notice.setText(invalid.getMessage()); }
        }));
    }

    void deleteOwn() {
        // removeOwned is given the identity, and its message is shown if it refuses.
        try { library.removeOwned(open.id, identity()); open = null; notice.setText("Removed."); show(this::library); }
        catch (Exception refused) { notice.setText(refused.getMessage()); }
    }

    void correction() {
        body.addView(text("Private correction · " + shown.title, 18));
        // The fields start from the shown sections in text form for the active thaat, so a
        // correction begins from what is on screen.
        EditText first = field(shown.sections.get(0).name, UserCorrections.sectionText(shown.sections.get(0), thaat()));
        // A one-section exercise gets an empty second field labelled Avaroha.
        EditText second = field(shown.sections.size() > 1 ? shown.sections.get(1).name : "Avaroha",
            shown.sections.size() > 1 ? UserCorrections.sectionText(shown.sections.get(1), thaat()) : "");
        // The all-thaats option is visible only in thaat scope; when checked, the correction is
        // saved under the shared "thaats" scope instead.
        CheckBox all = new CheckBox(this); all.setText("For all thaats"); all.setTextColor(TEXT); all.setVisibility(scope().startsWith("thaat:") ? View.VISIBLE : View.GONE);
        body.addView(all);
        body.addView(button("Save correction", () -> {
            try {
                corrections.put(identity(), all.isChecked() ? "thaats" : scope(), open, first.getText().toString(), second.getText().toString());
                notice.setText("Correction saved."); show(this::exercise);
            } catch (Exception invalid) { notice.setText(invalid.getMessage()); }
        }));
    }

    void restore() {
        // A correction whose source is "All thaat correction" was saved under "thaats", so it is
        // removed there; any other is removed from the current scope.
        try { corrections.remove(identity(), "All thaat correction".equals(shown.source) ? "thaats" : scope(), open.id); show(this::exercise); }
        catch (Exception refused) { notice.setText(refused.getMessage()); }
    }

    // ---- Personal teaching lessons ----

    JSONObject lessonJson(Exercise lesson) {
        // The checked exception is wrapped because this runs inside a button action that cannot
        // throw it.
        try { return NativeLibrary.encode(lesson); } catch (Exception unreadable) { throw new IllegalStateException(unreadable); }
    }

    /** The teaching editor in the body, on a stored lesson, an imported draft or a new one. */
    void lessonEditor(JSONObject source) {
        // Makes the same resets as show(), but adds no navigation rows; the editor fills the body
        // itself, and its cancel action returns to the library.
        onAccount = false; status = null; notes.clear();
        new PersonalTeachingEditor(this, body, notice, ragas, account.email(), source, this::saveLesson, () -> show(this::library));
    }

    void saveLesson(JSONObject value) {
        try {
            // Works on a copy, so the editor's object is not changed.
            JSONObject lesson = new JSONObject(value.toString());
            // A lesson without an id gets a new one; a lesson that already has one keeps it, so
            // saving again writes over its earlier key.
            if (!lesson.has("id")) lesson.put("id", UUID.randomUUID().toString());
            Exercise exercise = PersonalTeachingLesson.clean(lesson);
            prefs.edit().putString(lessonKey(identity(), exercise), NativeLibrary.encode(exercise).toString()).apply();
            notice.setText("Lesson saved."); open(exercise);
        } catch (Exception invalid) { notice.setText(invalid.getMessage()); }
    }

    /**
     * Removes the key built from the current identity and the lesson's raga.
     */
    void deleteLesson() { prefs.edit().remove(lessonKey(identity(), open)).apply(); open = null; show(this::library); }

    // ---- Settings ----

    void settings() {
        // Changing tradition rebuilds settings so the screen shows the new choice.
        spinner("Tradition", new String[]{"Hindustani", "Carnatic"}, carnatic() ? 1 : 0,
            index -> { prefs.edit().putString("tradition", index == 1 ? "carnatic" : "hindustani").apply(); show(this::settings); });
        seek("Tempo (bpm)", "bpm", 30, 300, 80);
        // Offset 1 stores divisions 1 to 4 for indexes 0 to 3.
        choice("Swaras per beat", "division", new String[]{"1", "2", "3", "4"}, 1, 1);
        seek("Sa (MIDI note)", "tonic", 48, 72, 60);
        seek("Fine tuning (cents)", "cents", -50, 50, 0);
        choice("Thaat", "thaat", Swara.THAATS, 0, 0);
        choice("Instrument", "instrument", new String[]{"Tone", "Harmonium", "Sitar"}, 0, 0);
        check("Swara sound", "sound", true);
        check("Tanpura", "tanpura", false);
        // indexOf finds the stored string's position in FIRST_STRINGS.
        spinner("Tanpura first string", FIRST_STRINGS, List.of(FIRST_STRINGS).indexOf(prefs.getString("first", "Pa")),
            index -> { prefs.edit().putString("first", FIRST_STRINGS[index]).apply(); applyLive(); });
        seek("Tanpura volume", "tanpuraVolume", 0, 100, 35);
        check("Click", "click", true);
        check("Loop", "loop", false);
        // talas[0] is the common tala, so stored index n maps to Tala.ALL[n - 1] in plan().
        String[] talas = new String[Tala.ALL.length + 1]; talas[0] = Tala.COMMON.name;
        for (int i = 0; i < Tala.ALL.length; i++) talas[i + 1] = Tala.ALL[i].name + " · " + Tala.ALL[i].jati + " · " + Tala.ALL[i].grouping();
        choice("Tala", "tala", talas, 0, 0);
        check("Count-in", "countIn", false);
        seek("Volume", "volume", 0, 100, 85);
        choice("Notation language", "language", Swara.LANGUAGE_NAMES, 0, 0);
    }

    void seek(String label, String key, int min, int max, int initial) {
        TextView shown = text(label + ": " + prefs.getInt(key, initial), 14); body.addView(shown);
        // The bar counts from 0, so its progress is the value minus min: Sa runs 48 to 72 on a bar
        // of 24, and progress 12 stores 60. The listener is attached after setProgress, so the
        // starting value is not written back.
        SeekBar bar = new SeekBar(this); bar.setContentDescription(label); bar.setMax(max - min); bar.setProgress(prefs.getInt(key, initial) - min);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                prefs.edit().putInt(key, progress + min).apply(); shown.setText(label + ": " + (progress + min)); applyLive();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        body.addView(bar);
    }
    /** A choice stored as its index plus offset, so swaras per beat keep their own number. */
    void choice(String label, String key, String[] values, int initial, int offset) {
        // Example: a stored division of 2 selects index 1.
        spinner(label, values, prefs.getInt(key, initial) - offset, index -> { prefs.edit().putInt(key, index + offset).apply(); applyLive(); });
    }
    void check(String label, String key, boolean initial) {
        CheckBox box = new CheckBox(this); box.setText(label); box.setTextColor(TEXT); box.setChecked(prefs.getBoolean(key, initial));
        box.setOnCheckedChangeListener((view, checked) -> { prefs.edit().putBoolean(key, checked).apply(); applyLive(); });
        body.addView(box);
    }

    // ---- Account and premium ----

    /** Asks the account server (or its cache) for this identity's membership; fresh drops the cache first. */
    void refreshMembership(boolean fresh) {
        // fresh clears the shared membership cache first.
        if (fresh) app.membership.clear();
        // When signed out, only the banner is redrawn.
        if (identity().isEmpty()) { hero.invalidate(); return; }
        // The result may arrive off the UI thread, so it is posted back before touching views; the
        // account screen is rebuilt only if it is still showing.
        app.membership.check(identity(), account::membership, (state, error) -> runOnUiThread(() -> {
            if (error != null) notice.setText(error.getMessage());
            hero.invalidate(); if (onAccount) show(this::account);
        }));
    }
    void account() {
        onAccount = true;
        if (!account.signedIn()) {
            body.addView(text("Sign in to keep your practice and to subscribe.", 15));
            body.addView(button("Sign in with Google", () -> { if (google.start()) notice.setText("Opening Google sign-in in your browser…"); }));
        } else {
            body.addView(text("Signed in as " + account.email(), 15));
            JSONObject state = app.membership.cached(identity());
            boolean paid = allowance.paid(identity());
            body.addView(text("Membership: " + (state == null ? "checking…" : state.optString("state", "free"))
                + (paid ? " · unlimited practice" : " · " + format(allowance.remaining(identity())) + " free today"), 15));
            // The renewal text combines the cached state with the access time left at the current
            // elapsed clock; an empty result adds nothing.
            String renewal = RenewalNotice.text(state, app.membership.access.remaining(SystemClock.elapsedRealtime()));
            if (!renewal.isEmpty()) { TextView due = text(renewal, 14); due.setTextColor(GOLD); body.addView(due); }
            row(button("Refresh membership", () -> refreshMembership(true)), button("Sign out", this::signOut));
        }
        body.addView(text("Premium · unlimited practice", 17));
        for (String plan : new String[]{"monthly", "yearly"}) {
            // Store builds label each plan with its store price and buy through billing; other
            // builds use the server checkout.
            String label = "Premium " + plan + (billing != null ? " · " + billing.price(plan) : "");
            body.addView(button(label, () -> { if (billing != null) billing.buy(plan); else checkout(plan); }));
        }
        if (billing != null) row(button("Restore purchases", billing::restore), button("Manage subscription", billing::manage));
    }

    void signOut() {
        // The network call runs on its own thread; the cache clear and redraw run back on the UI
        // thread once the session is gone.
        new Thread(() -> { account.signOut(); runOnUiThread(() -> { app.membership.clear(); notice.setText("Signed out."); show(this::account); }); }, "Sign out").start();
    }

    /** The server makes a Razorpay subscription, then PremiumPaymentActivity takes the payment. */
    void checkout(String plan) {
        if (!account.signedIn()) { notice.setText("Sign in to your account first."); return; }
        new Thread(() -> {
            try {
                // account.checkout blocks on the network, hence the thread; the subscription it
                // returns travels to the payment screen as JSON text.
                JSONObject made = account.checkout(plan);
                runOnUiThread(() -> startActivityForResult(new Intent(this, PremiumPaymentActivity.class).putExtra("checkout", made.toString()), PAYMENT));
            } catch (Exception failed) { runOnUiThread(() -> notice.setText(failed.getMessage())); }
        }, "Premium checkout").start();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful payment refreshes, and the refresh drops the cached membership so the
        // new state is fetched.
        if (request == PAYMENT && result == RESULT_OK) { notice.setText("Payment verified. Welcome to Premium."); refreshMembership(true); }
    }

    @Override public void openBrowser(String url) {
        // Without a browser to handle it, the address is shown for the user to open.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception none) { notice.setText("Open " + url + " in a browser to sign in."); }
    }
    /**
     * A finished sign-in fetches membership fresh and shows the account screen.
     */
    @Override public void connected() { notice.setText("Signed in as " + account.email()); refreshMembership(true); show(this::account); }
    @Override public void failed(String message) { notice.setText(message); }
    @Override public void changed() { refreshMembership(true); }
    @Override public void message(String message) { notice.setText(message); }

    // ---- Swara blocks, the embedded tuner and the native tuner ----

    @Override public List<Swara> forms() {
        List<Swara> out = new ArrayList<>(); int[] mela = CarnaticMusic.variants(melakarta()); CustomRaga raga = raga();
        // For a raga, its ascending swaras are kept once per chromatic value, the first one
        // winning, in chromatic order. Otherwise the seven degrees take the melakarta's variants
        // in Carnatic or the thaat's in Hindustani.
        if (raga != null) { TreeMap<Integer, Swara> distinct = new TreeMap<>(); for (Swara note : raga.up()) distinct.putIfAbsent(note.chromatic, note); out.addAll(distinct.values()); }
        else for (int degree = 0; degree < 7; degree++)
            out.add(carnatic() ? Swara.carnatic(degree, mela[degree], 0) : new Swara(degree, Swara.VARIANTS[thaat()][degree], 0));
        return out;
    }
    @Override public boolean allowed() { return allowance.allowed(identity()); }
    @Override public boolean playing() { return playback.active(); }
    /**
     * Sa in hertz from the MIDI tonic and the cents setting: tonic 69 gives 440, tonic 60 gives
     * about 261.6, and +50 cents raises either by half a semitone.
     */
    @Override public double sa() { return 440.0 * Math.pow(2, (tonic() - 69) / 12.0 + prefs.getInt("cents", 0) / 1200.0); }
    @Override public int notation() { return language(); }
    float volume() { return prefs.getInt("volume", 85) / 100f; }
    String instrument() { return INSTRUMENTS[prefs.getInt("instrument", 0)]; }
    @Override public void hear(Swara note) { playback.audio.hear(note, tonic(), thaat(), prefs.getInt("cents", 0), instrument(), volume(), () -> {}); }
    @Override public boolean hold(Swara note) { playback.audio.hold(note, tonic(), thaat(), prefs.getInt("cents", 0), instrument(), volume()); return true; }
    @Override public void glide(Swara note) { playback.audio.glideHeld(note, tonic(), prefs.getInt("cents", 0)); }
    @Override public void release() { playback.audio.releaseHeld(); }
    @Override public boolean sustaining() { return playback.audio.holding(); }
    /**
     * Each charge redraws the banner so the remaining time stays current.
     */
    @Override public void charge(long ms) { allowance.consume(identity(), ms); hero.invalidate(); }
    @Override public void expired() { notice.setText("Your two free minutes are complete. Subscribe for unlimited practice, or return tomorrow."); show(this::account); }
    @Override public boolean available() { return open != null; }
    @Override public int pitch() { return tonic(); }
    @Override public void setPitch(int pitch) { prefs.edit().putInt("tonic", pitch).apply(); applyLive(); }
    @Override public int cents() { return prefs.getInt("cents", 0); }
    @Override public void togglePlayback() { if (playback.active()) playback.stop(); else play(); }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        // Request 508 is passed to the tools; a granted tuner request starts listening straight
        // away.
        if (request == 508) tools.permission(granted);
        if (request == TUNER_PERMISSION && granted) listen();
    }

    void tuner() {
        heard = text("Sa " + String.format(Locale.ROOT, "%.1f", sa()) + " Hz · tap Listen and sing or play", 16); body.addView(heard);
        dial = new NativeTunerView(this); body.addView(dial, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(220)));
        // Trace only flips the dial's wave flag.
        CheckBox wave = new CheckBox(this); wave.setText("Trace"); wave.setTextColor(TEXT); wave.setOnCheckedChangeListener((box, checked) -> dial.wave = checked); body.addView(wave);
        row(button("Listen", this::listen), button("Stop", () -> listening = false));
    }

    /**
     * Reads the microphone on its own thread; each frame's pitch is shown against Sa and the
     * listening time is charged to the allowance.
     */
    void listen() {
        // A second Listen while already running does nothing.
        if (listening) return;
        // Without permission it asks and returns; onRequestPermissionsResult calls listen() again
        // once it is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, TUNER_PERMISSION); return; }
        if (!allowed()) { expired(); return; }
        // The tonic and views are copied now, so the thread keeps using this screen's dial and
        // label even if the fields are replaced later.
        listening = true; double tonic = sa(); NativeTunerView target = dial; TextView shown = heard;
        new Thread(() -> {
            // record starts null, so the finally block releases it only if construction succeeded;
            // that block also clears listening on every exit so Listen can start a new thread.
            AudioRecord record = null;
            try {
                // 44.1 kHz mono 16-bit, with a buffer of at least 8192 bytes, or the device
                // minimum if that is larger.
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(8192, AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
                record.startRecording();
                // Each frame holds 4096 samples, about 93 ms at 44.1 kHz.
                short[] frame = new short[4096]; float[] samples = new float[4096]; long last = SystemClock.elapsedRealtime();
                while (listening) {
                    int read = record.read(frame, 0, frame.length);
                    // Short reads are not analysed; the loop sleeps 20 ms and reads again.
                    if (read < frame.length) { Thread.sleep(20); continue; }
                    // Scales the 16-bit samples into the range -1 to 1.
                    for (int i = 0; i < read; i++) samples[i] = frame[i] / 32768f;
                    // spent is the time since the previous full frame, and heard() charges it to
                    // the allowance.
                    double hz = NativePitch.detect(samples, 44100); long now = SystemClock.elapsedRealtime(), spent = now - last; last = now;
                    // While an update is still queued, this frame is dropped rather than posting
                    // another.
                    synchronized (this) { if (posted) continue; posted = true; }
                    runOnUiThread(() -> { synchronized (this) { posted = false; } heard(hz, tonic, spent, target, shown); });
                }
            } catch (Exception microphone) {
                runOnUiThread(() -> notice.setText("The microphone could not start."));
            } finally { listening = false; if (record != null) record.release(); }
        }, "Riyaz tuner").start();
    }

    void heard(double hz, double tonic, long spent, NativeTunerView target, TextView shown) {
        // An update that arrives after Stop is ignored and not charged.
        if (!listening) return;
        charge(spent);
        // Listening stops as soon as the allowance runs out.
        if (!allowed()) { listening = false; expired(); return; }
        // A pitch of 0 or less means none was found, so the dial shows nothing.
        if (hz <= 0) { target.update(0, false); return; }
        int step = NativePitch.step(hz, tonic); double cents = NativePitch.cents(hz, tonic, step);
        try {
            // A step that NativePitch.swara rejects throws, which also blanks the dial.
            Swara swara = NativePitch.swara(step);
            // A prime marks an upper octave and "(lower)" marks a lower one.
            shown.setText(String.format(Locale.ROOT, "%s%s · %+.0f cents · %.1f Hz", label(swara), swara.octave > 0 ? "'" : swara.octave < 0 ? " (lower)" : "", cents, hz));
            target.update(cents, true);
        } catch (IllegalArgumentException outOfRange) { target.update(0, false); }
    }
}
