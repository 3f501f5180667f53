/*
 * Synthesizes a tanpura drone from four circular delay lines whose lengths are set by the tonic
 * and the first string's tone. configure() must run before next() makes any sound. It rebuilds the
 * lines only when the tonic/tone pair changes, and it always updates the volume and on/off state.
 * next() is called once per output sample. It re-plucks one string in rotation by filling it with
 * noise, then sums all four lines and writes back a blended, slightly decayed sample.
 */
package com.valvonia.riyaz;

import java.util.Random;

/** Four-string plucked tanpura built from delay lines at 22.05 kHz. */
public final class TanpuraVoice {
    /**
     * A fixed seed makes each instance pluck the same noise sequence.
     */
    private final Random noise = new Random(729);
    /**
     * Holds the last "tonic:tone" pair, so calling configure() again with the same pitch keeps the
     * strings ringing.
     */
    private String key = "";
    private float[][] strings;
    private int[] positions;
    private double[] fractions;
    private double volume;
    private boolean enabled;
    private long frame;
    private long next;
    private int string;

    /**
     * The ratio is halved to drop the first string an octave. For example, "Pa" gives 3/2 / 2 =
     * 0.75. Unknown names also return 0.75.
     */
    public static double firstRatio(String tone) {
        String[] names = {"Sa", "Komal Re", "Re", "Komal Ga", "Ga", "Ma", "Teevra Ma", "Pa",
            "Komal Dha", "Dha", "Komal Ni", "Ni"};
        double[] ratios = {1, 16d / 15, 9d / 8, 6d / 5, 5d / 4, 4d / 3, 45d / 32, 3d / 2,
            8d / 5, 5d / 3, 9d / 5, 15d / 8};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(tone)) return ratios[i] / 2;
        }
        return 3d / 4;
    }

    public void configure(boolean on, double tonicHz, String firstTone, int volumePercent) {
        enabled = on;
        // Volume is clamped to 0..100 and then scaled, so 100 becomes 0.16.
        volume = Math.max(0, Math.min(100, volumePercent)) * 0.0016;
        String nextKey = tonicHz + ":" + firstTone;
        if (key.equals(nextKey)) return;
        key = nextKey;
        strings = new float[4][];
        positions = new int[4];
        fractions = new double[4];
        // String 1 follows the chosen tone, strings 2 and 3 sit at the tonic, and string 4 sits an
        // octave below.
        double[] ratios = {firstRatio(firstTone), 1, 1, 0.5};
        for (int i = 0; i < 4; i++) {
            double length = AudioEngine.SR / (ratios[i] * tonicHz);
            // The length is rounded up to a whole number of samples, at least 8. The rounding
            // remainder, clamped to 0..1, becomes the blend weight between neighbouring samples in
            // next().
            int size = Math.max(8, (int) Math.ceil(length));
            strings[i] = new float[size];
            fractions[i] = Math.max(0, Math.min(1, size - length));
        }
        // Resetting the schedule makes the first next() call pluck string 0 at once.
        frame = next = 0;
        string = 0;
    }

    public float next() {
        if (!enabled || strings == null) return 0;
        if (frame >= next) {
            // Plucks rotate through the strings in order 0, 1, 2, 3. Each pluck refills the whole
            // line with noise in [-0.7, 0.7).
            float[] target = strings[string++ % 4];
            for (int i = 0; i < target.length; i++) target[i] = (noise.nextFloat() * 2 - 1) * 0.7f;
            next = frame + 71662;
        }
        double out = 0;
        for (int i = 0; i < 4; i++) {
            float[] delay = strings[i];
            int j = positions[i], k = (j + 1) % delay.length;
            float sample = delay[j];
            out += sample;
            // Each pass blends the current sample with the next one, then scales it by 0.99997 so
            // the string slowly decays.
            delay[j] = (float) (0.99997 * (sample * (1 - fractions[i]) + delay[k] * fractions[i]));
            positions[i] = k;
        }
        frame++;
        // The frame counter has already been advanced here, so output ramps linearly from 1/551.25
        // up to full level after 551.25 frames.
        return (float) (out * volume * Math.min(1, frame / 551.25));
    }
}
