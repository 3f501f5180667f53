/*
 * Maps raw section keys to display names, filters by display name and gives each section a sort
 * position.
 */
package com.valvonia.riyaz;

/** Display names and ordering for practice sections. */
final class RagaPracticeSections {
    static final String[] NAMES = { "Valvonia", "Composition", "Vistaar", "Taan", "Songs" };

    /**
     * Any key not listed, including unknown ones, maps to "Valvonia".
     */
    static String of(String section) {
        // A null section throws NullPointerException, as any switch on a null String does.
        switch(section) {
            case "vistar": return "Vistaar";
            case "taan": return "Taan";
            case "song": return "Songs";
            case "phrase": return "Phrase practice";
            case "composition": return "Composition";
            default: return "Valvonia";
        }
    }

    static boolean matches(String filter, String section) {
        return filter.isEmpty() || filter.equals(of(section));
    }

    static int order(String section) {
        String name = of(section);
        // Unlisted names sort last: "phrase" gives "Phrase practice", absent from NAMES, so order
        // returns 5, after "Songs" at 4.
        for(int i = 0; i < NAMES.length; i++) if(name.equals(NAMES[i])) return i;
        return NAMES.length;
    }
}
