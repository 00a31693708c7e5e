/*
 * Tracks every telecom call the system hands to this in-call service under a random string id, and
 * funnels each change into one refresh pass. Call callbacks, audio-route changes, additions and
 * removals all lead to changed(). That method toggles the proximity wake lock, rebuilds the single
 * call notification for the ranked primary call, then runs the per-instance listeners and the
 * static watchers. The static current field exposes the live instance between onCreate and
 * onDestroy, so other code can read ids(), call() and primaryId() and invoke end() or show(). Call
 * callbacks are delivered on the main looper.
 */
package com.teltetec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.TelecomManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class TeltetecInCallService extends InCallService {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that instance, so it
     * is null before the first creation and after the matching destroy.
     */
    static TeltetecInCallService current;
    /**
     * Static, so registrations outlive any one service instance; these run last in every changed()
     * pass, after the instance listeners.
     */
    private static final Set<Runnable> watchers = new HashSet<>();
    /**
     * Keeps insertion order, so ids() and onBringToForeground see calls in the order they were
     * added; keys are fresh random UUID strings from onCallAdded.
     */
    private final LinkedHashMap<String, Call> calls = new LinkedHashMap<>();
    /**
     * Keyed by reference, so each Call maps to exactly the callback object registered on it, and
     * onCallRemoved and onDestroy can unregister that same instance.
     */
    private final Map<Call, Call.Callback> callbacks = new IdentityHashMap<>();
    private final Set<Runnable> listeners = new HashSet<>();
    /**
     * Stays null when the device does not support the proximity level, and every use checks for
     * that.
     */
    private PowerManager.WakeLock proximity;
    /**
     * True only after startForeground succeeded; it decides whether stopForeground is needed and
     * whether a ringing call may be promoted.
     */
    private boolean foreground;
    static void unwatch(Runnable action) { watchers.remove(action); }
    static void watch(Runnable action) { watchers.add(action); }

    /**
     * Order of fallbacks: a handle that is not allowed gives "Private caller" even if a name
     * exists, then a permitted non-empty display name, then the handle's number part (a tel:555
     * handle gives "555"), and "Unknown caller" without a handle.
     */
    static String title(Call call) {
        Call.Details details = call.getDetails();
        if (details == null || details.getHandlePresentation() != TelecomManager.PRESENTATION_ALLOWED) return "Private caller";
        if (details.getCallerDisplayNamePresentation() == TelecomManager.PRESENTATION_ALLOWED
            && details.getCallerDisplayName() != null && !details.getCallerDisplayName().isEmpty()) {
            return details.getCallerDisplayName();
        }
        return details.getHandle() == null ? "Unknown caller" : details.getHandle().getSchemeSpecificPart();
    }

    /**
     * States not listed here, such as dialing or connecting, all read "Connecting…".
     */
    static String state(Call call) {
        switch (call.getState()) {
            case Call.STATE_ACTIVE: return "Connected";
            case Call.STATE_HOLDING: return "On hold";
            case Call.STATE_RINGING: return "Incoming call";
            case Call.STATE_DISCONNECTED: return "Call ended";
            case Call.STATE_SELECT_PHONE_ACCOUNT: return "Select calling account";
            case Call.STATE_DISCONNECTING: return "Ending call…";
            default: return "Connecting…";
        }
    }

    /**
     * Returns a copy, so callers may iterate while calls are added or removed.
     */
    List<String> ids() { return new ArrayList<>(calls.keySet()); }
    Call call(String id) { return calls.get(id); }

    // Picks the call to present: ringing first, then active, then setting up, then held.
    String primaryId() {
        // Disconnected calls are skipped and unranked states score 4; with a held call and a
        // ringing call, the ringing one (rank 0) beats the held one (rank 3). Returns null when
        // the map is empty or every call is disconnected.
        String best = null;
        int rank = Integer.MAX_VALUE;
        for (Map.Entry<String, Call> entry : calls.entrySet()) {
            int state = entry.getValue().getState();
            if (state == Call.STATE_DISCONNECTED) continue;
            int callRank = state == Call.STATE_RINGING ? 0
                : state == Call.STATE_ACTIVE ? 1 : state == Call.STATE_DIALING || state == Call.STATE_CONNECTING
                    || state == Call.STATE_SELECT_PHONE_ACCOUNT
                    ? 2 : state == Call.STATE_HOLDING ? 3 : 4;
            // Only a strictly lower rank replaces the choice, so among equal ranks the
            // earliest-added call wins.
            if (callRank < rank) {
                best = entry.getKey();
                rank = callRank;
            }
        }
        return best;
    }

    /**
     * An unknown id does nothing; a ringing call is rejected without a text reply, a live one is
     * disconnected, and one already ending is left alone. changed() sits in finally so displays
     * refresh even if the telecom call throws.
     */
    void end(String id) {
        Call call = call(id);
        if (call == null) return;
        try {
            if (call.getState() == Call.STATE_RINGING) call.reject(false, null);
            else if (call.getState() != Call.STATE_DISCONNECTED && call.getState() != Call.STATE_DISCONNECTING) call.disconnect();
        } finally {
            changed();
        }
    }

    void observe(Runnable listener) { listeners.add(listener); }
    void unobserve(Runnable listener) { listeners.remove(listener); }

    @Override public void onCreate() {
        super.onCreate();
        current = this;
        PowerManager power = getSystemService(PowerManager.class);
        if (power != null && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximity = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Teltetec:call-proximity");
            // Not reference-counted, so one release clears the lock however many acquires came
            // before.
            proximity.setReferenceCounted(false);
        }
    }

    private void changed() {
        boolean active = false;
        // True if any tracked call is active, not just the primary one.
        for (Call call : calls.values()) active |= call.getState() == Call.STATE_ACTIVE;
        CallAudioState audio = getCallAudioState();
        // Screen goes dark near the ear only while an active call uses the earpiece.
        boolean wantsProximity = active && audio != null && audio.getRoute() == CallAudioState.ROUTE_EARPIECE;
        if (proximity != null) {
            // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms, four hours, so the lock lapses on
            // its own. Acquiring only when not held and releasing only when held makes repeated
            // passes harmless.
            if (wantsProximity && !proximity.isHeld()) proximity.acquire(4 * 60 * 60 * 1000L);
            else if (!wantsProximity && proximity.isHeld()) proximity.release();
        }
        // A notification failure is logged here so the listeners and watchers below still run.
        try {
            notification();
        } catch (RuntimeException e) {
            Log.w("TeltetecPhone", "Call notification unavailable", e);
        }
        // Each loop runs over a copy, so a runnable that removes itself does not disturb
        // iteration, and one that throws is logged without stopping the rest.
        for (Runnable listener : new ArrayList<>(listeners)) {
            try { listener.run(); } catch (RuntimeException e) { Log.w("TeltetecPhone", "Call display update failed", e); }
        }
        for (Runnable watcher : new ArrayList<>(watchers)) {
            try { watcher.run(); } catch (RuntimeException e) { Log.w("TeltetecPhone", "Return bar update failed", e); }
        }
    }

    @Override public void onCallAdded(Call call) {
        // A new UUID per added call, so ids are never reused even if the same Call object came
        // back.
        String id = UUID.randomUUID().toString();
        calls.put(id, call);
        Call.Callback callback = new Call.Callback() {
            @Override public void onStateChanged(Call changed, int state) { TeltetecInCallService.this.changed(); }
            @Override public void onDetailsChanged(Call changed, Call.Details details) { TeltetecInCallService.this.changed(); }
            @Override public void onConferenceableCallsChanged(Call call, List<Call> conferenceableCalls) { TeltetecInCallService.this.changed(); }
            @Override public void onChildrenChanged(Call parent, List<Call> children) { TeltetecInCallService.this.changed(); }
        };
        callbacks.put(call, callback);
        call.registerCallback(callback, new Handler(Looper.getMainLooper()));
        // Refreshes before launching the activity, so the notification and listeners already
        // include the new call when the screen opens.
        changed();
        show(id);
    }

    @Override public void onCallRemoved(Call call) {
        Call.Callback callback = callbacks.remove(call);
        if (callback != null) call.unregisterCallback(callback);
        // Removes the first entry holding this call, which drops its id from ids().
        calls.values().remove(call);
        changed();
    }
    @Override public void onCallAudioStateChanged(CallAudioState audioState) { changed(); }
    @Override public void onCanAddCallChanged(boolean canAddCall) { changed(); }
    /**
     * Shows the earliest-added call still tracked, which can differ from primaryId().
     */
    @Override public void onBringToForeground(boolean showDialpad) { if (!calls.isEmpty()) show(calls.keySet().iterator().next()); }

    /**
     * Unknown ids are ignored; CLEAR_TOP with SINGLE_TOP reuses an existing call activity on top
     * instead of stacking another, and a failed launch is swallowed.
     */
    void show(String id) {
        if (call(id) == null) return;
        try {
            startActivity(new Intent(this, TeltetecPhoneCallActivity.class).putExtra("call_id", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (RuntimeException ignored) {}
    }

    /**
     * The data URI carries the id and action name so PendingIntents for different calls or actions
     * stay distinct, since extras are not compared when intents are matched; FLAG_UPDATE_CURRENT
     * refreshes the extras when a request code is reused.
     */
    private PendingIntent action(String id, String name, int request) {
        Intent intent = new Intent(this, TeltetecCallActionReceiver.class).setAction(name)
            .setData(Uri.parse("teltetec-call://" + id + "/" + name))
            .putExtra("call_id", id);
        return PendingIntent.getBroadcast(this, request, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Always posts under the one id 288 for primaryId(); with no primary call it leaves the
     * foreground state and cancels that notification.
     */
    private void notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        String id = primaryId();
        if (id == null) {
            if (foreground) { stopForeground(STOP_FOREGROUND_REMOVE); foreground = false; }
            manager.cancel(288);
            return;
        }
        Call call = calls.get(id);
        boolean ringing = call.getState() == Call.STATE_RINGING;
        NotificationChannel channel = new NotificationChannel("teltetec_calls", "Phone calls", NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(channel);
        PendingIntent open = PendingIntent.getActivity(this, 288,
            new Intent(this, TeltetecPhoneCallActivity.class).setData(Uri.parse("teltetec-call://" + id + "/open"))
                .putExtra("call_id", id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, "teltetec_calls")
            .setSmallIcon(R.drawable.teltetec_brand_icon).setContentTitle(title(call)).setContentText(state(call))
            .setContentIntent(open).setCategory(Notification.CATEGORY_CALL).setOngoing(true).setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE);
        // The full-screen intent is attached only while ringing.
        if (ringing) builder.setFullScreenIntent(open, true);

        // From API 31 the call style supplies the answer, decline and end buttons; older builds
        // get plain actions built from the same receiver intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person caller = new Person.Builder().setName(title(call)).setImportant(true).build();
            builder.setStyle(ringing
                ? Notification.CallStyle.forIncomingCall(caller, action(id, "decline", 289), action(id, "answer", 290))
                : Notification.CallStyle.forOngoingCall(caller, action(id, "end", 291)));
        } else {
            if (ringing) builder.addAction(new Notification.Action.Builder(null, "Answer", action(id, "answer", 290)).build());
            builder.addAction(new Notification.Action.Builder(null, ringing ? "Decline" : "End", action(id, ringing ? "decline" : "end", 291)).build());
        }
        // A non-ringing call always tries foreground; a ringing call is promoted only if the
        // service is already foreground, otherwise it is just posted through notify below. Success
        // returns early, and failure falls through to notify.
        if (!ringing || foreground) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Q on, the phone-call foreground type is passed explicitly.
                    startForeground(288, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                } else {
                    startForeground(288, builder.build());
                }
                foreground = true;
                return;
            } catch (RuntimeException e) {
                Log.w("TeltetecPhone", "Foreground notification unavailable", e);
            }
        }
        try {
            manager.notify(288, builder.build());
        } catch (RuntimeException ignored) {
            // Built when posting the full notification fails: no style or full-screen intent, a
            // hint in the text and one decline or end action, under the same id 288.
            Notification alternate = new Notification.Builder(this, "teltetec_calls")
                .setSmallIcon(R.drawable.teltetec_brand_icon).setContentTitle(title(call)).setContentText(state(call) + " · Tap to return to call")
                .setContentIntent(open).setCategory(Notification.CATEGORY_CALL).setOngoing(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, ringing ? "Decline" : "End call",
                    action(id, ringing ? "decline" : "end", 291)).build()).build();
            try { manager.notify(288, alternate); } catch (RuntimeException secondary) {
                Log.w("TeltetecPhone", "Enable call notifications in Android settings");
            }
        }
    }

    /**
     * Releases the lock, unregisters every callback, empties the maps and leaves foreground before
     * calling changed(). That final pass therefore sees no calls: primaryId() is null, the
     * notification is cancelled, and listeners get one last update before they are cleared.
     * current is reset only if it still points here, so a newer instance stays set.
     */
    @Override public void onDestroy() {
        if (proximity != null && proximity.isHeld()) proximity.release();
        for (Map.Entry<Call, Call.Callback> entry : callbacks.entrySet()) entry.getKey().unregisterCallback(entry.getValue());
        callbacks.clear();
        calls.clear();
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        changed();
        listeners.clear();
        if (current == this) current = null;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(288);
        super.onDestroy();
    }
}
