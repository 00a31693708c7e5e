/*
 * Keeps one outgoing call running as a foreground service with a notification, hosting a
 * TeltetecLiveCallView built from the stored token and a checked destination number. Each start
 * command does one of four things: it hangs up on the "end" action, stops on bad input, ignores a
 * repeat start under the same token, or sets up the notification and view. Once set up, a check
 * runs every second and stops the service as soon as the stored token changes. onDestroy undoes
 * the setup and clears the static current reference.
 */
package com.teltetec.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class TeltetecOutgoingCallService extends Service {
    private static final int NOTIFICATION_ID = 8312;
    private static final String CHANNEL_ID = "teltetec_calls";
    private static final String ACTION_HANGUP = "end";
    private static final String API = "https://teltetec-api.example";

    /**
     * Points at the instance that set up a call; onDestroy clears it only while it still points at
     * itself, so an older instance never clears a newer one.
     */
    static TeltetecOutgoingCallService current;

    private final Handler handler = new Handler(Looper.getMainLooper());
    TeltetecLiveCallView view;
    String session;
    String destination;

    /**
     * Reposts itself on the main looper every second; any token other than the session the call
     * started with, including a removed (null) token, stops the service.
     */
    private final Runnable checkAccount = new Runnable() {
        @Override public void run() {
            String active = getSharedPreferences("teltetec", MODE_PRIVATE).getString("token", null);
            if (!session.equals(active)) {
                stopSelf();
                return;
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's End call action arrives here and is handled before any input checks;
        // the intent may be null, so its action is read through a null guard.
        if (ACTION_HANGUP.equals(intent == null ? null : intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String token = getSharedPreferences("teltetec", MODE_PRIVATE).getString("token", null);
        String number = intent == null ? null : intent.getStringExtra("destination");
        // The number needs a plus, a nonzero first digit and 8 to 15 digits in all:
        // "+442071234567" (12 digits) passes, while "+0123456789" or "12345678" stop the service.
        if (token == null || number == null || !number.matches("\\+[1-9][0-9]{7,14}")
            || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A call is already running: a start under the same token is ignored, while a different
        // token ends the call instead of switching to it.
        if (view != null) {
            if (!token.equals(session)) stopSelf();
            return START_NOT_STICKY;
        }
        // session is set before checkAccount is first posted, because that check calls equals on
        // it.
        session = token;
        destination = number;
        current = this;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
            CHANNEL_ID, "Teltetec internet calls", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification reopens the dialer with SINGLE_TOP, so an instance already on
        // top is reused rather than stacked.
        PendingIntent open = PendingIntent.getActivity(this, 8312,
            new Intent(this, TeltetecDialerActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Sends ACTION_HANGUP back to this service, where it is caught at the top of
        // onStartCommand.
        PendingIntent hangup = PendingIntent.getService(this, 8313,
            new Intent(this, TeltetecOutgoingCallService.class).setAction(ACTION_HANGUP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.teltetec_notification_icon)
            .setContentTitle("Teltetec call")
            .setContentText("Tap to return to your call")
            .setContentIntent(open)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(new Notification.Action.Builder(null, "End call", hangup).build())
            .build();
        // The microphone foreground type is passed only on Q and later, where this three-argument
        // overload exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else startForeground(NOTIFICATION_ID, notification);
        view = new TeltetecLiveCallView(this, API, token, null, false, number);
        // Token polling starts only after the view exists, so any stop it triggers always has a
        // view to tear down.
        handler.post(checkAccount);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Drops the pending checkAccount so it cannot run stopSelf again after destruction.
        handler.removeCallbacksAndMessages(null);
        if (view != null) {
            ViewParent parent = view.getParent();
            // Detaches the view from whatever layout it was added to before stopping its receiver.
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
            view.stopReceiver();
            view = null;
        }
        if (current == this) current = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
