/*
 * Converts between step ordinals and audio frame positions at a given tempo.
 */
package com.valvonia.riyaz;

/** Frame-accurate quarter-note tempo: 22050 * 60 / (quarter BPM * subdivision). */
public final class RhythmTiming {
    public static long frame(long quarterPulse, int quarterBpm, int subdivision) {
        int bpm = Math.max(30, Math.min(300, quarterBpm)), units = Math.max(1, Math.min(4, subdivision));
        return Math.round(quarterPulse * AudioEngine.SR * 60.0 / (bpm * units));
    }

    /** Largest quarter-note ordinal whose first frame has begun. */
    public static long step(long frame, int quarterBpm, int subdivision) {
        // The floating estimate can be one off after rounding, so the loops walk it until frame(q)
        // <= frame < frame(q+1); negative frames give 0.
        long quarter = Math.max(0, (long)Math.floor((double)frame * quarterBpm * subdivision / (AudioEngine.SR * 60.0)));
        while(frame(quarter + 1, quarterBpm, subdivision) <= frame) quarter++;
        while(quarter > 0 && frame(quarter, quarterBpm, subdivision) > frame) quarter--;
        return quarter;
    }
}
