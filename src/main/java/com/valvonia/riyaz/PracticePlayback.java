/*
 * Holds the process-wide practice session: what is playing, the counters the UI shows, and the
 * time charged against the daily allowance. start checks entitlement and launches PlaybackService,
 * whose onStartCommand calls begin to start the AudioEngine; engine callbacks and a 250 ms
 * main-thread tick then update state and notify the single observer. A generation counter, bumped
 * by start and stop, lets late callbacks and ticks from a finished run recognise themselves and
 * return.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.content.Intent;

public final class PracticePlayback {
    private final RiyazApplication app;
    public final AudioEngine audio;
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    public NativeLibrary.Exercise source; public NativeLibrary.Exercise exercise; public PlaybackPlan plan;
    /**
     * base is the saved total for the current source, elapsed the time played before the latest
     * resume, started the elapsedRealtime reading when play began, all in milliseconds.
     */
    public String identity="",message="",talaName="Metronome"; public long base,elapsed,started; private long quotaTick,lastSave,generation;
    public int beat=1,talaBeats=4,count,rounds,index; public boolean loading,playing; private boolean initialCountIn; private Runnable observer;
    public PracticePlayback(RiyazApplication app){this.app=app;audio=new AudioEngine(app);}
    public boolean active(){return playing||loading;}
    public void observe(Runnable observer){this.observer=observer;if(observer!=null)observer.run();}
    private void emit(){if(observer!=null)observer.run();}
    /**
     * For example elapsed 30000 with 12000 ms since started gives 42000 while playing, and just
     * 30000 once stopped.
     */
    public long session(){return elapsed+(playing?android.os.SystemClock.elapsedRealtime()-started:0);}
    public boolean entitled(){return app.allowance().allowed(identity);}

    public void start(NativeLibrary.Exercise source,NativeLibrary.Exercise exercise,PlaybackPlan plan,
            String identity,long base,long elapsed,boolean initialCountIn,float volume){
        stop(); this.source=source;this.exercise=exercise;this.plan=plan;this.identity=identity;this.base=base;this.elapsed=elapsed;
        count=rounds=index=0;message="";
        // Refusal leaves loading false and never starts the service, so nothing else runs.
        if(!entitled()){message="Your two free minutes are complete. Sign in for premium, or return tomorrow.";emit();return;}
        this.initialCountIn=initialCountIn;audio.setVolume(volume);loading=true;generation++;emit();
        try{app.startForegroundService(new Intent(app,PlaybackService.class));}
        catch(Exception notAllowed){stop();message="Open the app to start playback.";emit();}
    }
    public void begin(){
        // Acts only on a pending start; run pins this start's generation for the listener below.
        if(!loading||playing)return; final long run=generation;
        audio.start(plan,initialCountIn,
            app.getSharedPreferences("riyaz-native",Context.MODE_PRIVATE).getInt("volume",85)/100f,
            new AudioEngine.Listener(){
                @Override public void ready(){if(run!=generation)return;loading=false;playing=true;
                    started=android.os.SystemClock.elapsedRealtime();quotaTick=started;emit();tick(run);}
                @Override public void position(int note,int cycle,int countIn){if(run!=generation)return;
                    index=note;rounds=cycle;count=countIn;emit();}
                @Override public void beat(int current,int total,String tala){beat=current;talaBeats=total;talaName=tala;}
                // Counts the finished cycle and rewinds the note index after stop has charged and
                // saved the time.
                @Override public void ended(){if(run!=generation)return;int nextRounds=rounds+1;stop();index=0;rounds=nextRounds;
                    message="Practice complete. Time saved.";emit();}
                @Override public void error(String error){if(run!=generation)return;stop();message=error;emit();}
            });
    }
    public void update(NativeLibrary.Exercise source,NativeLibrary.Exercise exercise,PlaybackPlan plan){
        // Switching to another source first saves the old total, then counts afresh from the new
        // source's stored total.
        if(!active())return;if(!this.source.id.equals(source.id)){persist();elapsed=0;base=app.getSharedPreferences("riyaz-native",Context.MODE_PRIVATE).getLong("total-"+source.id,0);started=android.os.SystemClock.elapsedRealtime();}
        this.source=source;this.exercise=exercise;this.plan=plan;index=Math.min(index,plan.notes.size()-1);
        audio.update(plan);emit();
    }
    private void persist(){if(source!=null)app.getSharedPreferences("riyaz-native",Context.MODE_PRIVATE).edit().putLong("total-"+source.id,base+session()).apply();lastSave=android.os.SystemClock.elapsedRealtime();}
    /**
     * Bills only play time since the last charge; quotaTick is zero until ready, and the max
     * guards against a reading behind it. At the 250 ms tick each call consumes about 250 ms.
     */
    private void charge(){if(!playing||quotaTick<=0)return;long now=android.os.SystemClock.elapsedRealtime();app.allowance().consume(identity,Math.max(0,now-quotaTick));quotaTick=now;}
    private void tick(final long run){if(run!=generation||!playing)return;charge();
        if(!entitled()){stop();message="Your two free minutes are complete. Subscribe for unlimited practice, or return tomorrow.";emit();return;}
        // Saves roughly every 5 seconds, then reschedules itself until generation changes or play
        // stops.
        if(android.os.SystemClock.elapsedRealtime()-lastSave>=5000)persist();emit();main.postDelayed(()->tick(run),250);}
    /**
     * charge and session() count live time only while playing is still true, so both run before it
     * is cleared.
     */
    public void stop(){generation++;if(playing){charge();elapsed=session();playing=false;persist();}loading=false;
        audio.stop();app.stopService(new Intent(app,PlaybackService.class));emit();}
}
