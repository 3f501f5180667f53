/*
 * Maps every written swara of an exercise onto the notes of a raga and returns a new exercise with
 * the same metadata, sections and phrases. Both entry points first reduce each raga path to its
 * distinct pitch classes through steps. Then adapt walks all notes in order, carrying the last
 * step and the current direction across phrases, so that each note can take its pitch from the up
 * list or the down list.
 */
package com.valvonia.riyaz;

import com.valvonia.riyaz.NativeLibrary.Exercise;
import com.valvonia.riyaz.NativeLibrary.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Re-pitches an exercise onto a raga. Each swara keeps its step in the written seven-step pattern
 * (octave × 7 + degree) and takes the raga note at that step, wrapping into the next octave when
 * the raga has fewer notes. Holds, rests, meend, beats and the section and phrase shape are kept.
 */
final class RagaPractice {
    private RagaPractice() {}

    /**
     * Both directions get the same note list, so the direction tracking in adapt changes nothing
     * here.
     */
    static Exercise adaptScale(Exercise exercise, List<Swara> scale) { return adapt(exercise, steps(scale), steps(scale)); }

    /**
     * A rising step takes the ascending path's notes and a falling step the descending path's; a
     * repeated step keeps the direction, and each section after the first opens descending.
     */
    static Exercise adaptPaths(Exercise exercise, List<Swara> up, List<Swara> down) { return adapt(exercise, steps(up), steps(down)); }

    /** The distinct notes of a path within one octave, lowest first. */
    private static List<Swara> steps(List<Swara> path) {
        TreeMap<Integer, Swara> byPitch = new TreeMap<>();
        // Keyed by chromatic % 12, so the first note of each pitch class wins and its other
        // octaves are dropped; the TreeMap orders the keys lowest first. The octave is set to 0
        // because adapt derives it from the step.
        for (Swara note : path) if (!note.hold && !note.rest) byPitch.putIfAbsent(note.chromatic % 12, new Swara(note.degree, note.variant, 0));
        if (byPitch.isEmpty()) throw new IllegalArgumentException("The raga needs swaras");
        return new ArrayList<>(byPitch.values());
    }

    private static Exercise adapt(Exercise base, List<Swara> up, List<Swara> down) {
        Exercise copy = new Exercise(); copy.id = base.id; copy.title = base.title; copy.source = base.source; copy.layout = base.layout;
        copy.difficulty = base.difficulty; copy.tradition = base.tradition; copy.category = base.category; copy.tala = base.tala; copy.owner = base.owner;
        // Integer.MIN_VALUE means no note has been seen yet, so the first note keeps the starting
        // direction.
        boolean rising = true; int last = Integer.MIN_VALUE;
        for (Section section : base.sections) {
            Section adapted = new Section(); adapted.name = section.name; adapted.lyrics = section.lyrics;
            // Only the first section starts rising; every later one starts descending with no
            // previous step.
            if (!copy.sections.isEmpty()) { rising = false; last = Integer.MIN_VALUE; }
            for (List<Swara> phrase : section.phrases) {
                List<Swara> notes = new ArrayList<>();
                for (Swara note : phrase) {
                    Swara out = note;
                    if (!note.hold && !note.rest) {
                        int step = note.octave * 7 + note.degree;
                        if (last != Integer.MIN_VALUE && step != last) rising = step > last;
                        last = step;
                        List<Swara> scale = rising ? up : down;
                        // With five raga notes, step 9 (octave 1, degree 2) takes note 9 mod 5 = 4
                        // in octave 9 / 5 = 1. Step -4 takes note 1 in octave -1, because floorMod
                        // and floorDiv round toward minus infinity. The octave is then clamped to
                        // -2..2.
                        Swara pick = scale.get(Math.floorMod(step, scale.size()));
                        out = new Swara(pick.degree, pick.variant, Math.max(-2, Math.min(2, Math.floorDiv(step, scale.size()))));
                        out.meend = note.meend; out.beatParts = note.beatParts; out.beatPart = note.beatPart; out.beatIndex = note.beatIndex;
                    }
                    // Holds and rests are added as the same instances the source phrase holds.
                    // Every note also goes into the flat notes list, in playing order.
                    notes.add(out); copy.notes.add(out);
                }
                adapted.phrases.add(notes);
            }
            copy.sections.add(adapted);
        }
        return copy;
    }
}
