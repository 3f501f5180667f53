package com.valvonia.riyaz;

/** Pitch estimator based on a cumulative-mean normalized difference function. */
public final class NativePitch {
    private NativePitch() {}

    public static double detect(float[] buffer, int sampleRate) {
        // shortestLag is about 3000 Hz and longestLag about 55 Hz. longestLag is capped at n − 2
        // so i + lag stays inside the buffer. At 44100 Hz they are 14 and 801.
        int n = buffer.length / 2, shortestLag = Math.max(2, sampleRate / 3000);
        int longestLag = Math.min(n - 2, sampleRate / 55); double power = 0;
        for (float value : buffer) power += value * value;
        // A mean square below 2e-5 counts as silence, and -1 means no pitch.
        if (power / buffer.length < 2e-5) return -1;
        double[] nsdf = new double[longestLag + 2]; int peak = -1; double energy = 0;
        for (int lag = 1; lag <= longestLag; lag++) {
            double dot = 0;
            for (int i = 0; i < n; i++) { double difference = buffer[i] - buffer[i + lag]; dot += difference * difference; }
            energy += dot; double value = energy == 0 ? 1 : dot * lag / energy; nsdf[lag] = value;
            // The first dip below 0.15 that stops falling wins. Because peak ≥ shortestLag + 1 ≥ 3,
            // the neighbours peak − 1 and peak + 1 stay in range.
            if (lag > shortestLag + 1 && nsdf[lag - 1] < 0.15 && value >= nsdf[lag - 1]) { peak = lag - 1; break; }
        }
        if (peak < 0) return -1; double left = nsdf[peak - 1], middle = nsdf[peak], right = nsdf[peak + 1];
        // Parabolic refinement is applied: left 0.2, middle 0.1 and right 0.12 give a shift of
        // +1/3. At 44100 Hz with peak 100, that yields about 439.5 Hz.
        double x = 2 * middle - left - right, shift = x == 0 ? 0 : (right - left) / (2 * x);
        shift = Math.max(-1, Math.min(1, shift)); return sampleRate / (peak + shift);
    }

    /**
     * The octave argument counts semitones. For example, 440 Hz against tonic 220 with octave 12
     * gives 0 cents.
     */
    public static double cents(double hz, double tonic, int octave) {
        return 1200 * Math.log(hz / (tonic * Math.pow(2, octave / 12.0))) / Math.log(2);
    }

    /**
     * Rounds to the nearest semitone from the tonic, so 330 Hz over 220 Hz gives 7.
     */
    public static int step(double hz, double tonic) {
        return (int) Math.round(12 * Math.log(hz / tonic) / Math.log(2));
    }

    public static Swara swara(int semitone) {
        // floorMod and floorDiv send negative steps down an octave. For example, -1 gives index 6
        // in octave -1.
        int chromatic = Math.floorMod(semitone, 12);
        return new Swara(new int[] {0,1,1,2,2,3,3,4,5,5,6,6}[chromatic], new int[] {0,-1,0,-1,0,0,1,0,-1,0,-1,0}[chromatic], Math.floorDiv(semitone, 12));
    }
}
