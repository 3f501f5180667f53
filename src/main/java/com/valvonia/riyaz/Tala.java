/*
 * Describes a tala as a list of anga group sizes, whose sum is stored as the beat count. The fixed
 * tala list is searched by name, and other code can ask which beats open a group or get a
 * printable grouping.
 */
package com.valvonia.riyaz;

/** A tala made of anga groups, with its jati and total beat count. */
public final class Tala {
    public static final Tala COMMON = new Tala("Metronome", "", 4);
    /**
     * Order matters: named() falls back to the first entry, Adi, for any name not found here.
     */
    public static final Tala[] ALL = {
        new Tala("Adi", "Chatusra Triputa", 4, 2, 2),
        new Tala("Dhruva", "Chatusra", 4, 2, 4, 4),
        new Tala("Matya", "Chatusra", 4, 2, 4),
        new Tala("Rupaka", "Chatusra", 2, 4),
        new Tala("Jhampa", "Misra", 7, 1, 2),
        new Tala("Triputa", "Tisra", 3, 2, 2),
        new Tala("Ata", "Khanda", 5, 5, 2, 2),
        new Tala("Eka", "Chatusra", 4)
    };

    public final String name;
    public final String jati;
    public final int beats;
    public final int[] groups;

    /**
     * The group array is cloned, so later changes to the caller's array do not reach this tala.
     * Any group below 1 throws. An empty group list is accepted and gives 0 beats.
     */
    public Tala(String name, String jati, int... groups) {
        this.name = name;
        this.jati = jati;
        this.groups = groups.clone();
        int count = 0;
        for (int g : groups) {
            if (g < 1) throw new IllegalArgumentException("Invalid tala");
            count += g;
        }
        beats = count;
    }

    /**
     * Matching is exact and case-sensitive. A null or unknown name returns Adi rather than null.
     */
    public static Tala named(String name) {
        for (Tala t : ALL) if (t.name.equals(name)) return t;
        return ALL[0];
    }

    /**
     * Anga starts are the running sums of the earlier groups. For Adi (4, 2, 2) that is beats 0, 4
     * and 6, so beat 8 returns false.
     */
    public boolean startsAnga(int beat) {
        int start = 0;
        for (int g : groups) {
            if (beat == start) return true;
            start += g;
        }
        return false;
    }

    /**
     * For Adi this gives "4 + 2 + 2".
     */
    public String grouping() {
        StringBuilder out = new StringBuilder();
        for (int g : groups) {
            if (out.length() > 0) out.append(" + ");
            out.append(g);
        }
        return out.toString();
    }

}
