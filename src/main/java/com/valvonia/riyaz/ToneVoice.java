/*
 * Generates a tone by additive synthesis: each harmonic is a sine kept as a sin/cos pair and
 * rotated forward one step per sample. The pitch is read from pitch.next() on every sample and can
 * be retargeted through glide(). The step sizes follow it only every 32 frames. The timbre string
 * chooses the harmonic weights and the attack length.
 */
package com.valvonia.riyaz;

public final class ToneVoice implements AudioVoice {
    private final GlidePitch pitch;
    private final double attack;
    private final double[] weights, sin, cos, sinStep, cosStep;
    private double hz;
    private long frame, samples;

    public ToneVoice(double hz, String timbre) {
        this.hz = hz;
        this.pitch = new GlidePitch(hz);
        double[] all = timbre.equals("harmonium")
            ? new double[]{1, .65, .42, .28, .19, .13, .09, .06}
            : new double[]{1, .55, .3, .2, .12, .08};
        int count = 0;
        while (count < all.length && (count + 1) * hz < AudioEngine.SR * .45) count++;
        weights = new double[count];
        System.arraycopy(all, 0, weights, 0, count);
        sin = new double[count];
        cos = new double[count];
        sinStep = new double[count];
        cosStep = new double[count];
        for (int i = 0; i < count; i++) {
            // Each oscillator starts at phase zero, with sin at 0 and cos at 1.
            cos[i] = 1;
            double step = 2 * Math.PI * hz * (i + 1) / AudioEngine.SR;
            sinStep[i] = Math.sin(step);
            cosStep[i] = Math.cos(step);
        }
        // The attack is counted in frames: 0.018 s for harmonium and 0.055 s otherwise.
        attack = AudioEngine.SR * (timbre.equals("harmonium") ? 0.018 : 0.055);
    }

    @Override
    public void glide(double frequency, int frames) { pitch.target(frequency, frames); }

    @Override
    public float next() {
        hz = pitch.next();
        // Recomputing sin/cos only every 32 frames means a pitch change can take up to 31 samples
        // to take effect.
        if (frame++ % 32 == 0) {
            for (int i = 0; i < sin.length; i++) {
                double step = 2 * Math.PI * hz * (i + 1) / AudioEngine.SR;
                sinStep[i] = Math.sin(step);
                cosStep[i] = Math.cos(step);
            }
        }
        double out = 0;
        for (int i = 0; i < sin.length; i++) {
            // A harmonic pushed above the 0.45 limit by a glide is muted but still rotated, so its
            // phase stays continuous if it drops back below the limit.
            if (hz * (i + 1) < AudioEngine.SR * .45) out += weights[i] * sin[i];
            double s = sin[i];
            // This applies the angle-addition formulas, rotating (sin, cos) by one step of the
            // harmonic's angle.
            sin[i] = s * cosStep[i] + cos[i] * sinStep[i];
            cos[i] = cos[i] * cosStep[i] - s * sinStep[i];
        }
        // Output is scaled by 0.25 and faded in linearly over the attack frames.
        return (float) (out * .25 * Math.min(1, samples++ / attack));
    }

    public long frames() { return samples; }
}
