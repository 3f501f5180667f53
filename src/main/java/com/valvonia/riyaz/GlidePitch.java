/*
 * Moves a frequency toward a target in equal steps of log frequency, one step per `next()` call,
 * so the pitch ratio between samples stays constant.
 */
package com.valvonia.riyaz;

public final class GlidePitch {
  private double target;
  private double current;
  private int remaining;

  public GlidePitch(double frequency) {
    target = current = Math.log(frequency);
  }

  public synchronized void target(double frequency, int durationMilliseconds) {
    if (!Double.isFinite(frequency) || frequency <= 0) return;
    target = Math.log(frequency);
    // Glide length in samples at 22050 Hz.
    remaining = Math.max(1, durationMilliseconds * AudioEngine.SR / 1000);
  }

  public synchronized double next() {
    if (remaining > 0) {
      // Dividing what is left by the steps left gives equal increments: a gap of 3 over 3 steps
      // moves 1 each time.
      current += (target - current) / remaining;
      --remaining;
    }
    return Math.exp(current);
  }
}
