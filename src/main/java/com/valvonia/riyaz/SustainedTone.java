/*
 * Plays one voice as a held note through its own streaming AudioTrack until released. start()
 * spawns a thread that renders the voice through the envelope in 256-frame blocks of clipped
 * 16-bit PCM. Meanwhile glide() bends the pitch over 100 ms and release() starts the fade, both
 * called from other threads. The render loop ends only when the envelope finishes, so every
 * started tone needs a release() call.
 */
package com.valvonia.riyaz;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

final class SustainedTone {
    private final AudioVoice voice;
    private final float volume;
    private final SustainEnvelope envelope = new SustainEnvelope();

    SustainedTone(AudioVoice voice, float volume) {
        this.voice = voice;
        this.volume = Math.max(0, Math.min(1, volume));
    }
    void glide(double hz) { voice.glide(hz, 100); }
    /**
     * Converts milliseconds to frames at AudioEngine.SR; at 48000 Hz, 250 ms gives 12000 frames.
     */
    void release(int milliseconds) { envelope.release((int) (milliseconds * AudioEngine.SR / 1_000.0)); }

    void start() {
        new Thread(() -> {
            AudioTrack track = null;
            try {
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setAudioFormat(new AudioFormat.Builder().setSampleRate(AudioEngine.SR)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(Math.max(2_048,
                                AudioTrack.getMinBufferSize(AudioEngine.SR, AudioFormat.CHANNEL_OUT_MONO,
                                        AudioFormat.ENCODING_PCM_16BIT))).build();
                track.play();
                var block = new short[256];
                long written = 0;
                while (!envelope.finished()) {
                    int count = 0;
                    while (count < block.length && !envelope.finished()) {
                        double value = voice.next() * envelope.next() * volume;
                        // Clipping to ±0.98 keeps peaks just under full scale before the
                        // conversion to short.
                        value = Math.max(-0.98, Math.min(0.98, value));
                        block[count++] = (short) (value * Short.MAX_VALUE);
                    }
                    for (int offset = 0; offset < count; ) {
                        // A blocking write can accept fewer frames than asked, so the loop
                        // resubmits the rest; a negative error code abandons playback.
                        int result = track.write(block, offset, count - offset, AudioTrack.WRITE_BLOCKING);
                        if (result < 0) return;
                        offset += result;
                        written += result;
                    }
                }
                // Let the written frames finish playing, for at most 700 ms.
                long deadline = SystemClock.elapsedRealtime() + 700;
                // The playback head is an unsigned 32-bit frame count, so it is masked before it
                // is compared with written.
                while (written > (track.getPlaybackHeadPosition() & 0xffff_ffffL) &&
                        SystemClock.elapsedRealtime() < deadline) Thread.sleep(4);
            } catch (Exception ignored) {
            } finally {
                if (track != null) try {
                    track.stop();
                    track.release();
                } catch (Exception ignored) {}
            }
        }, "Held swara").start();
    }
}
