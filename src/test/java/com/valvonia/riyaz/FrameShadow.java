/*
 * Stands in for the native short write of AudioTrack so that playback runs under tests. Every
 * write sleeps briefly, copies samples into a shared growing buffer and advances a frame counter
 * that getPlaybackHeadPosition reports. reset clears the buffer between tests.
 */
package com.valvonia.riyaz;

import android.media.AudioTrack;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's part of AudioTrack that Robolectric lacks: a short[] write. Frames count as played
 * as soon as they are written, and every sample is kept for the test to look at.
 */
@Implements(AudioTrack.class)
public class FrameShadow extends ShadowAudioTrack {
    /**
     * Holds valid samples only up to total; the rest of the array is spare capacity.
     */
    static short[] samples = new short[0];
    static int total;
    /**
     * Counts every written frame, including those past the 60 s kept in samples, so the play head
     * keeps moving.
     */
    private volatile int frames;

    static synchronized void reset() { samples = new short[0]; total = 0; }

    /** Paces a blocking write at about ten times the real rate; only the first 60 s of audio are kept. */
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        try { Thread.sleep(1); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        // total is read outside the lock. Once 60 s of samples are stored, later writes are
        // counted but not copied.
        if (total < AudioEngine.SR * 60) synchronized (FrameShadow.class) {
            // Grows to twice what is needed, at least 4096: from empty, a 1000-sample write
            // allocates 4096.
            if (total + size > samples.length) samples = Arrays.copyOf(samples, Math.max(4096, (total + size) * 2));
            System.arraycopy(data, offset, samples, total, size);
            total += size;
        }
        frames += size;
        return size;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() { return frames; }
}
