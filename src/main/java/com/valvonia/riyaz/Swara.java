/*
 * Models one note of sargam notation: a Hindustani swara that is lowered, natural or raised, a
 * numbered Carnatic swara, or a rest or hold marker. parse() turns a text token into a Swara and
 * encode() writes it back. label() renders degree names in the listed scripts, and frequency()
 * maps a note to hertz from a tonic semitone and an optional thaat row of VARIANTS. Constructors
 * reject degrees outside 0 to 6, octaves outside -2 to 2, and variants a degree cannot take.
 */
package com.valvonia.riyaz;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Swara symbols in several scripts, tuning variants, and octave offsets. */
public final class Swara {
    public static final String DEGREES = "SRGMPDN";
    /**
     * Semitones above Sa for each degree, in DEGREES order; chromatic adds the variant, so lowered
     * Re is 1.
     */
    public static final int[] OFFSETS = {0, 2, 4, 5, 7, 9, 11};
    public static final String[] THAATS = {
            "As written", "Bilawal", "Kalyan", "Khamaj", "Bhairav", "Poorvi",
            "Marwa", "Kafi", "Asavari", "Bhairavi", "Todi"};
    public static final String[] LANGUAGE_NAMES = {
            "English", "हिन्दी · Hindi", "ಕನ್ನಡ · Kannada", "বাংলা · Bengali",
            "తెలుగు · Telugu", "தமிழ் · Tamil", "മലയാളം · Malayalam",
            "मराठी · Marathi", "ગુજરાતી · Gujarati", "\u0a2a\u0a70\u0a1c\u0a3e\u0a2c\u0a40 \u00b7 Punjabi",
            "\u0b13\u0b21\u0b3c\u0b3f\u0b06 \u00b7 Odia", "\u0985\u09b8\u09ae\u09c0\u09af\u09bc\u09be \u00b7 Assamese"};
    public static final String[][] LABELS = {
        {"Sa", "Re", "Ga", "Ma", "Pa", "Dha", "Ni"},
        {"सा", "रे", "ग", "म", "प", "ध", "नि"},
        {"ಸ", "ರೆ", "ಗ", "ಮ", "ಪ", "ಧ", "ನಿ"},
        {"সা", "রে", "গা", "মা", "পা", "ধা", "নি"},
        {"స", "రే", "గ", "మ", "ప", "ధ", "ని"},
        {"ஸ", "ரே", "க", "ம", "ப", "த", "நி"},
        {"സ", "രേ", "ഗ", "മ", "പ", "ധ", "നി"},
        {"सा", "रे", "ग", "म", "प", "ध", "नि"},
        {"સા", "રે", "ગ", "મ", "પ", "ધ", "નિ"},
        {"ਸਾ", "ਰੇ", "ਗ", "ਮ", "ਪ", "ਧ", "ਨਿ"},
        {"ସା", "ରେ", "ଗ", "ମ", "ପ", "ଧ", "ନି"},
        {"সা", "ৰে", "গা", "মা", "পা", "ধা", "নি"}};
    private static final String[] RI = {
            "Ri", "रि", "ರಿ", "রি", "రి", "ரி", "രി", "रि", "રિ", "ਰਿ", "ରି", "ৰি"};

    /**
     * degree indexes DEGREES, variant is -1, 0 or 1, octave shifts by twelve semitones, and
     * chromatic is the semitone above Sa within one octave.
     */
    public final int degree, variant, octave, chromatic, carnaticNumber;
    public final boolean carnatic, rest, hold;
    public boolean meend = false;
    public int beatParts = 0;
    public int beatPart = 0;
    public int beatIndex = 0;

    private Swara(int kind) { degree = variant = octave = chromatic = carnaticNumber = 0; carnatic = false; rest = kind == 1; hold = kind == 2; }

    public Swara(int degree, int variant, int octave) {
        // Only degrees 1, 2, 5 and 6 may be lowered and only degree 3 raised; this matches the
        // lower-case letters and the ^ mark that parse accepts.
        if (degree < 0 || degree > 6 || octave < -2 || octave > 2 || variant < -1 || variant > 1 ||
                (variant == 1 && degree != 3) ||
                (variant == -1 && degree != 1 && degree != 2 && degree != 5 && degree != 6)) {
            throw new IllegalArgumentException("Invalid swara variant or octave");
        }
        this.degree = degree; this.variant = variant; this.octave = octave;
        this.chromatic = OFFSETS[degree] + variant; this.carnaticNumber = 0;
        carnatic = false; hold = false; rest = false;
    }

    private Swara(int degree, int number, int octave, boolean carnatic) {
        if (degree < 0 || degree > 6 || octave < -2 || octave > 2) {
            throw new IllegalArgumentException("Invalid Carnatic swara");
        }
        // Sa and Pa must have number 0, Ma must have 1 or 2, and the other degrees 1 to 3.
        if (degree == 0 || degree == 4 ? number != 0 : degree == 3 ? number < 1 || number > 2 : number < 1 || number > 3) {
            throw new IllegalArgumentException("Invalid Carnatic variant");
        }
        this.degree = degree; variant = 0; this.octave = octave; carnaticNumber = number;
        // For example, G2 gives 2 + 1 = 3 and D1 gives 1 + 7 = 8.
        this.chromatic = degree == 0 ? 0 : degree == 4 ? 7 : degree == 1 ? number : degree == 2 ? number + 1 : degree == 3 ? number + 4 : degree == 5 ? number + 7 : number + 8;
        this.carnatic = true; hold = false; rest = false;
    }

    public static Swara carnatic(int degree, int number, int octave) { return new Swara(degree, number, octave, true); }
    public static Swara hold() { return new Swara(2); }

    public static String label(int degree, int language, boolean compact) {
        if (language < 0 || language >= LABELS.length) language = 0;
        if (!compact) return LABELS[language][degree];
        // Compact English uses single letters; compact forms in other scripts swap Re for the Ri
        // spelling.
        return language == 0 ? String.valueOf(DEGREES.charAt(degree))
                : degree == 1 ? RI[language] : LABELS[language][degree];
    }

    public static Swara parse(String token) {
        if (token.startsWith("(")) {
            var base = parse(token.substring(1));
            if (base.rest || base.hold) throw new IllegalArgumentException("Meend must lead to a swara");
            base.meend = true;
            return base;
        }
        token = token.replace('\u2019', '\'').replace('\u2018', '\'');
        if (token.equals("-")) return new Swara(1);
        if (token.equals(",") || token.equals("~")) return hold();
        Matcher matcher = Pattern.compile("^('*)([SRGMPDNrgdn])([123]?)(\\^?)([',]*)$")
                .matcher(token);
        if (!matcher.matches()) throw new IllegalArgumentException("Invalid swara: " + token);
        String low = matcher.group(1), high = matcher.group(5);
        if ((!low.isEmpty() && !high.isEmpty()) || (high.contains("'") && high.contains(","))) {
            throw new IllegalArgumentException("Use lower octave marks before, or higher octave marks after; not both");
        }
        // Leading apostrophes lower the octave, trailing apostrophes raise it, and trailing commas
        // lower it. So 'g is lowered Ga one octave down and M^'' is raised Ma two octaves up. More
        // than two marks passes the regex but makes the constructor throw.
        int octave = !low.isEmpty() ? -low.length() : high.contains(",") ? -high.length() : high.length();
        char raw = matcher.group(2).charAt(0);
        int degree = DEGREES.indexOf(Character.toUpperCase(raw));
        String carnaticNumber = matcher.group(3);
        if (!carnaticNumber.isEmpty()) {
            // A numbered letter must be upper case and carry no ^, so R2 is Carnatic Re while r2
            // and M1^ are rejected.
            if (Character.isLowerCase(raw) || !matcher.group(4).isEmpty()) {
                throw new IllegalArgumentException("Invalid Carnatic variant");
            }
            return Swara.carnatic(degree, Integer.parseInt(carnaticNumber), octave);
        }
        String marker = matcher.group(4);
        int variant = marker.isEmpty() ? (Character.isLowerCase(raw) ? -1 : 0) : 1;
        return new Swara(degree, variant, octave);
    }

    public int variant(int index) {
        if (carnatic) return 0;
        // A non-zero index takes the variant from that VARIANTS row instead of the written one.
        return index == 0 ? variant : VARIANTS[index][degree];
    }

    public double frequency(int tonicSemitone, int thaatIndex) {
        int absolute = carnatic ? chromatic : OFFSETS[degree] + variant(thaatIndex);
        // Equal temperament with 440 Hz at semitone 69. For example, tonic 60 and Pa (7) in octave
        // 0 give 440 × 2^(-2/12), about 392 Hz.
        return 440.0 * Math.pow(2.0, (tonicSemitone + absolute + octave * 12 - 69) / 12.0);
    }

    public String encode() {
        if (rest) return "-";
        if (hold) return ",";
        String base = String.valueOf(DEGREES.charAt(degree));
        // Carnatic Sa and Pa have number 0 and come out as plain letters, so they parse back as
        // non-Carnatic swaras.
        if (carnatic && carnaticNumber > 0) base += carnaticNumber;
        else if (variant < 0) base = base.toLowerCase();
        if (!carnatic && variant > 0) base += "^";
        // Octave marks are always apostrophes, placed before the letter for lower octaves, and
        // parse reads them back as the same octave.
        String marks = "'".repeat(Math.abs(octave));
        return (meend ? "(" : "") + (octave < 0 ? marks + base : base + marks);
    }

    /**
     * Row i gives each degree's variant for thaat index i; variant() never reads row 0 because
     * index 0 returns the written variant.
     */
    public static final int[][] VARIANTS = {
        {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 1, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, -1}, {0, -1, 0, 0, 0, -1, 0}, {0, -1, 0, 1, 0, -1, 0},
        {0, -1, 0, 1, 0, 0, 0}, {0, 0, -1, 0, 0, 0, -1}, {0, 0, -1, 0, 0, -1, -1},
        {0, -1, -1, 0, 0, -1, -1}, {0, -1, -1, 1, 0, -1, 0}};
}
