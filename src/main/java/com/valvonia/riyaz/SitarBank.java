/*
 * Loads looping sitar recordings from app assets and plays them back at any pitch. The constructor
 * reads a JSON manifest, decodes each listed WAV file's data chunk into floats and turns its loop
 * points from seconds into frames. voice() picks the recording nearest the requested pitch and
 * wraps it in a SampleVoice, which resamples that recording and loops between those points.
 */
package com.valvonia.riyaz;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class SitarBank {
    /**
     * One decoded recording: its recorded pitch in hertz, mono samples scaled to [-1, 1), and the
     * loop's first frame and exclusive end frame.
     */
    static final class Sample { double hz; float[] pcm; int start, end; }
    final List<Sample> samples = new ArrayList<>();

    SitarBank(Context context) throws Exception {
        JSONArray manifest;
        try (var input = context.getAssets().open("sitar/samples.json")) {
            manifest = new JSONArray(NativeLibrary.read(input, 10_000));
        }
        for (int i = 0; i < manifest.length(); i++) {
            var item = manifest.getJSONObject(i);
            var sample = new Sample();
            sample.hz = item.getDouble("hz");
            byte[] wav;
            try (var input = context.getAssets().open("sitar/" + item.getString("file"))) {
                var output = new ByteArrayOutputStream();
                var chunk = new byte[4096];
                for (int n; (n = input.read(chunk)) != -1; ) output.write(chunk, 0, n);
                wav = output.toByteArray();
            }
            var buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            // Walk the RIFF chunks after the 12-byte header until the PCM "data" chunk.
            for (int position = 12; position + 8 <= wav.length; ) {
                var chunk = new String(wav, position, 4, StandardCharsets.US_ASCII);
                int size = buffer.getInt(position + 4);
                if (size < 0 || position + 8 + size > wav.length) throw new IOException("Invalid sample");
                if (chunk.equals("data")) {
                    // Samples are 16-bit little-endian, two bytes each, and dividing by 32768
                    // keeps them in [-1, 1); an odd trailing byte is dropped.
                    sample.pcm = new float[size / 2];
                    for (int n = 0; n < sample.pcm.length; n++) sample.pcm[n] = buffer.getShort(position + 8 + n * 2) / 32768f;
                    break;
                }
                // RIFF pads odd-sized chunks to an even length, hence the extra byte.
                position += 8 + size + (size & 1);
            }
            if (sample.pcm == null) throw new IOException("Missing sample");
            sample.start = (int) Math.round(item.getDouble("loopStart") * AudioEngine.SR);
            // Loop points arrive in seconds, so a loopStart of 0.5 at 44100 frames per second
            // becomes frame 22050; the end is clamped to the decoded length.
            sample.end = Math.min(sample.pcm.length, (int) Math.round(item.getDouble("loopEnd") * AudioEngine.SR));
            if (sample.start < 0 || sample.end <= sample.start) throw new IOException("Invalid sample loop");
            samples.add(sample);
        }
    }

    AudioVoice voice(double hz) {
        // Distance is the absolute log ratio, so an octave up and an octave down count the same.
        // For 300 Hz, a 220 Hz recording scores 0.31 and a 440 Hz one scores 0.38, so 220 wins.
        // Ties keep the earlier entry, and an empty bank throws here.
        var nearest = samples.get(0);
        for (var sample : samples) {
            if (Math.abs(Math.log(hz / sample.hz)) < Math.abs(Math.log(hz / nearest.hz))) nearest = sample;
        }
        return new SampleVoice(nearest, hz);
    }

    private static final class SampleVoice implements AudioVoice {
        final Sample sample;
        final GlidePitch pitch;
        double position;
        SampleVoice(Sample sample, double hz) { this.sample = sample; this.pitch = new GlidePitch(hz); }
        @Override public void glide(double hz, int milliseconds) { pitch.target(hz, milliseconds); }
        @Override public float next() {
            // Playback starts at frame 0, so the part before loopStart sounds once; the modulo
            // keeps the position inside the loop even when one step is longer than the loop.
            if (position >= sample.end) position = sample.start + ((position - sample.start) % (sample.end - sample.start));
            int floor = (int) position, next = floor + 1 >= sample.end ? sample.start : floor + 1;
            double fraction = position - floor;
            float gain = 0.80f;
            float value = (float) (sample.pcm[floor] * (1 - fraction) + sample.pcm[next] * fraction) * gain;
            // If pitch.next() yields 330 for a 220 Hz recording, the position advances 1.5 frames
            // per output sample.
            position += pitch.next() / sample.hz;
            return value;
        }
    }
}
