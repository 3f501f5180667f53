/*
 * Streams practice audio from a background thread. Each run builds a mono 16-bit AudioTrack and
 * loops over events from a PlaybackPlan cursor. For every event it mixes a note voice, a tanpura
 * drone and an optional click into blocks of up to 256 frames. Events are queued as they are
 * written, and a main-thread poll loop reports each one once the playback head reaches its start
 * frame. Every start and stop increments the shared generation counter, and each worker thread and
 * posted callback compares its captured token against it, so anything left from an earlier run
 * stops itself. Separately, a single sustained tone can be held, glided and released outside the
 * stream.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class AudioEngine {
    public static final int SR = 22050;

    public interface Listener {
        void ready();

        default void beat(int beat, int talaBeats, String tala) {}

        void position(int index, int rounds, int count);

        void ended();

        void error(String message);
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The access-ordered map (the true flag) makes eviction drop the least recently read entry
     * once more than 48 are stored.
     */
    private final Map<String, float[]> cache = new LinkedHashMap<String, float[]>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, float[]> eldest) {
            return size() > 48;
        }
    };

    private volatile AudioTrack track;
    private volatile boolean playing;
    private volatile PlaybackPlan settings;
    private volatile float masterVolume = .85f;
    /**
     * A run token: the worker thread and posted callbacks keep acting only while their captured
     * value still equals this.
     */
    private volatile long generation;
    private volatile SustainedTone held;
    private final ConcurrentLinkedQueue<PlaybackPlan.Event> markers = new ConcurrentLinkedQueue<>();
    private Listener listener;
    private SitarBank sitar;

    /**
     * If the SitarBank constructor throws, sitar stays null and voice() falls back to a ToneVoice
     * even for "sitar".
     */
    public AudioEngine(Context context) {
        try {
            sitar = new SitarBank(context);
        } catch (Exception ignored) {}
    }

    public void setVolume(float value) {
        // Clamps to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
        masterVolume = Math.max(0f, Math.min(1f, value));
    }

    private AudioVoice voice(double frequency, String instrument) {
        return instrument.equals("sitar") && sitar != null ? sitar.voice(frequency)
                : new ToneVoice(frequency, instrument);
    }

    public void glideHeld(Swara swara, int tonic, int cents) {
        SustainedTone current = held;
        // Uses thaat 0 rather than the thaat passed to hold, then scales by 2^(cents/1200), so 100
        // cents is about ×1.0595. Does nothing when no tone is held.
        if (current != null) current.glide(swara.frequency(tonic, 0) * Math.pow(2, cents / 1200.0));
    }

    public void hold(Swara swara, int tonic, int thaat, int cents,
                     String instrument, float volume) {
        // stop() releases any earlier held tone and ends a running stream, so the new tone is the
        // only engine sound.
        stop();
        double frequency = swara.frequency(tonic, thaat) * Math.pow(2, cents / 1200.0);
        (held = new SustainedTone(voice(frequency, instrument), volume)).start();
    }

    public void releaseHeld() {
        SustainedTone current = held;
        // The field is cleared before release, so holding() reports false straight away while the
        // tone fades over 180.
        held = null;
        if (current != null) current.release(180);
    }

    public boolean holding() {
        return held != null;
    }

    public void update(PlaybackPlan plan) {
        settings = plan;
    }

    private synchronized float[] tone(Swara note, int tonic, int thaat, String instrument) {
        double frequency = note.frequency(tonic, thaat);
        String key = instrument + ":" + frequency;
        float[] found = cache.get(key);
        if (found != null) return found;
        // Renders 50714 samples, about 2.3 s at 22050 Hz, by adding harmonic sines. The result is
        // cached under the instrument and the exact double frequency.
        int samples = 50714;
        float[] out = new float[samples];
        double[] partials = new double[]{1, .55, .3, .2, .12, .08};
        if (instrument.equals("harmonium")) partials = new double[]{1, .65, .42, .28, .19, .13, .09, .06};
        for (int i = 0; i < samples; i++) {
            double value = 0;
            for (int partial = 0; partial < partials.length; partial++) {
                // Harmonics at or above 0.45·SR (9922.5 Hz) are skipped to stay below Nyquist; at
                // 2000 Hz the fifth (10000 Hz) and sixth harmonics drop out.
                if (frequency * (partial + 1) >= SR * .45) continue;
                value += partials[partial] * Math.sin(2 * Math.PI * frequency * (partial + 1) * i / SR);
            }
            double attack = instrument.equals("harmonium") ? .018 : .055;
            // Linear attack: 0.018 s (about 397 samples) for harmonium, 0.055 s (about 1213
            // samples) otherwise.
            double envelope = Math.min(1, i / (SR * attack));
            out[i] = (float) (value * .25 * envelope);
        }
        cache.put(key, out);
        return out;
    }

    public void start(List<Swara> notes, int startIndex, int bpm, int division, int tonic,
                      int thaat, String instrument, boolean droneEnabled, boolean clickEnabled,
                      boolean loopEnabled, boolean newSession, float volume, Listener startListener) {
        start(new PlaybackPlan(notes, bpm, division, tonic, thaat, instrument, droneEnabled,
                        clickEnabled, loopEnabled), startIndex, newSession, volume, startListener);
    }

    public void start(PlaybackPlan plan, boolean newSession, float volume, Listener startListener) {
        start(plan, 0, newSession, volume, startListener);
    }

    private void start(PlaybackPlan plan, int start, boolean newSession, float volume,
                       Listener startListener) {
        stop();
        setVolume(volume);
        settings = plan;
        long token = ++generation;
        listener = startListener;
        // Each run gets its own queue, so a poll loop from an older run never sees the new run's
        // events.
        ConcurrentLinkedQueue<PlaybackPlan.Event> eventQueue = new ConcurrentLinkedQueue<>();
        markers.clear();
        PlaybackPlan.Cursor cursor = new PlaybackPlan.Cursor(start, newSession);

        new Thread(() -> {
            AudioTrack output = null;
            try {
                AudioTrack created = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(SR)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(Math.max(2048, AudioTrack.getMinBufferSize(SR,
                                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT))).build();
                output = created;
                // stop() may have run while the track was being built; in that case this track is
                // released and never published.
                if (token != generation) {
                    created.release();
                    return;
                }
                track = created;
                playing = true;
                created.play();
                // ready() and the poll loop start on the main thread, and only if this run is
                // still current.
                ui.post(() -> {
                    if (token == generation) {
                        startListener.ready();
                        poll(token, eventQueue);
                    }
                });

                TanpuraVoice tanpura = new TanpuraVoice();
                short[] block = new short[256];
                long writtenFrames = 0;
                Swara activeBase = null;
                AudioVoice activeVoice = null;
                String activeIdentity = "";

                while (token == generation) {
                    PlaybackPlan current = settings;
                    // The drone is computed as in MIDI, 440·2^((tonic−69)/12 + cents/1200); tonic
                    // 60 with 0 cents gives about 261.63 Hz. Settings are reread per event, so
                    // update() takes effect at the next event boundary.
                    double droneFrequency = 440.0 * Math.pow(2,
                            (current.tonic - 69) / 12.0 + current.cents / 1200.0);
                    tanpura.configure(current.tanpura, droneFrequency,
                            current.tanpuraFirst, current.tanpuraVolume);

                    PlaybackPlan.Event event = cursor.advance(current);
                    if (event == null) {
                        // Let queued audio finish, resuming if looping gets switched on meanwhile.
                        while (token == generation
                                && (created.getPlaybackHeadPosition() & 0xffffffffL) < writtenFrames
                                && !settings.loop) {
                            Thread.sleep(8);
                        }
                        // If looping was switched on while draining, the loop goes back to the
                        // cursor instead of ending.
                        if (token == generation && settings.loop) continue;
                        break;
                    }
                    Swara note = current.notes.get(event.index);
                    // A hold note sounds with activeBase, the last non-hold note seen at count 0;
                    // a rest clears it.
                    Swara source = note.hold ? activeBase : note;
                    if (event.count == 0) activeBase = note.hold ? activeBase : note.rest ? null : note;

                    // Only events with count 0 produce a note voice; all others carry only the
                    // drone and click.
                    boolean shouldSound = event.count == 0 && current.sound && source != null && !source.rest;
                    String identity = shouldSound
                            ? current.instrument + ":" + current.frequency(source) : "";
                    if (shouldSound && note.meend && activeVoice != null) {
                        // A meend glides the existing voice over frames·700/SR, clamped to 1..180;
                        // an 11025-frame event gives 350, which is clamped to 180.
                        activeVoice.glide(current.frequency(source), Math.max(1,
                                Math.min(180, (int) (event.frames * 700.0 / SR))));
                    } else if (!shouldSound || !note.hold || activeVoice == null
                            || !identity.equals(activeIdentity)) {
                        // The voice is kept only when a hold note continues with the same
                        // instrument and frequency; otherwise a fresh voice starts.
                        activeVoice = shouldSound ? voice(current.frequency(source), current.instrument) : null;
                    }
                    activeIdentity = shouldSound ? identity : "";
                    if (!shouldSound) {
                        activeVoice = null;
                        activeIdentity = "";
                    }

                    int nextIndex = cursor.next;
                    // Finds the note after this event: from order when present, otherwise the
                    // sequential index. When looping it wraps to the first entry, and it gives -1
                    // when playback will end.
                    int nextGroup = current.order != null && nextIndex < current.order.length
                            ? current.order[nextIndex]
                            : current.order == null && nextIndex < current.notes.size()
                            ? nextIndex : current.loop && current.order == null ? 0
                            : current.loop ? current.order[0] : -1;
                    // When the next note is a hold or a meend, the end-of-event fade is skipped so
                    // the sound carries into it.
                    boolean releaseTail = nextGroup >= 0 && (current.notes.get(nextGroup).hold
                            || current.notes.get(nextGroup).meend);
                    if (token != generation) break;
                    // The event is queued just before its frames are written, so its startFrame is
                    // reached only once the audio actually plays.
                    eventQueue.add(event);

                    int offset = 0;
                    while (offset < event.frames && token == generation) {
                        int count = Math.min(256, event.frames - offset);
                        for (int i = 0; i < count; i++) {
                            int sample = offset + i;
                            double value = activeVoice == null ? 0 : activeVoice.next()
                                    * (releaseTail ? 1 : Math.min(1,
                                    Math.max(0, (event.frames - sample) / (SR * .035))));
                            value += tanpura.next();
                            // The click lasts the first 35 ms. It is a 1400 Hz sine on strong
                            // beats, 1100 Hz at an anga start and 950 Hz otherwise, at amplitude
                            // 0.14 decaying with an 8 ms time constant.
                            if (event.click && sample < SR * .035) {
                                value += Math.sin(2 * Math.PI * (event.strong ? 1400
                                        : event.angaStart ? 1100 : 950) * sample / SR)
                                        * .14 * Math.exp(-sample / (SR * .008));
                            }
                            // Master volume is applied before clipping to ±0.98, which keeps the
                            // 16-bit conversion from overflowing.
                            value = Math.max(-.98, Math.min(.98, value * masterVolume));
                            block[i] = (short) (value * 32767);
                        }
                        int written = created.write(block, 0, count, AudioTrack.WRITE_BLOCKING);
                        // A negative write result becomes an exception, which ends the run with
                        // the error callback; a zero result simply retries.
                        if (written < 0) throw new IOException("Audio output stopped");
                        if (written == 0) continue;
                        offset += written;
                        writtenFrames += written;
                    }
                }

                // Waits until every written frame has played, so ended() arrives after the audio
                // is heard.
                while (token == generation
                        && (created.getPlaybackHeadPosition() & 0xffffffffL) < writtenFrames) {
                    Thread.sleep(8);
                }
                if (token == generation) ui.post(() -> {
                    if (token == generation) startListener.ended();
                });
            } catch (Exception error) {
                if (token == generation) {
                    ui.post(() -> {
                        if (token == generation) {
                            startListener.error("Audio could not start. Try again or reconnect your headphones.");
                        }
                    });
                }
            } finally {
                // The worker always releases its own track. Shared fields are cleared only while
                // this run is still current, so a newer run's track is left in place.
                if (output != null) {
                    try {
                        output.pause();
                        output.flush();
                        output.release();
                    } catch (Exception ignored) {}
                }
                if (token == generation) {
                    playing = false;
                    track = null;
                }
            }
        }, "Riyaz audio").start();
    }

    /**
     * Reschedules itself every 16 ms on the main thread until the run is stale, stopped or
     * trackless. All events that have come due are drained, but only the latest is reported, so
     * beats missed between polls are merged.
     */
    private void poll(long token, ConcurrentLinkedQueue<PlaybackPlan.Event> eventQueue) {
        if (token != generation || !playing) return;
        AudioTrack output = track;
        if (output == null) return;
        try {
            long frame = output.getPlaybackHeadPosition() & 0xffffffffL;
            PlaybackPlan.Event event = null;
            PlaybackPlan.Event next;
            while ((next = eventQueue.peek()) != null && next.startFrame <= frame) {
                event = eventQueue.poll();
            }
            if (event != null) {
                // The beat is passed 1-based.
                listener.beat(event.beat + 1, event.talaBeats, event.talaName);
                listener.position(event.index, event.rounds, event.count);
            }
        } catch (Exception ignored) {}
        ui.postDelayed(() -> poll(token, eventQueue), 16);
    }

    /**
     * Walks back over hold entries to the note that actually sounds; returns null if only holds
     * lie before the index. The index must be within the list.
     */
    public static Swara soundingNote(List<Swara> notes, int index) {
        int current = index;
        while (current >= 0 && notes.get(current).hold) current--;
        return current < 0 ? null : notes.get(current);
    }

    public void hear(Swara note, int tonic, int thaat,
                     String instrument, float volume, Runnable done) {
        hear(note, tonic, thaat, 0, instrument, volume, done);
    }

    public void hear(Swara note, int tonic, int thaat, int cents,
                     String instrument, float volume, Runnable done) {
        // A one-note plan at 86 with Tala.COMMON and the given cents. Its stream ends by itself
        // after that note unless looping is enabled.
        PlaybackPlan probe = new PlaybackPlan(Collections.singletonList(note), 86, 1, tonic,
                thaat, instrument, true, false, false, Tala.COMMON, cents);
        start(probe, false, volume, new Listener() {
            @Override
            public void ready() {}

            @Override
            public void position(int index, int rounds, int count) {}

            @Override
            public void ended() {
                // Both ended and error stop the engine and then run done, so the caller hears back
                // on either outcome.
                stop();
                done.run();
            }

            @Override
            public void error(String message) {
                stop();
                done.run();
            }
        });
    }

    /**
     * Increments generation so the worker exits at its next check. The track is only paused and
     * flushed here; the worker's finally block releases it.
     */
    public void stop() {
        SustainedTone current = held;
        held = null;
        if (current != null) current.release(35);
        generation++;
        playing = false;
        AudioTrack output = track;
        track = null;
        if (output != null) {
            try {
                output.pause();
                output.flush();
            } catch (Exception ignored) {}
        }
    }
}
