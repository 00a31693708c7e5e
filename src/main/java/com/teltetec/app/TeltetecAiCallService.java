/*
 * Runs one live call's audio as a foreground service and polls the server until that call ends or
 * the signed-in account changes. onStartCommand checks the stored token, the call id and, for
 * takeover, microphone permission. It then posts the ongoing notification, replaces any earlier
 * TeltetecLiveCallView with a new one and starts the checkCall loop. Network checks run on a single
 * background thread, and their results are applied on the main looper. The static current field
 * exposes the running instance, with its session, callId, listening and view, so
 * TeltetecAiLiveActivity can move the view into its own layout.
 */
package com.teltetec.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TeltetecAiCallService extends Service {
    private static final String API_BASE="https://live-api.example";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
     * newer instance is never unset by an older one.
     */
    static TeltetecAiCallService current;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    String session;
    String callId;
    boolean listening;
    TeltetecLiveCallView view;

    // Polls the call every few seconds and stops the service once the call has ended or the account changed.
    private final Runnable checkCall=new Runnable(){@Override public void run(){
        // Exits if another instance has taken over; copies session and callId so the background
        // check uses the values from the moment it was scheduled.
        if(current!=TeltetecAiCallService.this)return;String scheduledSession=session;String scheduledCallId=callId;
        io.execute(()->{boolean end;try{String now=getSharedPreferences("teltetec",MODE_PRIVATE).getString("token",null);
        // A failure counts as ended only for the messages account_changed, not_found or
        // unauthorized; any other error keeps polling. Back on the main thread, the result is
        // dropped if the call or session changed in the meantime.
        end=!scheduledSession.equals(now)||"ended".equals(TeltetecAiLiveApi.request(TeltetecAiCallService.this,scheduledSession,"GET","/api/ai/live/"+scheduledCallId,null).optString("phase"));}catch(Exception e){end="account_changed".equals(e.getMessage())||"not_found".equals(e.getMessage())||"unauthorized".equals(e.getMessage());}boolean ended=end;handler.post(()->{if(current!=TeltetecAiCallService.this||!scheduledCallId.equals(callId)||!scheduledSession.equals(session))return;if(ended)stopSelf();else handler.postDelayed(checkCall,5000);});});
    }};

    @Override public void onCreate(){super.onCreate();current=this;}
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        if(intent==null){stopSelf();return START_NOT_STICKY;}String token=getSharedPreferences("teltetec",MODE_PRIVATE).getString("token",null);
        // Requires the extra to be 36 characters of lowercase hex digits and hyphens; anything
        // else stops the service before it goes to the foreground.
        String call=intent.getStringExtra("call_id");if(token==null||call==null||!call.matches("[0-9a-f-]{36}")){stopSelf();return START_NOT_STICKY;}
        // The extra defaults to true, so a missing flag means listen-only. Takeover needs
        // RECORD_AUDIO already granted, because a service cannot ask for it.
        boolean listenOnly=intent.getBooleanExtra("listen",true);if(!listenOnly&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=android.content.pm.PackageManager.PERMISSION_GRANTED){stopSelf();return START_NOT_STICKY;}
        session=token;callId=call;listening=listenOnly;NotificationManager nm=getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("teltetec_ai_audio","Teltetec live call audio",NotificationManager.IMPORTANCE_LOW));
        Intent app=new Intent(this,TeltetecAiLiveActivity.class).putExtra("call_id",callId);
        // FLAG_UPDATE_CURRENT refreshes the call_id extra when a pending intent with the same
        // request code already exists.
        PendingIntent content=PendingIntent.getActivity(this,8131,app,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification n=new Notification.Builder(this,"teltetec_ai_audio").setSmallIcon(R.drawable.teltetec_notification_icon).setContentTitle(listenOnly?"Teltetec • Listening to AI call":"Teltetec • Live call audio").setContentText("Tap to return to call controls").setContentIntent(content).setOngoing(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
        // From API 29 the foreground type follows the mode: media playback when listening,
        // microphone when taking over.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)startForeground(8131,n,listenOnly?ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK:ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);else startForeground(8131,n);
        // A restart detaches the previous view from its parent and stops its receiver before
        // building a new one. Clearing the handler drops any scheduled check, so only one
        // checkCall loop runs.
        if(view!=null){ViewParent parent=view.getParent();if(parent instanceof ViewGroup)((ViewGroup)parent).removeView(view);view.stopReceiver();}view=new TeltetecLiveCallView(this,API_BASE,session,callId,listening);handler.removeCallbacksAndMessages(null);handler.post(checkCall);return START_NOT_STICKY;}
    @Override public IBinder onBind(Intent intent){return null;}
    /**
     * Teardown stops polling first, then releases the view and the IO thread, and only then
     * removes the notification.
     */
    @Override public void onDestroy(){handler.removeCallbacksAndMessages(null);if(view!=null){ViewParent parent=view.getParent();if(parent instanceof ViewGroup)((ViewGroup)parent).removeView(view);view.stopReceiver();view=null;}io.shutdown();if(current==this)current=null;stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy();}
}
