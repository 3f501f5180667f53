/*
 * Keeps practice audio running as a foreground media service while the shared PracticePlayback
 * holds the state. PracticePlayback.start launches it: onCreate posts the ongoing notification,
 * opens a media session, takes a wake lock and listens for audio becoming noisy, then
 * onStartCommand calls begin. Media buttons, the notification's Pause action and headset removal
 * all end in PracticePlayback.stop, which stops this service, so onDestroy releases everything it
 * acquired.
 */
package com.valvonia.riyaz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public final class PlaybackService extends Service {
    public static final String PAUSE = "com.valvonia.riyaz.PAUSE";
    private static final String CHANNEL = "riyaz-practice";
    private PracticePlayback playback;
    private MediaSession media;
    private PowerManager.WakeLock wake;
    private boolean registered;
    /**
     * Stops practice when the system announces audio becoming noisy, for example a wired headset
     * being unplugged.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver(){
        @Override public void onReceive(Context context, Intent intent){ playback.stop(); }};

    @Override public void onCreate(){
        super.onCreate();
        playback = ((RiyazApplication)getApplication()).playback();
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL,"Valvonia practice",NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null,null);
        manager.createNotificationChannel(channel);
        media = new MediaSession(this,BuildConfig.APP_TITLE);
        media.setCallback(new MediaSession.Callback(){@Override public void onPause(){playback.stop();}@Override public void onStop(){playback.stop();}});
        media.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS|MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        media.setActive(true);
        // Advertises only pause and stop, matching the two session callbacks above, and reports
        // playing from the moment the service is created.
        media.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_STOP).setState(PlaybackState.STATE_PLAYING,0,1).build());
        String title = playback.source==null ? BuildConfig.APP_TITLE : playback.source.title;
        media.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE,title).putString(MediaMetadata.METADATA_KEY_ARTIST,"Sacred Bansi · Riyaz").build());
        Intent open = new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 1 and 2 keep this PendingIntent and the pause one separate.
        PendingIntent tap = PendingIntent.getActivity(this,1,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Intent pause = new Intent(this,PlaybackService.class).setAction(PAUSE);
        PendingIntent stop = PendingIntent.getService(this,2,pause,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this,CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title)
            .setContentText("Riyaz is playing · mixes with tabla & tanpura").setContentIntent(tap)
            .setOngoing(true).setCategory(Notification.CATEGORY_TRANSPORT)
            .setStyle(new Notification.MediaStyle().setMediaSession(media.getSessionToken()).setShowActionsInCompactView(0))
            .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,"Pause",stop).build());
        Notification notification = builder.build();
        // startForeground has to follow startForegroundService promptly; API 29 and later also
        // receive the media-playback service type.
        if(Build.VERSION.SDK_INT>=29) startForeground(42,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(42,notification);
        wake = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"ValvoniaRiyaz:Practice");
        // Not reference counted, so the single release in onDestroy frees it; with no timeout the
        // CPU stays awake until then.
        wake.setReferenceCounted(false); wake.acquire();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // RECEIVER_NOT_EXPORTED still receives this system broadcast while refusing broadcasts
        // sent by other apps.
        if(Build.VERSION.SDK_INT>=33) registerReceiver(noisy,filter,Context.RECEIVER_NOT_EXPORTED); else registerReceiver(noisy,filter);
        registered = true;
    }
    @Override public int onStartCommand(Intent intent,int flags,int id){
        // A Pause tap stops playback, which stops this service; any other start begins audio when
        // a start is pending, or shuts down when nothing is loading or playing. START_NOT_STICKY
        // keeps the system from restarting it with nothing to play.
        if(intent!=null&&PAUSE.equals(intent.getAction())) playback.stop();
        else if(!playback.active()) stopSelf(); else playback.begin();
        return START_NOT_STICKY;
    }
    @Override public IBinder onBind(Intent intent){return null;}
    @Override public void onDestroy(){
        // Wrapped so a receiver that is already gone cannot abort the rest of the cleanup.
        if(registered) try{unregisterReceiver(noisy);}catch(Exception ignored){}
        if(wake!=null&&wake.isHeld()) wake.release();
        if(media!=null){media.setActive(false);media.release();}
        stopForeground(STOP_FOREGROUND_REMOVE);
        // PracticePlayback.stop clears its flags before calling stopService, so a destroy it
        // started sees active() false here and does not stop twice.
        if(playback!=null&&playback.active()) playback.stop();
        super.onDestroy();
    }
}
