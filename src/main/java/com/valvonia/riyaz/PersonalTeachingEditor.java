/*
 * Builds an Android form for writing a lesson's swara notation and keeps it in step with a JSON
 * lesson object. render clears the layout and rebuilds every widget from that object, and capture
 * reads the widgets back into it. Each button or selection that changes structure goes through
 * update, which captures first so typed text survives the rebuild. tap and paint edit and
 * highlight the single beat chosen by the shared cycle and beat indexes. Saving passes the
 * captured object to the Save callback, and Cancel runs the supplied Runnable.
 */
package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonalTeachingEditor {
    /**
     * Receives the lesson object when the user saves, after capture has written every widget into
     * it.
     */
    interface Save { void save(JSONObject lesson); }
    /**
     * TYPES and TYPE_NAMES are parallel: the type spinner shows TYPE_NAMES, and capture stores the
     * TYPES entry at the same position.
     */
    static final String[] TYPES = {"composition","vistar","taan","song","phrase"}, TYPE_NAMES={"Composition","Vistaar","Taan","Songs","Phrase practice"};
    static final String[] TAALS={"Teental","Ektal","Matta Taal","Rupak","Jhaptal","Dadra","Keherwa","Deepchandi","Chautal","Dhamar","Custom"};
    /**
     * Vibhag groupings for the first ten TAALS entries by position, e.g. Rupak {3,2,2} gives 7
     * beats; Custom, the eleventh taal, has no entry and keeps the current beat count.
     */
    static final int[][] GROUPS={{4,4,4,4},{2,2,2,2,2,2},{2,2,2,1,2},{3,2,2},{2,3,2,3},{3,3},{4,4},{3,4,3,4},{2,2,2,2,2,2},{5,2,3,4}};
    final Activity activity; final LinearLayout body; final TextView notice; final JSONObject library; final String email; final JSONObject value; final Save save; final Runnable cancel;
    /**
     * Zero-based indexes of the selected avartan and beat, shared by tap, paint, the focus
     * listeners and the clear button.
     */
    int cycle=0, beat=0;
    EditText name,taalName,grouping,beatCount,orderText; CheckBox customOrder; Spinner type,raga,start,sub,tala; final List<String> ragaIds=new ArrayList<>();
    /**
     * Parallel per-cycle lists, one entry per rendered avartan, which capture walks with one index
     * i; render clears and refills them together.
     */
    final List<EditText[]> cells=new ArrayList<>(), lyricFields=new ArrayList<>(); final List<Spinner[]> beatCounts=new ArrayList<>(); final List<EditText> labels=new ArrayList<>(), texts=new ArrayList<>(); TextView writing;

    PersonalTeachingEditor(Activity a, LinearLayout b, TextView n, JSONObject l, String e, JSONObject source, Save s, Runnable c) {
        activity=a; body=b; notice=n; library=l; email=e; save=s; cancel=c;
        // A given source is deep-copied by a string round trip, so edits never touch it before
        // saving; otherwise the draft is an empty 16-beat Teental composition grouped 4+4+4+4 with
        // one cycle.
        try { value=source==null ? new JSONObject().put("lessonType","composition").put("tala","Teental").put("beatsPerCycle",16).put("subdivision",1).put("talaGroups",new JSONArray(GROUPS[0])).put("cycles",new JSONArray().put(empty(16))) : new JSONObject(source.toString()); }
        catch(Exception ex) { throw new IllegalArgumentException(ex); }
        render();
    }
    /**
     * Empty strings mark unwritten beats, which the help text says play as rests.
     */
    JSONArray empty(int n) { JSONArray a=new JSONArray(); for(int i=0;i<n;i++) a.put(""); return a; }
    TextView text(String s){TextView v=new TextView(activity); v.setText(s); v.setTextSize(16f); v.setPadding(8,12,8,6); return v;}
    Button button(String label, Runnable action){Button b=new Button(activity); b.setText(label); b.setOnClickListener(v->action.run()); return b;}
    /**
     * Adds a caption and then the field to body, so the order of input and spinner calls in render
     * fixes the screen layout.
     */
    EditText input(String label,String initial){body.addView(text(label)); EditText e=new EditText(activity); e.setContentDescription(label); e.setText(initial); body.addView(e); return e;}
    /**
     * A -1 from indexOf on an unknown stored value falls back to the first entry.
     */
    Spinner spinner(String label,String[] values,int selected){body.addView(text(label)); Spinner s=new Spinner(activity); s.setContentDescription(label); s.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,values)); s.setSelection(Math.max(0,selected)); body.addView(s); return s;}
    void capture(){
        // render sets name to null before rebuilding, so a capture that arrives mid-rebuild
        // returns without reading half-built widgets; spinner positions are stored one-based for
        // startBeat and subdivision.
        try{ if(name==null) return; value.put("name",name.getText().toString()).put("title",name.getText().toString()).put("lessonType",TYPES[type.getSelectedItemPosition()])
                .put("ragaId",ragaIds.get(raga.getSelectedItemPosition())).put("startBeat",start.getSelectedItemPosition()+1).put("subdivision",sub.getSelectedItemPosition()+1).put("taalName",taalName.getText().toString());
            // Splits on plus signs, commas or spaces, so "4 + 4, 4 4" becomes [4,4,4,4]; a blank
            // or non-numeric part throws and surfaces as the "Check grouping" message.
            JSONArray g=new JSONArray(); for(String part:grouping.getText().toString().trim().split("[+,\\s]+")) g.put(Integer.parseInt(part)); value.put("talaGroups",g);
            JSONArray bl=new JSONArray(); for(EditText[] row:lyricFields){ JSONArray words=new JSONArray(); for(EditText field:row) words.put(field.getText().toString()); bl.put(words); } value.put("beatLyrics",bl);
            JSONArray lines=new JSONArray(),cl=new JSONArray(),lt=new JSONArray(),bc=new JSONArray();
            for(int i=0;i<cells.size();i++){ JSONArray row=new JSONArray(); for(EditText cell:cells.get(i)) row.put(cell.getText().toString()); lines.put(row);
                JSONArray counts=new JSONArray(); for(Spinner cell:beatCounts.get(i)) counts.put(cell.getSelectedItemPosition()+1); bc.put(counts); cl.put(labels.get(i).getText().toString()); lt.put(texts.get(i).getText().toString()); }
            value.remove("sections");value.remove("notes");
            value.put("beatCounts",bc).put("cycles",lines).put("cycleLabels",cl).put("lyrics",lt);
            // The cycle count is passed so the typed order can be checked against the lines that
            // exist.
            if(customOrder.isChecked()) value.put("playbackSequence", LessonSequence.clean(orderText.getText().toString(),lines.length()));
            else value.remove("playbackSequence");
        }catch(Exception ex){throw new IllegalArgumentException("Check grouping, raga and line order. "+ex.getMessage());}
    }
    /**
     * If capture fails, r is skipped and the error text goes to the notice, so no rebuild discards
     * the user's input.
     */
    void update(Runnable r){try{capture();r.run();}catch(Exception ex){notice.setText(ex.getMessage());}}
    void render(){body.removeAllViews();cells.clear();lyricFields.clear();beatCounts.clear();labels.clear();texts.clear();
        notice.setText("Only for "+email+" · select a beat, then tap swaras.");
        String type=value.optString("lessonType","composition"), taal=value.optString("tala","Teental"); int beats=value.optInt("beatsPerCycle",16);
        // Clearing name here makes any capture triggered while spinners are being created a no-op
        // until the name field exists again.
        name=null;
        this.type=spinner("Lesson type",TYPE_NAMES,Arrays.asList(TYPES).indexOf(type));
        ragaIds.clear(); List<String> ragaNames=new ArrayList<>(); JSONArray ragas=library.optJSONArray("ragas"); if(ragas!=null) for(int i=0;i<ragas.length();i++){JSONObject r=ragas.optJSONObject(i); if(r!=null){ragaIds.add(r.optString("id"));ragaNames.add(r.optString("name"));}}
        // A lesson that already has an id keeps its raga fixed.
        raga=spinner("Raga",ragaNames.toArray(new String[0]),ragaIds.indexOf(value.optString("ragaId"))); if(value.has("id")) raga.setEnabled(false);
        name=input("Name",value.optString("name",value.optString("title")));
        // With no stored subdivision, a taan defaults to 2 swaras per beat and every other type to
        // 1.
        sub=spinner("Default swaras for new beats",new String[]{"1 swara","2 swaras","3 swaras","4 swaras"},value.optInt("subdivision",type.equals("taan")?2:1)-1);
        tala=spinner("Taal",TAALS,Arrays.asList(TAALS).indexOf(taal));
        taalName=input("Taal name",value.optString("taalName",taal));
        // Accepted counts run from 2 to 32, or from 1 for phrases and up to 128 for songs and
        // phrases; after confirmation, n = 7 gives talaGroups [7], one empty 7-beat cycle, no
        // labels or per-beat data, and a fresh render.
        beatCount=input("Number of beats (songs / phrases up to 128)",String.valueOf(beats)); beatCount.setInputType(InputType.TYPE_CLASS_NUMBER);beatCount.setEnabled(taal.equals("Custom"));if(taal.equals("Custom"))body.addView(button("Apply custom beat count",()->update(()->{int n=Integer.parseInt(beatCount.getText().toString());if(n<(value.optString("lessonType").equals("phrase")?1:2)||n>(value.optString("lessonType").equals("song")||value.optString("lessonType").equals("phrase")?128:32)) throw new IllegalArgumentException("Use 2–32 beats"); new AlertDialog.Builder(activity).setMessage("Change beat count and clear this draft notation?").setNegativeButton("Keep",null).setPositiveButton("Change",(d,x)->{try{value.put("beatsPerCycle",n).put("talaGroups",new JSONArray().put(n)).put("cycles",new JSONArray().put(empty(n))).put("cycleLabels",new JSONArray()).put("lyrics",new JSONArray()); value.remove("beatCounts");value.remove("beatLyrics");beat=0;cycle=0;render();}catch(Exception ignored){}}).show();})));
        String[] beatNumbers=new String[beats];for(int i=0;i<beats;i++)beatNumbers[i]=String.valueOf(i+1);
        // The stored start beat is capped at the beat count so the spinner selection stays in
        // range.
        int startBeat=Math.min(beats,value.optInt("startBeat",1)); start=spinner("Line starts on beat",beatNumbers,startBeat-1);
        JSONArray groups=value.optJSONArray("talaGroups"); String groupText=""; if(groups!=null) for(int i=0;i<groups.length();i++)groupText+=(i>0?" + ":"")+groups.optInt(i); grouping=input("Vibhag grouping",groupText);
        body.addView(text("Choose 1, 2, 3 or 4 swaras on each individual beat. All beats keep the same duration. Tap Meend before its destination swara: S ( R. It uses no extra note slot. Empty slots play as rests. − holds the previous swara. Beat 1 is sam; choose the line starting beat above. Up to 16 cycles."));
        writing=text(""); body.addView(writing);
        JSONArray lines=value.optJSONArray("cycles"); if(lines==null) lines=new JSONArray().put(empty(beats));
        for(int i=0;i<lines.length();i++){ final int ci=i; body.addView(text("Avartan "+(ci+1)+" · "+beats+" beats"));
            EditText label=input("Section "+(ci+1)+" (Sthayi / Antara, optional)",value.optJSONArray("cycleLabels")==null?"":value.optJSONArray("cycleLabels").optString(ci)); labels.add(label);
            JSONArray row=lines.optJSONArray(i); EditText[] lyricRow=new EditText[beats],swaraCells=new EditText[beats]; Spinner[] counts=new Spinner[beats];
            // Beats are laid out four per row; the shown number rotates from the start beat, so
            // with 16 beats starting on 13, j = 0 shows 13 and j = 4 shows "1 · sam".
            for(int beatStart=0;beatStart<beats;beatStart+=4){ LinearLayout line=new LinearLayout(activity); for(int ii=beatStart;ii<Math.min(beats,beatStart+4);ii++){ final int j=ii; LinearLayout cell=new LinearLayout(activity); cell.setOrientation(LinearLayout.VERTICAL); TextView number=text(String.valueOf((startBeat+j-1)%beats+1)+(((startBeat+j-1)%beats==0)?" · sam":"")); cell.addView(number);
                // Focusing a swara cell makes it the target of the swara keys.
                EditText e=new EditText(activity); e.setSingleLine(); e.setTextSize(15f); e.setHint("Rest"); e.setContentDescription("Cycle "+(ci+1)+" beat "+(j+1)); e.setText(row==null?"":row.optString(j)); e.setOnFocusChangeListener((v,f)->{if(f){cycle=ci;beat=j;paint();}}); swaraCells[j]=e;
                cell.addView(e);
                // Per-beat lyrics are limited to 120 characters.
                EditText lyric=new EditText(activity); lyric.setHint("Lyrics"); lyric.setTextSize(16f); lyric.setContentDescription("Lyrics in line "+(ci+1)+" beat "+(j+1)); JSONArray arr=value.optJSONArray("beatLyrics"); lyric.setText(arr==null||arr.optJSONArray(ci)==null?"":arr.optJSONArray(ci).optString(j)); lyric.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)}); lyricRow[j]=lyric;cell.addView(lyric);
                // The preview redraws on every edit and shows a meend mark, so "S ( R" displays as
                // "S ⌒R".
                TextView preview=new TextView(activity); preview.setTextSize(18f); Runnable draw=()->preview.setText(e.getText().toString().replaceAll("\\(\\s*","⌒")); draw.run(); e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable s){}public void onTextChanged(CharSequence s,int a,int b,int c){draw.run();}}); cell.addView(preview);
                // The count starts from the stored per-beat value or the default subdivision,
                // clamped to 1–4; callbacks reporting the position already recorded, such as the
                // spinner's initial one, are ignored, so only a real change moves the cursor.
                Spinner count=new Spinner(activity);count.setContentDescription("Swaras in cycle "+(ci+1)+" beat "+(j+1));count.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{"1 swara","2 swaras","3 swaras","4 swaras"}));JSONArray countRows=value.optJSONArray("beatCounts");JSONArray countRow=countRows==null?null:countRows.optJSONArray(ci);count.setSelection(Math.max(0,Math.min(3,(countRow==null?value.optInt("subdivision",1):countRow.optInt(j,1))-1)));counts[j]=count;final int[] previous={count.getSelectedItemPosition()};count.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){if(i==previous[0])return;previous[0]=i;cycle=ci;beat=j;paint();}public void onNothingSelected(AdapterView<?> p){}});cell.addView(count);line.addView(cell,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); }
                body.addView(line); }
            cells.add(swaraCells);lyricFields.add(lyricRow);beatCounts.add(counts); EditText note = input("Lyrics / note for cycle "+(ci+1)+" (optional)",value.optJSONArray("lyrics")==null?"":value.optJSONArray("lyrics").optString(ci)); texts.add(note);
            // update runs capture first, which writes all five per-cycle arrays with one entry per
            // cycle, so copying every index except the removed one keeps them aligned; the custom
            // order is dropped because line numbers shift.
            if(lines.length()>1){int remove=ci;body.addView(button("Remove cycle "+(ci+1),()->update(()->{try{JSONArray nc=new JSONArray(),nl=new JSONArray(),nt=new JSONArray(),nb=new JSONArray(),nbl=new JSONArray();for(int index=0;index<value.getJSONArray("cycles").length();index++)if(index!=remove){nc.put(value.getJSONArray("cycles").get(index));nb.put(value.getJSONArray("beatCounts").get(index));nbl.put(value.getJSONArray("beatLyrics").get(index));nl.put(value.getJSONArray("cycleLabels").get(index));nt.put(value.getJSONArray("lyrics").get(index));}value.remove("playbackSequence");value.put("cycles",nc).put("beatCounts",nb).put("beatLyrics",nbl).put("cycleLabels",nl).put("lyrics",nt);beat=0;cycle=0;render();}catch(Exception ex){notice.setText("Could not remove cycle");}})));}
        }
        // At most 16 cycles; the new empty cycle becomes the selection, and its missing per-beat
        // entries fall back to defaults in render.
        body.addView(button("＋ Add cycle",()->update(()->{try{JSONArray c=value.getJSONArray("cycles"); if(c.length()>=16) throw new IllegalArgumentException("Maximum 16 cycles"); c.put(empty(value.optInt("beatsPerCycle")));cycle=c.length()-1;beat=0;render();}catch(Exception ex){notice.setText(ex.getMessage());}})));
        String[] swaras={"S","r","R","g","G","M","M^","P","d","D","n","N"};
        // Twelve swaras per octave in three rows of four; a leading apostrophe marks the lower
        // octave and a trailing one the higher, giving 'S, S and S'.
        for(int octave=-1;octave<=1;octave++){body.addView(text(octave<0?"Lower octave":octave>0?"Higher octave":"Middle octave")); for(int row=0;row<3;row++){LinearLayout keys=new LinearLayout(activity);for(int n=0;n<4;n++){String base=swaras[row*4+n],token=(octave<0?"'":"")+base+(octave>0?"'":"");keys.addView(button(token,()->tap(token)),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));}body.addView(keys);}}
        // The unattached widgets still exist so that capture can read them; the box stays
        // unchecked, so capture drops any playbackSequence.
        if(type.equals("vistar")) {
            // Vistaar has no custom playback order controls.
            customOrder=new CheckBox(activity); orderText=new EditText(activity);
        } else {
            // The box starts ticked only when the lesson already has a playback sequence.
            customOrder=new CheckBox(activity); customOrder.setText("Custom whole-piece playback order"); customOrder.setChecked(!type.equals("vistar") && value.has("playbackSequence")); customOrder.setVisibility(type.equals("vistar")?View.GONE:View.VISIBLE); body.addView(customOrder);
            orderText=input("Line order · e.g. 1, 1, 2, 2, 1, 1, 3, 3",LessonSequence.text(value.opt("playbackSequence")));orderText.setEnabled(customOrder.isChecked()); orderText.setVisibility(type.equals("vistar")?View.GONE:View.VISIBLE);
            // The order field is editable only while the box is ticked.
            customOrder.setOnCheckedChangeListener((b,checked)->orderText.setEnabled(checked));
            // Each tap ticks the box and appends the line number: "1, 2" becomes "1, 2, 3".
            body.addView(text("Composition default: each Sthayi line twice, first line twice again, then each Antara line twice. Other types play every line once before the whole piece repeats. For custom order, tap line numbers below or type them, repeating a number to repeat that line.")); for(int i=1;i<=cells.size();i++){final int number=i;body.addView(button("Append line "+i,()->{customOrder.setChecked(true);String current=orderText.getText().toString().trim();orderText.setText(current+(current.isEmpty()?"":", ")+number);}));}
        }
        // The meend key inserts "(", the hold key "~" and the rest key the word rest, all through
        // tap.
        body.addView(button("⌒ Meend · slide to next swara",()->tap("(")));body.addView(button("− Hold previous swara",()->tap("~")));body.addView(button("Rest",()->tap("rest")));
        // Clears only the swara text; the beat's count and lyric stay.
        body.addView(button("Clear selected beat",()->{cells.get(cycle)[beat].setText("");paint();}));
        // Passes this editor's own lesson object, not a copy.
        body.addView(button("Save only for "+email,()->update(()->save.save(value))));body.addView(button("Cancel",cancel));
        // Listeners are attached after paint, at the very end, so the widgets already exist when
        // they run.
        paint();
        // Returns when the reported type matches the stored one, which also covers the callback
        // for the initial selection. Only a draft with every swara cell blank is reset:
        // subdivision becomes 2 for taan, else 1, per-beat data is dropped, and phrase switches to
        // a Custom 4-beat single cycle. Otherwise only the type changes.
        this.type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View view,int index,long idValue){if(TYPES[index].equals(value.optString("lessonType")))return;update(()->{try{boolean empty=true;for(EditText[] row:cells)for(EditText note:row)empty&=note.getText().toString().trim().isEmpty();value.put("lessonType",TYPES[index]);if(empty){value.put("subdivision",TYPES[index].equals("taan")?2:1);value.remove("beatCounts");value.remove("beatLyrics");if(TYPES[index].equals("phrase"))value.put("tala","Custom").put("taalName","Phrase").put("beatsPerCycle",4).put("talaGroups",new JSONArray().put(4)).put("cycles",new JSONArray().put(empty(4)));}render();}catch(Exception ex){notice.setText(ex.getMessage());}});}public void onNothingSelected(AdapterView<?> p){}});
        // Custom uses the current beat count as one group. If the new grouping's total differs,
        // for example Teental 16 to Rupak 7, the user confirms and the draft becomes one empty
        // cycle. Keep re-renders, and because capture never writes tala, the spinner returns to
        // the stored taal.
        tala.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View view,int index,long idValue){String selectedTaal=TAALS[index]; if(selectedTaal.equals(value.optString("tala")))return;update(()->{Runnable apply=()->{try{int[] selectedGroups=index<GROUPS.length?GROUPS[index]:new int[]{beats};int total=0;for(int part:selectedGroups)total+=part;value.put("tala",selectedTaal).put("taalName",selectedTaal).put("talaGroups",new JSONArray(selectedGroups));if(total!=value.optInt("beatsPerCycle")){value.put("beatsPerCycle",total).put("cycles",new JSONArray().put(empty(total))).put("cycleLabels",new JSONArray()).put("lyrics",new JSONArray());value.remove("beatCounts");value.remove("beatLyrics");beat=0;cycle=0;}render();}catch(Exception ex){notice.setText("Choose a valid taal");}};if(index<GROUPS.length&&Arrays.stream(GROUPS[index]).sum()!=beats)new AlertDialog.Builder(activity).setMessage("Changing the beat count clears draft notation.").setNegativeButton("Keep",(d,x)->render()).setPositiveButton("Change",(d,x)->apply.run()).show();else apply.run();});}public void onNothingSelected(AdapterView<?> p){}});
    }
    /**
     * Tokens are space-separated and "(" is not counted as a swara. With a 2-swara beat holding
     * "S", tapping R gives "S R" and moves to the next beat in the cycle; tapping G on "S R"
     * restarts the beat as "G". A meend on a full beat toggles "(" on its first token, and a
     * second "(" is never added in a row.
     */
    void tap(String token){EditText c=cells.get(cycle)[beat];String clean=c.getText().toString().replaceAll("\\(\\s+","(").trim();List<String> l=new ArrayList<>();if(!clean.isEmpty())l.addAll(Arrays.asList(clean.split("\\s+")));int max=beatCounts.get(cycle)[beat].getSelectedItemPosition()+1;int swaras=0;for(String x:l)if(!x.equals("("))swaras++;if(token.equals("(")){if(swaras>=max){String f=l.get(0);l.set(0,f.startsWith("(")?f.substring(1):"("+f);}else if(l.isEmpty()||!l.get(l.size()-1).equals("("))l.add(token);}else{if(swaras>=max){l.clear();swaras=0;}l.add(token);swaras++;}c.setText(String.join(" ",l));if(!token.equals("(")&&swaras==max&&beat+1<cells.get(cycle).length)beat++;paint();}
    /**
     * Clamps the selection after cycles are removed or rebuilt; the selected swara cell gets one
     * tint and every other cell a second one.
     */
    void paint(){if(cells.isEmpty())return;cycle=Math.min(cycle,cells.size()-1);beat=Math.min(beat,cells.get(cycle).length-1);writing.setText("Writing cycle "+(cycle+1)+", beat "+(beat+1));for(int i=0;i<cells.size();i++)for(int j=0;j<cells.get(i).length;j++)cells.get(i)[j].setBackgroundTintList(ColorStateList.valueOf((i==cycle && j==beat)?0xff9a7032:0xff999999));}
}
