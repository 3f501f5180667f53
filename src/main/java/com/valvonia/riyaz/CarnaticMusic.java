/*
 * Derives the swara variants of the 72 melakarta scales from their number and loads the bundled
 * varisai from an asset into exercises. adapt re-pitches an exercise to a chosen melakarta. custom
 * parses typed rows under tala row-length rules, and text writes an exercise back with barlines
 * placed by writtenGroups.
 */
package com.valvonia.riyaz;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Carnatic melakarta tuning and bundled tala-row varisai. */
public final class CarnaticMusic {
    public static final String[] CATEGORIES = {"All Varisai", "Sarali Varisai", "Janti Varisai", "Upper Sthayi", "Lower Sthayi", "Tala Alankara", "My Varisai"};
    /**
     * Variant pairs for degrees 1–2 and 5–6; variants picks one by block of six and one by
     * position within the block.
     */
    private static final int[][] PAIRS = {{1,1},{1,2},{1,3},{2,2},{2,3},{3,3}};
    /**
     * Indexed by melakarta number minus one; choices and summary rely on its 72 entries.
     */
    public static final String[] NAMES = {"Kanakangi","Ratnangi","Ganamurti","Vanaspati","Manavati","Tanarupi","Senavati","Hanumatodi","Dhenuka","Natakapriya","Kokilapriya","Rupavati","Gayakapriya","Vakulabharanam","Mayamalavagowla","Chakravakam","Suryakantam","Hatakambari","Jhankaradhvani","Natabhairavi","Keeravani","Kharaharapriya","Gourimanohari","Varunapriya","Mararanjani","Charukesi","Sarasangi","Harikambhoji","Dheerasankarabharanam","Naganandini","Yagapriya","Ragavardhini","Gangeyabhushani","Vagadheeswari","Shulini","Chalanata","Salagam","Jalarnavam","Jhalavarali","Navaneetam","Pavani","Raghupriya","Gavambodhi","Bhavapriya","Shubhapantuvarali","Shadvidhamargini","Suvarnangi","Divyamani","Dhavalambari","Namanarayani","Kamavardhini","Ramapriya","Gamanashrama","Viswambhari","Shyamalangi","Shanmukhapriya","Simhendramadhyamam","Hemavati","Dharmavati","Neetimati","Kantamani","Rishabhapriya","Latangi","Vachaspati","Mechakalyani","Chitrambari","Sucharitra","Jyotiswarupini","Dhatuvardhini","Nasikabhushani","Kosalam","Rasikapriya"};
    public final List<NativeLibrary.Exercise> lessons = new ArrayList<>();
    /**
     * Degrees 0 and 4 always get 0, and degree 3 gets 1 up to 36, else 2. For example, 15 gives
     * offset 14, so pairs 14/6=2 and 14%6=2, giving {0,1,3,1,0,1,3}; 65 gives offset 28, so pairs
     * 4 and 4, giving {0,2,3,2,0,2,3}.
     */
    public static int[] variants(int no) { if(no<1||no>72) throw new IllegalArgumentException("Melakarta must be 1–72"); int[] a=PAIRS[((no-1)%36)/6], b=PAIRS[(no-1)%36%6]; return new int[]{0,a[0],a[1],no<=36?1:2,0,b[0],b[1]}; }
    public static String[] choices() { String[] out=new String[72]; for(int i=0;i<72;i++) out[i]=(i+1)+". "+NAMES[i]; return out; }
    /**
     * Ascends through degrees 0–6 to S', then descends from S'; numbers outside 1–72 throw through
     * variants.
     */
    public static String summary(int no) { int[] v=variants(no); StringBuilder b=new StringBuilder(no+". "+NAMES[no-1]+"\nArohanam: "); for(int d=0;d<7;d++) b.append(Swara.carnatic(d,v[d],0).encode()).append(' '); b.append("S'\nAvarohanam: S' "); for(int d=6;d>=0;d--) b.append(Swara.carnatic(d,v[d],0).encode()).append(' '); return b.toString().trim(); }

    /**
     * Each asset row becomes one exercise with a single section whose phrases are its rows; every
     * note is also appended to the flat notes list.
     */
    public CarnaticMusic(Context context) throws Exception {
        JSONArray rows; try (InputStream in = context.getAssets().open("native/carnatic-lessons.json")) { rows=new JSONArray(NativeLibrary.read(in,1000000)); }
        for(int r=0;r<rows.length();r++){ JSONObject o=rows.getJSONObject(r); NativeLibrary.Exercise e=new NativeLibrary.Exercise(); e.id=o.getString("id"); e.title=o.getString("title"); e.tradition="carnatic"; e.category=o.getString("category"); e.tala=o.getString("tala"); e.source="Carnatic practice library"; e.layout="tala-rows"; e.difficulty=e.category;
            // Barlines count as spaces. Each row must hold exactly 16 units for Janti Varisai, or
            // the tala's beat count otherwise, else an IOException names the lesson.
            NativeLibrary.Section s=new NativeLibrary.Section(); s.name=e.title; JSONArray notes=o.getJSONArray("rows"); for(int i=0;i<notes.length();i++){ List<Swara> phrase=new ArrayList<>(); for(String token:notes.getString(i).replace("|"," ").trim().split("\\s+")){ Swara p=Swara.parse(token); phrase.add(p); e.notes.add(p); } if(phrase.size()!=(e.category.equals("Janti Varisai")?16:Tala.named(e.tala).beats)) throw new IOException("Incorrect tala row: "+e.title); s.phrases.add(phrase); }
            e.sections.add(s); lessons.add(e); } }

    /**
     * Rebuilt notes keep degree, octave and meend but take their variant from the melakarta; holds
     * and rests are reused as they are.
     */
    public static NativeLibrary.Exercise adapt(NativeLibrary.Exercise base, int melakarta) { NativeLibrary.Exercise copy=new NativeLibrary.Exercise(); copy.id=base.id; copy.title=base.title; copy.source=base.source; copy.layout=base.layout; copy.difficulty=base.difficulty; copy.tradition="carnatic"; copy.category=base.category; copy.tala=base.tala; int[] v=variants(melakarta); for(NativeLibrary.Section s:base.sections){NativeLibrary.Section ns=new NativeLibrary.Section(); ns.name=s.name; for(List<Swara> phrase:s.phrases){List<Swara> np=new ArrayList<>(); for(Swara n:phrase){Swara p=(n.hold||n.rest)?n:Swara.carnatic(n.degree,v[n.degree],n.octave); p.meend=n.meend; np.add(p); copy.notes.add(p);} ns.phrases.add(np);} copy.sections.add(ns);} return copy; }

    /**
     * A typed row may span several cycles: its unit count must be a nonzero multiple of the tala's
     * beats, so with 8 beats 16 units pass and 12 fail. The first unit cannot be a hold, and the
     * 2048-unit cap is checked only after every row parses.
     */
    public static NativeLibrary.Exercise custom(String id, String title, String text, String talaName) throws Exception { NativeLibrary.Exercise e=new NativeLibrary.Exercise(); e.id=id==null?UUID.randomUUID().toString():id; e.title=title.trim(); if(e.title.isEmpty()||e.title.length()>100) throw new IllegalArgumentException("Enter a title of 1–100 characters"); e.tradition="carnatic"; e.category="My Varisai"; e.source="On this device"; e.tala=Tala.named(talaName).name; e.layout="tala-rows"; e.difficulty="Personal"; NativeLibrary.Section s=new NativeLibrary.Section(); s.name=e.title; for(String line:text.replaceAll("\\(\\s+","(").trim().split("\\n\\s*")){ List<Swara> phrase=new ArrayList<>(); for(String t:line.replace("|"," ").trim().split("\\s+")) if(!t.isEmpty()){ Swara p=Swara.parse(t); if(e.notes.isEmpty()&&p.hold) throw new IllegalArgumentException("Begin with a swara, not a hold comma"); phrase.add(p); e.notes.add(p); } if(phrase.isEmpty()||phrase.size()%Tala.named(talaName).beats!=0) throw new IllegalArgumentException("Each "+talaName+" row needs "+Tala.named(talaName).beats+" units per cycle, including holds and rests; use complete cycles"); s.phrases.add(phrase);} if(e.notes.size()>2048) throw new IllegalArgumentException("Maximum 2048 units"); e.sections.add(s); return e; }
    /**
     * Four groups of 4 total 16, matching the Janti row length the constructor enforces.
     */
    public static int[] writtenGroups(NativeLibrary.Exercise e) { return e.category.equals("Janti Varisai") ? new int[]{4,4,4,4} : Tala.named(e.tala).groups; }
    /**
     * Adds "| " each time a group fills, cycling through the groups, but never after a row's last
     * unit; with {4,4,4,4}, a 16-unit row gets three bars.
     */
    public static String text(NativeLibrary.Exercise e) { StringBuilder out=new StringBuilder(); int[] groups=writtenGroups(e); for(NativeLibrary.Section s:e.sections) for(List<Swara> ph:s.phrases){ if(out.length()>0) out.append('\n'); int count=0; int gi=0; for(int i=0;i<ph.size();i++){ out.append(ph.get(i).encode()).append(' '); if(++count==groups[gi]&&i<ph.size()-1){out.append("| "); gi=(gi+1)%groups.length;count=0;}} } return out.toString().trim(); }
}
