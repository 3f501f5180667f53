/*
 * Fades a held tone. next() returns 1 until a release is seen, then falls linearly: release(4)
 * gives 1, 0.75, 0.5 and 0.25, after which finished() is true. Later releases are ignored.
 */
package com.valvonia.riyaz;

public final class SustainEnvelope {
    private volatile int requested = -1;
    private int remaining = -1, total;

    public void release(int frames) { requested = Math.max(1, frames); }
    public float next() {
        int requested = this.requested;
        if (requested >= 0 && remaining < 0) {
            remaining = requested;
            total = requested;
        }
        if (remaining < 0) return 1f;
        float value = remaining / (float) total;
        if (remaining > 0) remaining--;
        return value;
    }
    public boolean finished() { return remaining == 0; }
}
