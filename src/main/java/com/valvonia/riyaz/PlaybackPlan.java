/*
 * Holds the settings for one playback: a copied, unmodifiable note list, clamped tempo, division
 * and cents, tonic, thaat, instrument flags, tala and an optional play order. Cursor walks a plan
 * step by step and returns an Event for each step, with an optional count-in first. Each Event
 * carries the note index, start frame, length in frames, click, strong-beat and anga flags, and
 * tala beat. The tanpura fields are the only mutable state and are set through withTanpura.
 */
package com.valvonia.riyaz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaybackPlan {
    public final List<Swara> notes; public final int bpm, division, tonic, cents, thaat;
    public boolean tanpura = false; public String tanpuraFirst = "Pa"; public int tanpuraVolume = 35;
    public final String instrument; public final boolean sound, metro, loop; public final Tala tala;
    public final int beatOffset;
    /**
     * When non-null, playback steps through this array of note indices instead of the list order.
     */
    public final int[] order;
    public PlaybackPlan(List<Swara> notes, int bpm, int division, int tonic, int thaat, String instrument, boolean sound, boolean metro, boolean loop) {
        this(notes,bpm,division,tonic,thaat,instrument,sound,metro,loop,Tala.COMMON,0);
    }

    public PlaybackPlan(List<Swara> notes, int bpm, int division, int tonic, int thaat, String instrument, boolean sound, boolean metro, boolean loop, Tala tala) {
        this(notes,bpm,division,tonic,thaat,instrument,sound,metro,loop,tala,0);
    }

    public PlaybackPlan(List<Swara> notes, int bpm, int division, int tonic, int thaat, String instrument, boolean sound, boolean metro, boolean loop, Tala tala, int cents) {
        this(notes,bpm,division,tonic,thaat,instrument,sound,metro,loop,tala,cents,null,0);
    }

    public PlaybackPlan(List<Swara> notes, int bpm, int division, int tonic, int thaat, String instrument, boolean sound, boolean metro, boolean loop, Tala tala, int cents, int[] order, int beatOffset) {
        // order is cloned, so later changes to the caller's array do not reach the plan.
        this.order=order==null?null:order.clone(); this.beatOffset=beatOffset;
        if (notes.isEmpty()) throw new IllegalArgumentException("Choose an valvonia"); this.notes = Collections.unmodifiableList(new ArrayList<>(notes));
        // bpm is held to 30–300, division to 1–4 and cents to ±50. Tonic and thaat are stored
        // unchecked.
        this.bpm = Math.max(30, Math.min(300, bpm)); this.division = Math.max(1, Math.min(4, division)); this.tonic = tonic; this.cents=Math.max(-50,Math.min(50,cents)); this.thaat = thaat;
        this.instrument = instrument; this.sound = sound; this.metro = metro; this.loop = loop; this.tala=tala==null?Tala.COMMON:tala;
    }
    public PlaybackPlan withTanpura(boolean enabled, String first, int volume){tanpura=enabled;tanpuraFirst=first;tanpuraVolume=volume;return this;}
    /**
     * Cents scale the pitch by 2^(cents/1200); 50 cents raises it by about 2.9%.
     */
    public double frequency(Swara note){return note.frequency(tonic,thaat)*Math.pow(2,cents/1200.0);}

    public static final class Event { public final int index, rounds, count, frames, beat, talaBeats; public final long startFrame; public final boolean click, strong, angaStart; public final String talaName;
        Event(int index, int rounds, int count, int frames, long startFrame, boolean click, boolean strong, boolean angaStart, int beat, Tala tala){this.index=index;this.rounds=rounds;this.count=count;this.frames=frames;this.startFrame=startFrame;this.click=click;this.strong=strong;this.angaStart=angaStart;this.beat=beat;talaBeats=tala.beats;talaName=tala.name;} }

    public static final class Cursor { public int next, rounds, remaining; private boolean countRequested, initialized; private long steps = 0, written = 0; private int lastDivision = 0, lastSize = 0; private String lastTala = ""; private double exact = 0;
        /**
         * remaining is set to 4 here, but the first advance replaces it with the tala's beat
         * count.
         */
        public Cursor(int next, boolean count){this.next=Math.max(0,next);this.remaining=count?4:0;countRequested=count;}
        public Event advance(PlaybackPlan plan) {
            if(!initialized){initialized=true;remaining=countRequested?plan.tala.beats:0;}
            boolean countingIn=remaining>0;
            int size=plan.order==null?plan.notes.size():plan.order.length;
            // If the plan's length changed, next is pulled back inside it. At the end a looping
            // plan wraps and counts a round; otherwise null ends playback. The end is not checked
            // during the count-in.
            if(lastSize!=0&&lastSize!=size) next=Math.min(next,size-1); lastSize=size; if(!countingIn && next>=size){ if(!plan.loop) return null; next=0; rounds++; }
            // Changing the division or tala restarts the step counter, so beats realign from zero.
            if(lastDivision!=plan.division||!lastTala.equals(plan.tala.name)){steps=0;lastDivision=plan.division;lastTala=plan.tala.name;}
            // A count-in step repeats the current note without moving next.
            long before=written;int chosen=countingIn?Math.min(next,size-1):next++;int noteIndex=plan.order==null?chosen:plan.order[chosen];Swara note=plan.notes.get(noteIndex); boolean rhythmic=!countingIn&&note.beatParts>0;
            // One minute of frames, divided by tempo and by the parts of this step
            double frames=AudioEngine.SR*60.0/plan.bpm/(countingIn?1:rhythmic?note.beatParts:plan.division);
            // exact keeps the fractional running total and written is its rounded value, so each
            // event's length is a difference of rounded totals and error never builds up: steps of
            // 1000.4 frames give 1000, 1001, 1000. Count-in values run from the beat count down to
            // 1, so with 16 beats the displayed beat goes 0, 1, 2 and on, shifted by beatOffset.
            written=Math.round(exact+=frames);int countValue=countingIn?remaining--:0;long stepIndex=rhythmic?note.beatIndex:(steps/plan.division)%plan.tala.beats;int displayBeat=(int)((countingIn?plan.tala.beats-countValue:stepIndex)+plan.beatOffset)%plan.tala.beats;
            // Every count-in step clicks. Otherwise a click needs metro and falls on the first
            // part of a beat. Only real steps advance steps.
            boolean click=countingIn||plan.metro&&(rhythmic?note.beatPart==0:steps%plan.division==0),strong=displayBeat==0,anga=plan.tala.startsAnga(displayBeat);if(!countingIn)steps++;
            return new Event(noteIndex,rounds,countValue,(int)(written-before),before,click,strong,anga,displayBeat,plan.tala);
        }
    }
}
