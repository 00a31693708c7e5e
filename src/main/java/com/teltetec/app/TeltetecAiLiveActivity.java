/*
 * Shows either the list of active AI calls or one selected call with its controls, polling the
 * live API every three seconds while resumed. Requests run on a single background thread. Their
 * results are applied on the UI thread only if the screen is still polling, the same account is
 * signed in and the same call is selected. The buttons start TeltetecAiCallService to listen or
 * take over, send control actions, or stop the service. attach moves the running service's audio
 * view into this screen through the static TeltetecAiCallService.current.
 */
package com.teltetec.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class TeltetecAiLiveActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String session;
    private String callId;
    /**
     * polling is true only between onResume and onPause; inFlight keeps at most one refresh
     * request outstanding.
     */
    private boolean polling;
    private boolean inFlight;
    private TextView state;
    private LinearLayout calls;
    private LinearLayout root;
    private LinearLayout audio;
    private Button listen;
    private Button takeover;
    private Button returnAi;
    private Button end;
    private Button stop;

    private final Runnable poll = this::refresh;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        SharedPreferences preferences = getSharedPreferences("teltetec", MODE_PRIVATE);
        session = preferences.getString("token", null);
        callId = getIntent().getStringExtra("call_id");
        // An id that is not 36 lowercase hex digits or hyphens is dropped, which puts the screen
        // into list mode.
        if (callId != null && !callId.matches("[0-9a-f-]{36}")) callId = null;
        TeltetecPhoneUi ui = new TeltetecPhoneUi(this);
        root = ui.column();
        root.setPadding(ui.dp(20), ui.dp(40), ui.dp(20), ui.dp(16));
        root.setBackground(ui.gradient());
        setContentView(root);
        ui.brand(root, "ACTIVE CALLS");
        state = ui.text("Checking your active calls…", 17, TeltetecPhoneUi.TEXT, true);
        ui.full(root, state, WRAP_CONTENT);
        calls = ui.column();
        root.addView(calls);
        listen = ui.button("Listen to AI call", TeltetecPhoneUi.PURPLE, () -> connect(true));
        takeover = ui.button("Take over this call", -10211200, () -> connect(false));
        returnAi = ui.button("Return call to AI", -10211200, () -> control("ai"));
        end = ui.button("End call", TeltetecPhoneUi.RED, () -> control("end"));
        stop = ui.button("Close my audio connection", -11979696, () -> {
            stopService(new Intent(this, TeltetecAiCallService.class));
            attach();
        });
        ui.full(root, listen, 50);
        ui.full(root, takeover, 50);
        ui.full(root, returnAi, 50);
        ui.full(root, end, 50);
        ui.full(root, stop, 50);
        audio = ui.column();
        // Zero height with weight 1 lets the audio area take whatever vertical space the rows
        // above leave.
        root.addView(audio, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        ui.full(root, ui.button("Back to Teltetec", -11979696, this::onBackPressed), 48);
        // All call controls stay hidden until the first refresh reports what this call allows.
        actions(false, false, false, false);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            // Top and bottom padding use the larger of a fixed minimum and the system bar inset,
            // so content clears the status and navigation bars.
            root.setPadding(ui.dp(20), Math.max(ui.dp(16), bars.top), ui.dp(20), Math.max(ui.dp(12), bars.bottom));
            return insets;
        });
    }

    @Override protected void onResume() { super.onResume(); polling = true; refresh(); }
    /**
     * Removes every pending message, including the next poll and any delayed attach from connect.
     */
    @Override protected void onPause() { polling = false; handler.removeCallbacksAndMessages(null); super.onPause(); }
    /**
     * Detaching the audio area releases the service's view from this layout; the service itself
     * keeps running.
     */
    @Override protected void onDestroy() { io.shutdown(); audio.removeAllViews(); super.onDestroy(); }
    @Override public void onBackPressed() {
        // When this screen is the only one in its task, for example after opening it from the
        // notification, MainActivity is started so going back stays in the app.
        if (isTaskRoot()) startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private void actions(boolean canListen, boolean canTakeover, boolean canReturn, boolean canEnd) {
        listen.setVisibility(canListen ? View.VISIBLE : View.GONE);
        takeover.setVisibility(canTakeover ? View.VISIBLE : View.GONE);
        returnAi.setVisibility(canReturn ? View.VISIBLE : View.GONE);
        end.setVisibility(canEnd ? View.VISIBLE : View.GONE);
    }

    /**
     * True only while the token captured in onCreate still equals the stored one, so signing out
     * or switching accounts turns it false.
     */
    private boolean sameAccount() {
        return session != null && session.equals(getSharedPreferences("teltetec", MODE_PRIVATE).getString("token", null));
    }
    private void refresh() {
        // Skipping while a request is outstanding loses nothing, because that request's finally
        // step schedules the next poll.
        if (!polling || inFlight) return;
        handler.removeCallbacks(poll);
        // On an account mismatch, no further poll is scheduled; polling resumes only at the next
        // onResume.
        if (!sameAccount()) {
            stopService(new Intent(this, TeltetecAiCallService.class));
            state.setText("Sign in to view calls for your account.");
            actions(false, false, false, false);
            return;
        }
        attach();
        inFlight = true;
        String expected = callId;
        io.execute(() -> {
            try {
                JSONObject data = TeltetecAiLiveApi.request(this, session, "GET", "/api/ai/live" + (expected == null ? "" : "/" + expected), null);
                runOnUiThread(() -> {
                    if (!polling || !sameAccount() || !Objects.equals(expected, callId)) return;
                    calls.removeAllViews();
                    if (expected == null) {
                        JSONArray active = data.optJSONArray("calls");
                        actions(false, false, false, false);
                        if (active == null || active.length() == 0) { state.setText("No active AI calls. When enabled, AI answers forwarded calls automatically—even with the app closed."); return; }
                        state.setText("AI is handling your forwarded call.");
                        for (int i = 0; i < active.length(); i++) {
                            JSONObject item = active.optJSONObject(i);
                            if (item == null) continue;
                            Button row = new Button(this);
                            row.setText(item.optString("caller", "Unknown caller") + " • Open call");
                            // Selecting a row refreshes at once; if a request is still
                            // outstanding, the next scheduled poll loads the chosen call instead.
                            row.setOnClickListener(v -> { callId = item.optString("call_id"); refresh(); });
                            calls.addView(row);
                        }
                    } else {
                        String phase = data.optString("phase");
                        state.setText(data.optString("caller", "Unknown caller") + "\n" + phaseLabel(phase));
                        // Listen, takeover and return come from server flags; End is shown for
                        // every phase except ended.
                        actions(data.optBoolean("can_listen"), data.optBoolean("can_takeover"), data.optBoolean("can_return_ai"), !"ended".equals(phase));
                        if ("ended".equals(phase)) {
                            // The service is stopped only if it is serving this same call. The
                            // notification tagged "ai:" plus the id, with id 8132, is removed.
                            TeltetecAiCallService service = TeltetecAiCallService.current;
                            if (service != null && expected.equals(service.callId)) stopService(new Intent(this, TeltetecAiCallService.class));
                            getSystemService(NotificationManager.class).cancel("ai:" + expected, 8132);
                        }
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> { if (polling && sameAccount()) state.setText("Unable to check this call. " + e.getMessage()); });
            } finally { runOnUiThread(() -> { inFlight = false; if (polling) handler.postDelayed(poll, 3000); }); }
        });
    }
    /**
     * Callers pass optString results, which are never null, so the switch cannot get null from
     * here; unknown or empty phases get the default label.
     */
    static String phaseLabel(String phase) {
        switch (phase) {
            case "human_starting": return "Connecting your call audio…";
            case "human": return "You are connected";
            case "ending": return "Ending call…";
            case "ended": return "Call ended";
            case "ai_starting": return "Returning the call to AI…";
            case "ai": return "Teltetec AI is answering";
            default: return "Checking call state…";
        }
    }
    /**
     * Fire-and-forget: success is not reported, and the next poll shows the resulting state. Only
     * failures reach the screen.
     */
    private void control(String action) {
        if (callId == null || !sameAccount()) return;
        String expected = callId;
        io.execute(() -> {
            try { TeltetecAiLiveApi.request(this, session, "POST", "/api/ai/live/" + expected + "/control", new JSONObject().put("action", action)); }
            catch (Exception e) { runOnUiThread(() -> { if (sameAccount()) state.setText("Could not change this call: " + e.getMessage()); }); }
        });
    }
    private void connect(boolean listenOnly) {
        if (callId == null || !sameAccount()) return;
        // Takeover without microphone permission asks for it with code 305;
        // onRequestPermissionsResult calls connect(false) again once it is granted.
        if (!listenOnly && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 305); return;
        }
        TeltetecAiCallService service = TeltetecAiCallService.current;
        // If the running service already matches this call, account and mode, its view is
        // reattached, because restarting would rebuild the view.
        if (service != null && callId.equals(service.callId) && session.equals(service.session) && service.listening == listenOnly) {
            attach();
            return;
        }
        try {
            startForegroundService(new Intent(this, TeltetecAiCallService.class)
                    .putExtra("call_id", callId)
                    .putExtra("listen", listenOnly));
            // attach is retried after 250 ms. If the service has no view yet, attach hides the
            // stop button, and the next refresh, which also calls attach, picks the view up.
            handler.postDelayed(this::attach, 250);
        } catch (RuntimeException ignored) {
            state.setText("Could not start call audio. Reopen Teltetec and retry.");
        }
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 305 && results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) connect(false);
    }
    private void attach() {
        TeltetecAiCallService service = TeltetecAiCallService.current;
        // Matches only a service that has a view and the same session, and either no call selected
        // here or the same call.
        boolean same = service != null && service.view != null && session != null
                && session.equals(service.session)
                && (callId == null || callId.equals(service.callId));
        stop.setVisibility(same ? View.VISIBLE : View.GONE);
        if (!same) { audio.removeAllViews(); return; }
        stop.setText(service.listening ? "Stop listening" : "Leave call (disconnects your audio)");
        // In list mode, this adopts the service's call, so the next refresh shows that call's
        // controls.
        if (callId == null) callId = service.callId;
        // A View can have only one parent, so it is removed from any earlier layout before being
        // added here: 140 pixels high when listening, full height when taking over.
        if (service.view.getParent() != audio) {
            ViewParent p = service.view.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(service.view);
            audio.removeAllViews();
            audio.addView(service.view, new LinearLayout.LayoutParams(MATCH_PARENT, service.listening ? 140 : MATCH_PARENT));
        }
    }
}
