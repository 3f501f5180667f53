/*
 * Per-sample sound source the engine mixes, with glide over frames.
 */
package com.valvonia.riyaz;

interface AudioVoice {
    float next();

    void glide(double frequency, int frames);
}
