/*
 * Shows the lock-screen in-call screen for calls held by TeltetecInCallService. onStart takes the
 * service's current instance, registers refresh to rerun render on changes, and starts a
 * one-second tick that updates the call timer. render rebuilds the whole view tree each time,
 * picking the selected call or falling back to the primary one, and closes the screen when there
 * is no call left. Buttons act directly on the Call or the service, and any RuntimeException they
 * throw is shown as a toast instead of crashing the screen.
 */
package com.teltetec.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccountHandle;
import android.telecom.VideoProfile;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class TeltetecPhoneCallActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TeltetecInCallService service;
    /**
     * Id of the call on screen; it comes from the "call_id" extra, may be null, and render
     * replaces it when it no longer names a live call.
     */
    private String selected;
    /**
     * Replaced on every render, so tick always writes into the view currently shown.
     */
    private TextView timer;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        selected = getIntent().getStringExtra("call_id");
        // From API 27 the lock-screen and wake behaviour use Activity methods; older releases use
        // the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(0xff140920);
        getWindow().setNavigationBarColor(0xff140920);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see the latest call_id.
        setIntent(intent);
        selected = intent.getStringExtra("call_id");
        render();
    }

    @Override protected void onStart() {
        super.onStart();
        // The service instance is read again on every start, since it can change while the screen
        // is stopped.
        service = TeltetecInCallService.current;
        // watch and unwatch receive the same Runnable field, which is why refresh is a field and
        // not a fresh lambda at each call.
        TeltetecInCallService.watch(refresh);
        render();
        handler.post(tick);
    }

    @Override protected void onStop() {
        // onStart posts tick each time, so removing it here keeps repeated start and stop cycles
        // from stacking several timer loops.
        handler.removeCallbacks(tick);
        TeltetecInCallService.unwatch(refresh);
        super.onStop();
    }

    private final Runnable refresh = () -> {
        service = TeltetecInCallService.current;
        render();
    };

    /**
     * Keeps rescheduling until onStop even with no call. For a call connected 125000 ms ago it
     * shows 125 s as "02:05"; minutes are not wrapped, so 3725 s shows "62:05". Before connection
     * the connect time is 0 and the text is empty.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            Call active = service == null ? null : service.call(selected);
            if (timer != null && active != null) {
                Call.Details details = active.getDetails();
                long start = details == null ? 0 : active.getDetails().getConnectTimeMillis();
                long seconds = start <= 0 ? 0 : Math.max(0, (System.currentTimeMillis() - start) / 1000);
                timer.setText(start <= 0 ? "" : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Converts dp to whole pixels, e.g. 24 dp at density 2.75 gives 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    /**
     * Adds a full-width, 52 dp pill button; a RuntimeException from the action becomes a long
     * toast.
     */
    private void button(LinearLayout parent, String label, int color, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(24));
        button.setBackground(background);
        button.setOnClickListener(ignored -> {
            try { action.run(); } catch (RuntimeException error) {
                Toast.makeText(this, "This control is unavailable for this call.", Toast.LENGTH_LONG).show();
            }
        });
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        layout.setMargins(0, dp(6), 0, dp(6));
        parent.addView(button, layout);
    }

    /**
     * Reports false when the call has no details yet, so capability checks never throw.
     */
    private boolean can(Call active, int capability) {
        return active.getDetails() != null && active.getDetails().can(capability);
    }

    @SuppressWarnings("deprecation")
    private void render() {
        // Refresh callbacks and button taps can still arrive while the activity is finishing.
        if (isFinishing() || isDestroyed()) return;
        // Without a service or a primary call there is nothing to show, so the screen closes.
        if (service == null || service.primaryId() == null) {
            finish();
            return;
        }
        // A missing, unknown or disconnected selection falls back to the service's primary call.
        if (service.call(selected) == null || service.call(selected).getState() == Call.STATE_DISCONNECTED)
            selected = service.primaryId();
        Call active = service.call(selected);
        if (active == null) return;

        // The whole screen is rebuilt from scratch, so every button reflects the state at this
        // moment.
        TeltetecPhoneUi ui = new TeltetecPhoneUi(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(25), dp(20), dp(25), dp(20));
        root.setBackground(ui.gradient());

        TextView logo = text("▥ Teltetec", 25, Color.WHITE);
        logo.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(logo);
        TextView status = text(TeltetecInCallService.state(active), 14, 0xffd4afff);
        root.addView(status);

        String name = TeltetecInCallService.title(active);
        // The avatar shows the first title character in upper case, or "?" for an empty title.
        TextView avatar = text(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.US), 36, Color.WHITE);
        avatar.setBackground(ui.shape(0xff8650ba, 80));
        LinearLayout.LayoutParams avatarLayout = new LinearLayout.LayoutParams(dp(96), dp(96));
        avatarLayout.setMargins(0, dp(20), 0, dp(12));
        root.addView(avatar, avatarLayout);
        TextView title = text(name, 28, Color.WHITE);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);
        timer = text("", 16, 0xffd4afff);
        root.addView(timer);
        root.addView(text("Cellular audio", 13, 0xffc6b4d8));

        // Offer a button to switch to each of the other calls.
        for (String id : service.ids()) {
            // Each lambda captures its own id; a tap selects that call and rebuilds the screen.
            if (id.equals(selected)) continue;
            Call other = service.call(id);
            if (other != null) button(root, TeltetecInCallService.state(other) + " · "
                + TeltetecInCallService.title(other), 0xff432256,
                () -> { selected = id; render(); });
        }

        // While telecom waits for a calling account, one button per offered account is shown,
        // numbered from 1 by list position.
        if (active.getState() == Call.STATE_SELECT_PHONE_ACCOUNT && active.getDetails() != null) {
            Bundle extras = active.getDetails().getIntentExtras();
            ArrayList<PhoneAccountHandle> accounts = extras == null ? null
                : extras.getParcelableArrayList(Call.AVAILABLE_PHONE_ACCOUNTS);
            if (accounts != null) for (PhoneAccountHandle account : accounts) button(root,
                "Use calling account " + (accounts.indexOf(account) + 1), 0xff432256,
                () -> active.phoneAccountSelected(account, false));
        }

        boolean incoming = active.getState() == Call.STATE_RINGING;
        // In-call controls appear only once a call is neither ringing nor disconnected.
        if (!incoming && active.getState() != Call.STATE_DISCONNECTED) {
            CallAudioState audio = service.getCallAudioState();
            GridLayout controls = new GridLayout(this);
            controls.setColumnCount(3);
            // The audio snapshot is taken at render time: when muted the button unmutes, and with
            // no audio state a tap mutes.
            control(controls, audio != null && audio.isMuted() ? "Unmute" : "Mute",
                () -> service.setMuted(audio == null || !audio.isMuted()), true);
            control(controls, "Keypad", () -> keypad(active), true);
            control(controls, "Speaker", this::audioOutput, true);
            control(controls, "Add call", () -> startActivity(new Intent(this, TeltetecDialerActivity.class)),
                service.canAddCall());
            // Enabled while already holding, even without the hold capability, so Resume always
            // stays reachable; the tap checks the state again instead of trusting the label.
            control(controls, active.getState() == Call.STATE_HOLDING ? "Resume" : "Hold",
                () -> { if (active.getState() == Call.STATE_HOLDING) active.unhold(); else active.hold(); },
                can(active, Call.Details.CAPABILITY_HOLD) || active.getState() == Call.STATE_HOLDING);
            // Record opens an information dialog only; the call is not affected.
            control(controls, "Record", () -> new AlertDialog.Builder(this)
                .setTitle("Teltetec call recording")
                .setMessage("Record calls received through your Teltetec live connection. Android does not provide this dialer with both sides of a regular cellular call. Your current call stays connected.")
                .setPositiveButton("OK", null).show(), true);
            root.addView(controls, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // Merge joins the call with the first entry in its conferenceable list.
            if (!active.getConferenceableCalls().isEmpty()) button(root, "Merge calls", 0xff432256,
                () -> active.conference(active.getConferenceableCalls().get(0)));
            if (can(active, Call.Details.CAPABILITY_SWAP_CONFERENCE))
                button(root, "Swap calls", 0xff432256, active::swapConference);
        }

        String token = getSharedPreferences("teltetec", MODE_PRIVATE).getString("token", "");
        Runnable ai;
        String aiLabel;
        // Without a token the AI button is left out and a note is shown instead; all phone
        // controls stay.
        if (token == null || token.isEmpty()) {
            ai = null;
            aiLabel = null;
            root.addView(text("Sign in for Teltetec AI. Phone controls remain available.", 12, 0xffd4afff));
        } else if (incoming) {
            // The third argument reports whether this same Call object is still the one selected
            // in the current service.
            ai = () -> TeltetecNativeAi.request(this, active,
                () -> service != null && service.call(selected) == active);
            aiLabel = "Let AI answer";
        } else {
            ai = () -> startActivity(new Intent(this, TeltetecAiLiveActivity.class));
            aiLabel = "View forwarded AI calls";
        }
        if (ai != null) button(root, aiLabel, 0xff9b16d9, ai);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(TeltetecPhoneUi.BG);
        // The scroll area takes the remaining height at weight 1, so the footer buttons stay
        // pinned below it.
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout foot = new LinearLayout(this);
        foot.setOrientation(LinearLayout.VERTICAL);
        foot.setPadding(dp(24), 0, dp(24), dp(12));
        if (incoming) button(foot, "Answer as audio", TeltetecPhoneUi.GREEN,
            () -> { if (active.getState() == Call.STATE_RINGING) active.answer(VideoProfile.STATE_AUDIO_ONLY); });
        button(foot, incoming ? "Decline" : "End call", TeltetecPhoneUi.RED,
            () -> service.end(selected));
        page.addView(foot, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Pads the new page for system bars and display cutouts; the inset request after
        // setContentView applies this to each freshly built page.
        ViewCompat.setOnApplyWindowInsetsListener(page, (target, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            target.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        setContentView(page);
        ViewCompat.requestApplyInsets(page);
    }

    /**
     * Adds one cell of the three-column grid: width 0 with column weight 1 gives equal widths, and
     * disabled controls are dimmed to 40% alpha.
     */
    private void control(GridLayout parent, String label, Runnable action, boolean enabled) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
        button.setBackground(new TeltetecPhoneUi(this).shape(0xff352442, 28));
        button.setOnClickListener(ignored -> {
            try { action.run(); } catch (RuntimeException error) {
                Toast.makeText(this, "This control is unavailable for this call.", Toast.LENGTH_LONG).show();
            }
        });
        GridLayout.LayoutParams layout = new GridLayout.LayoutParams();
        layout.width = 0;
        layout.height = dp(70);
        layout.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        layout.setMargins(dp(5), dp(7), dp(5), dp(7));
        parent.addView(button, layout);
    }

    /**
     * Lists only the routes in the supported mask; with earpiece and speaker supported, the items
     * are "Phone" and "Speaker". labels and values grow in step, so a chosen index maps straight
     * to its route. Without an audio state nothing is shown.
     */
    private void audioOutput() {
        CallAudioState audio = service.getCallAudioState();
        if (audio == null) return;
        int[] routes = new int[]{
            CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_SPEAKER,
            CallAudioState.ROUTE_BLUETOOTH, CallAudioState.ROUTE_WIRED_HEADSET
        };
        String[] names = new String[]{"Phone", "Speaker", "Bluetooth", "Wired headset"};
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> values = new ArrayList<>();
        for (int index = 0; index < routes.length; index++) if ((audio.getSupportedRouteMask()
            & routes[index]) != 0) { labels.add(names[index]); values.add(routes[index]); }
        new AlertDialog.Builder(this).setTitle("Audio output")
            .setItems(labels.toArray(new String[0]),
                (dialog, item) -> service.setAudioRoute(values.get(item))).show();
    }

    /**
     * Each key plays its DTMF tone on press and stops it on release or cancel; the listener
     * consumes the touch, so it calls performClick itself. Closing or dismissing the dialog also
     * stops the tone in case a key was still held.
     */
    private void keypad(Call active) {
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        for (char digit : "123456789*0#".toCharArray()) {
            Button button = new Button(this);
            button.setText(String.valueOf(digit));
            button.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) active.playDtmfTone(digit);
                else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    active.stopDtmfTone();
                    view.performClick();
                }
                return true;
            });
            grid.addView(button);
        }
        new AlertDialog.Builder(this).setTitle("Keypad").setView(grid)
            .setPositiveButton("Close", (dialog, id) -> active.stopDtmfTone())
            .setOnDismissListener(dialog -> active.stopDtmfTone()).show();
    }
}
