/*
 * Builds the AI call answering screens inside MainActivity's shared body layout: an overview, a
 * settings form, usage and balance, call reports and minute top-ups. Most screens go through page,
 * which sets up the screen and fetches JSON on the activity's io executor. It then renders on the
 * UI thread only if the body and sign-in token still match the ones captured when the request
 * began. The settings screen chains a settings fetch and an account fetch, merges them, and builds
 * a form whose save sends a PUT. Top-up purchases and restores go through the activity's aiTopups
 * helper.
 */
package com.teltetec.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AI call answering screens: account overview, settings, usage, call reports and minute top-ups.
 * Network requests and view helpers come from MainActivity.
 */
final class TeltetecAiAccountUi {
    /**
     * Supplies the view helpers, body, token, io executor and request method; this class keeps no
     * other state, so every screen reads the current values from here.
     */
    private final MainActivity activity;

    TeltetecAiAccountUi(MainActivity activity) { this.activity = activity; }

    /**
     * Registers a lambda that calls page again with the same arguments, so the activity can
     * rebuild this screen. The body and token captured below act as a staleness guard: if another
     * screen has been set up or the account changed, a late response is dropped instead of drawn
     * on the wrong screen.
     */
    private void page(String title, String path, Consumer<JSONObject> render) {
        activity.setup(title, true);
        activity.rememberScreen(() -> page(title, path, render));
        LinearLayout body = activity.body;
        String mine = activity.token;
        // The loading line is added before the token check, so a signed-out user sees it followed
        // by the sign-in message, and no request is made.
        activity.info("Loading your account…");
        if (mine == null) { activity.info("Sign in to view your AI account."); return; }
        activity.io.execute(() -> {
            try {
                // Runs off the UI thread; any exception, not only a network one, leads to the
                // retry branch.
                JSONObject response = activity.request("GET", path, null, mine);
                activity.runOnUiThread(() -> {
                    // Body is compared by reference because setup is expected to replace it on
                    // navigation; mine is non-null here, so equals cannot throw.
                    if (activity.body != body || !mine.equals(activity.token)) return;
                    // Clears the loading message so render starts from an empty body.
                    body.removeAllViews();
                    render.accept(response);
                });
            } catch (Exception failure) {
                activity.runOnUiThread(() -> {
                    if (activity.body != body || !mine.equals(activity.token)) return;
                    body.removeAllViews();
                    activity.info("Could not load your AI account. Check your connection and try again. Your saved settings have not changed.");
                    // Retrying reruns page with the same title, path and render, which also
                    // registers the remembered screen again.
                    activity.button("Try Again", () -> page(title, path, render));
                });
            }
        });
    }

    void home() {
        page("AI Call Answering", "/api/ai/account", response -> {
            JSONObject balance = response.optJSONObject("balance");
            JSONObject settings = response.optJSONObject("settings");
            // Uses has() so a response without the entitled key is treated as entitled; only an
            // explicit false shows the plan prompt and returns before any account buttons.
            if (response.has("entitled") && !response.optBoolean("entitled")) {
                activity.card("AI Call Answering", "Included with the Ultimate plan", null);
                activity.info("AI answering, live AI calls and AI settings are part of Ultimate. On other plans your voicemail greeting takes your messages.");
                activity.button("View Plans", activity::plans);
                activity.button("Compare Plans", activity::comparePlans);
                return;
            }
            // Subtitle precedence is unlimited, then missing balance, then seconds shown as
            // minutes to one decimal; for example 150 available_seconds becomes "2.5 minutes
            // available". Tapping the card opens usage.
            activity.card("Your AI account", balance != null && balance.optBoolean("unlimited")
                    ? "Unlimited owner AI minutes"
                    : balance == null ? "Verified balance unavailable"
                    : String.format(Locale.US, "%.1f minutes available", balance.optLong("available_seconds") / 60.0),
                    this::usage);
            // Either connection flag wins over live_ready; only when neither is set do the
            // activation, enabled and balance checks apply, in that order.
            if (response.optBoolean("connection_available") || response.optBoolean("owner_connection_available")) {
                activity.info("AI answering runs on the server when enabled. Open Active Calls to listen or take over a call already being handled.");
            }
            else if (!response.optBoolean("live_ready")) activity.info("Provider activation is pending. Ordinary voicemail remains separate.");
            else if (settings != null && settings.optBoolean("enabled")) {
                // Ready means unlimited or at least 60 seconds; 59 seconds shows the paused
                // message. renderSettings uses the same 60-second threshold for its unavailable
                // flag.
                if (balance == null) activity.info("AI balance could not be verified.");
                else if (balance.optBoolean("unlimited") || balance.optLong("available_seconds") >= 60)
                    activity.info("AI answering is ready for calls forwarded to Teltetec.");
                else activity.info("AI is paused. Add minutes or reconcile your balance. Ordinary voicemail is used when its allowance permits.");
            }
            else activity.info("AI answering is turned off.");
            // These buttons are added for every entitled account, whatever status line was shown
            // above.
            activity.button("View Active Calls", activity::showLiveCallTest);
            activity.button("Call Recordings", () -> activity.startActivity(new Intent(activity,
                    TeltetecRecordingsActivity.class)));
            activity.button("AI Settings, Voice & Instructions", this::settings);
            activity.button("AI Minutes & Top-ups", this::topups);
            activity.button("AI Usage & Balance", this::usage);
            activity.button("AI Calls & Summaries", this::calls);
            activity.button("Teltetec Phone Screen", activity::phoneScreenSettings);
            activity.info("Your carrier must forward the call to Teltetec. Already answered cellular calls cannot share their audio with the assistant.");
        });
    }

    /** Balance is supplementary: a balance-fetch failure must never replace the saved settings. */
    void settings() {
        // Once the settings arrive, a second request fetches the account so its balance can be
        // shown with the form; the token and body are captured again for that request's guard.
        page("AI Answering Settings", "/api/ai/settings", response -> {
            String mine = activity.token;
            LinearLayout body = activity.body;
            activity.info("Checking your AI balance…");
            activity.io.execute(() -> {
                // A failed account request leaves this null, and the form then renders without a
                // balance.
                JSONObject balanceCopy = null;
                try {
                    balanceCopy = activity.request("GET", "/api/ai/account", null, mine)
                            .optJSONObject("balance");
                } catch (Exception ignored) { /* status degrades; settings still render */ }
                // Copied into an effectively final variable so the UI-thread lambda can capture
                // it.
                JSONObject balance = balanceCopy;
                activity.runOnUiThread(() -> {
                    // Objects.equals tolerates a token that became null through sign-out while the
                    // account request was running.
                    if (activity.body != body || !Objects.equals(mine, activity.token)) return;
                    body.removeAllViews();
                    // Builds a new object holding every settings-response key plus the fetched
                    // balance, so renderSettings reads both from one object without modifying
                    // response. A fetched balance overwrites any balance key already in the
                    // settings response; a JSONException leaves a partial merge that is still
                    // rendered.
                    JSONObject merged = new JSONObject();
                    try {
                        Iterator<String> keys = response.keys();
                        while (keys.hasNext()) { String key = keys.next(); merged.put(key, response.get(key)); }
                        if (balance != null) merged.put("balance", balance);
                    } catch (JSONException ignored) { }
                    renderSettings(merged);
                });
            });
        });
    }

    /**
     * Expects to run on the UI thread with an empty, current body. The missing-settings check
     * comes before the entitlement check, so a response without settings shows Try Again even for
     * an account that is not entitled.
     */
    private void renderSettings(JSONObject response) {
        JSONObject settings = response.optJSONObject("settings");
        if (settings == null) {
            activity.info("AI settings could not be loaded. Your saved preferences have not changed.");
            activity.button("Try Again", this::settings); return;
        }
        if (response.has("entitled") && !response.optBoolean("entitled")) {
            activity.info("AI answering is included with the Ultimate plan. Upgrade to use AI settings, AI calls and AI minutes.");
            activity.button("View Plans", activity::plans); return;
        }
        LinearLayout body = activity.body;
        String mine = activity.token;
        JSONObject balance = response.optJSONObject("balance");
        // Pauses only when a balance was actually fetched, is not unlimited and is under 60
        // seconds, for example 45; an unknown balance does not pause the form.
        boolean unavailable = balance != null && !balance.optBoolean("unlimited")
                && balance.optLong("available_seconds") < 60;
        activity.card("AI Answering", response.optBoolean("connection_available") || response.optBoolean("owner_connection_available") ? "Forwarded-call service available"
                : response.optBoolean("live_ready") ? "Live service connected" : "Live activation pending", null);
        if (response.optBoolean("connection_available") || response.optBoolean("owner_connection_available")) activity.button("View Active Calls", activity::showLiveCallTest);
        activity.info("These settings belong to your signed-in Teltetec account, including owner accounts.");
        CheckBox enabledBox = toggle("Use AI for forwarded calls", settings.optBoolean("enabled"));
        activity.info("When a call reaches Teltetec");
        // A mutable cell that the radio listener, reset and save all share, defaulting to "ai". If
        // the saved mode matches neither option, no button is checked, but the cell keeps that
        // value and save sends it back unchanged.
        AtomicReference<String> answeringMode = new AtomicReference<>(settings.optString("answering_mode", "ai"));
        RadioGroup modeGroup = new RadioGroup(activity); modeGroup.setOrientation(RadioGroup.VERTICAL);
        String[][] answeringModes = {
            {"ai", "Teltetec AI answers and takes a message"},
            {"greeting", "Play my voicemail greeting instead"}};
        for (String[] mode : answeringModes) {
            // RadioGroup.check needs a real view id, so each option gets a generated one; the tag
            // carries the value that is sent to the server.
            RadioButton option = new RadioButton(activity); option.setId(View.generateViewId());
            option.setTag(mode[0]); option.setText(mode[1]); option.setTextColor(Color.WHITE);
            option.setButtonTintList(ColorStateList.valueOf(-2638849));
            option.setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10));
            modeGroup.addView(option);
            if (mode[0].equals(answeringMode.get())) modeGroup.check(option.getId());
        }
        // Also fires when reset calls check, though reset then sets the cell to "ai" explicitly
        // anyway.
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            View checked = group.findViewById(checkedId);
            if (checked != null && checked.getTag() != null) answeringMode.set((String) checked.getTag());
        });
        activity.body.addView(modeGroup);
        activity.space(12);
        if (unavailable) {
            activity.info("AI answering is paused: less than 1 AI minute remains on your account. Add minutes to turn it on — while paused, saving keeps AI answering off.");
            activity.button("Add AI Minutes", this::topups);
        }
        activity.info(response.optBoolean("live_ready") ? "AI uses these preferences when answering forwarded calls."
                : "Save your preferences now. Turning this on does not activate live AI until the call service is connected.");

        activity.info("Assistant voice");
        // Ids and labels are parallel arrays matched by index. If the saved voice matches neither,
        // no option is checked and save refuses until one is chosen.
        String[] voiceIds = {"polly.Joanna", "polly.Matthew"};
        RadioGroup voiceGroup = new RadioGroup(activity); voiceGroup.setOrientation(RadioGroup.VERTICAL);
        String[] voiceLabels = {"Joanna · English (US)", "Matthew · English (US)"};
        for (int index = 0; index < voiceIds.length; index++) {
            RadioButton option = new RadioButton(activity); option.setId(View.generateViewId()); option.setTag(voiceIds[index]);
            option.setText(voiceLabels[index]); option.setTextColor(Color.WHITE);
            option.setButtonTintList(ColorStateList.valueOf(-2638849));
            option.setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10));
            voiceGroup.addView(option);
            if (voiceIds[index].equals(settings.optString("voice"))) voiceGroup.check(option.getId());
        }
        activity.body.addView(voiceGroup); activity.space(12);

        activity.info("Answering instructions");
        EditText instructions = activity.input("Example: Ask for the caller's name, reason for calling and callback number.",
                settings.optString("instructions"));
        instructions.setTag("ai_instructions");
        instructions.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        instructions.setSingleLine(false); instructions.setMinLines(4); instructions.setGravity(Gravity.TOP);
        TextView counter = activity.label("", 12, -4344885, false); activity.body.addView(counter);
        // Counts the untrimmed text against 1500; nothing stops typing past the limit, and it is
        // enforced only when saving.
        Runnable updateCounter = () -> counter.setText(instructions.length() + " / 1500 characters");
        updateCounter.run(); instructions.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { updateCounter.run(); }
            @Override public void afterTextChanged(Editable text) { }
        });
        activity.info("AI identifies itself as an assistant. Instructions cannot enable transfers or other tools that are not connected.");

        TextView durationLabel = activity.label("", 15, Color.WHITE, true); activity.body.addView(durationLabel);
        // Progress 0 to 9 stands for 1 to 10 minutes.
        SeekBar duration = new SeekBar(activity); duration.setTag("ai_call_minutes"); duration.setMax(9);
        // Truncating division, then minus one, clamped to 0–9: the 180 fallback gives progress 2
        // (3 minutes), 150 gives 1, and 900 gives 14, clamped to 9.
        duration.setProgress(Math.max(0, Math.min(9, settings.optInt("max_call_seconds", 180) / 60 - 1)));
        duration.setProgressTintList(ColorStateList.valueOf(-2638849));
        duration.setThumbTintList(ColorStateList.valueOf(-2638849));
        activity.body.addView(duration);
        // Progress 0 reads "1 minute"; any other value gets the plural.
        Runnable updateDuration = () -> durationLabel.setText("Maximum call length: " + (duration.getProgress() + 1)
                + " minute" + (duration.getProgress() == 0 ? "" : "s"));
        updateDuration.run();
        duration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean changed) { updateDuration.run(); }
            public void onStartTrackingTouch(SeekBar bar) { }
            public void onStopTrackingTouch(SeekBar bar) { }
        });
        activity.info("Choose 1–10 minutes. Available AI minutes may limit the actual call length.");
        // A missing low_balance_alerts key starts checked.
        CheckBox alertsBox = toggle("Private low-minute notifications", settings.optBoolean("low_balance_alerts", true));
        if (!response.optBoolean("live_ready")) activity.info("Notification preference is saved; low-minute alerts require the live AI balance service.");

        TextView status = activity.label("", 14, -2638849, false); status.setTag("ai_save_status");
        activity.body.addView(status);
        // The button helper takes a runnable, so it is given a no-op and then retrieved as the
        // body's last child. This relies on button appending exactly one view at the end of the
        // body. The real click handler is attached below, once the reset button exists to be
        // disabled too.
        activity.button("Save AI Settings", () -> { }); TextView save = (TextView) body.getChildAt(body.getChildCount() - 1);
        save.setTag("ai_save");
        activity.button("Reset Form to Defaults", () -> {
            // Reset picks the first option in each group, and progress 2 matches the 180-second
            // fallback (3 minutes); nothing is saved until Save is tapped.
            enabledBox.setChecked(false); voiceGroup.check(voiceGroup.getChildAt(0).getId());
            modeGroup.check(modeGroup.getChildAt(0).getId()); answeringMode.set("ai");
            instructions.setText(""); duration.setProgress(2);
            alertsBox.setChecked(true); status.setText("Defaults selected. Tap Save AI Settings to apply.");
        });
        TextView reset = (TextView) body.getChildAt(body.getChildCount() - 1);
        // Uses the token and body captured when the form was built, so a stale form left from
        // another account does nothing.
        save.setOnClickListener(ignored -> { if (!Objects.equals(mine, activity.token) || body != activity.body) return;
            RadioButton selected = voiceGroup.findViewById(voiceGroup.getCheckedRadioButtonId());
            if (selected == null) { status.setText("Choose a supported assistant voice."); return; }
            String text = instructions.getText().toString();
            // Length is checked on the untrimmed text but the trimmed text is sent, so 1490
            // characters plus 20 trailing spaces are still rejected.
            if (text.length() > 1500) { instructions.setError("Use 1500 characters or fewer."); instructions.requestFocus();
                status.setText("Shorten your instructions before saving."); return; }
            JSONObject requested;
            try {
                // Enabled is forced false while the balance is under a minute, and the
                // confirmation check compares against this forced value, not the checkbox. Minutes
                // go back to seconds, so progress 2 sends 180.
                requested = new JSONObject()
                        .put("enabled", enabledBox.isChecked() && !unavailable)
                        .put("voice", selected.getTag().toString())
                        .put("instructions", text.trim())
                        .put("max_call_seconds", (duration.getProgress() + 1) * 60)
                        .put("low_balance_alerts", alertsBox.isChecked())
                        .put("answering_mode", answeringMode.get());
            } catch (JSONException ignoredFailure) { status.setText("Check your settings and try again."); return; }
            // Disables every input and both buttons while the PUT runs, so a second tap cannot
            // start another request and the values cannot change mid-save.
            setFormEnabled(false, enabledBox, voiceGroup, modeGroup, instructions, duration, alertsBox,
                    save, reset);
            save.setText("Saving…"); status.setText("Saving to your Teltetec account…");
            activity.io.execute(() -> {
                // Stays false if the request throws or any echoed field differs.
                boolean confirmed = false;
                try {
                    // Instructions are compared with the trimmed value that was sent. A missing
                    // answering_mode counts as "ai" on both sides.
                    JSONObject saved = activity.request("PUT", "/api/ai/settings", requested, mine)
                            .optJSONObject("settings");
                    // The save counts only if the server echoes back every requested value.
                    confirmed = saved != null
                            && saved.optBoolean("enabled") == requested.optBoolean("enabled")
                            && saved.optString("voice").equals(requested.optString("voice"))
                            && saved.optString("instructions").equals(requested.optString("instructions"))
                            && saved.optInt("max_call_seconds") == requested.optInt("max_call_seconds")
                            && saved.optBoolean("low_balance_alerts") == requested.optBoolean("low_balance_alerts")
                            && saved.optString("answering_mode", "ai")
                                .equals(requested.optString("answering_mode", "ai"));
                } catch (Exception ignoredSaveFailure) { }
                // Final copy so the UI-thread lambda can capture the result.
                boolean success = confirmed;
                activity.runOnUiThread(() -> {
                    if (body != activity.body || !Objects.equals(mine, activity.token)) return;
                    setFormEnabled(true, enabledBox, voiceGroup, modeGroup, instructions, duration, alertsBox, save, reset);
                    save.setText("Save AI Settings");
                    // When paused and the box is checked, the server stored enabled as false, so
                    // the message explains that AI stays paused rather than claiming it is on.
                    status.setText(success ? (unavailable && enabledBox.isChecked()
                            ? "Saved. AI answering stays paused until you add AI minutes."
                            : "Saved to your account.") : "Could not confirm the save. Your form is preserved; tap Save to retry.");
                });
            });
        });
        activity.button("Back to AI Overview", this::home);
    }

    /**
     * Appends to activity.body at call time, so the order of toggle calls sets where each checkbox
     * appears among the other form rows.
     */
    private CheckBox toggle(String text, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(text); box.setTextColor(Color.WHITE); box.setButtonTintList(ColorStateList.valueOf(-2638849));
        box.setChecked(checked); activity.body.addView(box);
        return box;
    }

    /**
     * Android's ViewGroup.setEnabled does not cascade to child views, so each RadioGroup's buttons
     * are enabled or disabled one by one as well.
     */
    private void setFormEnabled(boolean enabled, View... views) {
        for (View view : views) {
            view.setEnabled(enabled);
            if (view instanceof RadioGroup) {
                RadioGroup group = (RadioGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) group.getChildAt(index).setEnabled(enabled);
            }
        }
    }

    /**
     * Unlimited accounts return early from their own branch; a missing balance shows a single line
     * with no buttons.
     */
    void usage() {
        page("AI Usage", "/api/ai/account", response -> {
            JSONObject balance = response.optJSONObject("balance");
            if (balance != null && balance.optBoolean("unlimited")) {
                activity.card("Owner AI allowance", "Unlimited AI minutes", null);
                activity.info("Your owner account has no Teltetec AI minute cap. No top-up purchase is required. Your selected maximum call length still applies.");
                activity.info(response.optBoolean("connection_available") || response.optBoolean("owner_connection_available") ? "AI answers forwarded calls automatically when enabled, including while the app is closed."
                        : response.optBoolean("live_ready") ? "AI call service is connected."
                        : "Live AI answering is not activated yet. Unlimited credits do not establish a live call connection.");
                if (response.optBoolean("connection_available") || response.optBoolean("owner_connection_available")) {
                    activity.button("View Active Calls", activity::showLiveCallTest);
                }
                activity.button("AI Settings", this::settings);
                activity.button("Refresh", this::usage); return;
            }
            if (balance == null) { activity.info("No verified balance available."); return; }
            activity.card("Available AI minutes", String.format(Locale.US, "%.1f minutes",
                    balance.optLong("available_seconds") / 60.0), null);
            // Each bucket is seconds shown as minutes to one decimal; for example 90 included
            // seconds shows "1.5 min".
            activity.info(String.format(Locale.US, "Included balance: %.1f min\nPurchased balance: %.1f min",
                    balance.optLong("included_seconds") / 60.0, balance.optLong("purchased_seconds") / 60.0));
            activity.info("Each answered AI call uses whole minutes, rounded up with a one-minute minimum. Calls reserve their maximum allowed duration before starting. Unused time returns only after a verified provider report. Included time is used before purchased time. No automatic purchases.");
            // Any positive debt_seconds adds the reconciliation notice, while the top-up and
            // refresh buttons still follow.
            if (balance.optLong("debt_seconds") > 0) activity.info("AI is paused while a refunded or reversed purchase is reconciled.");
            activity.button("Add AI Minutes", this::topups);
            activity.button("Refresh", this::usage);
        });
    }

    void calls() {
        page("AI Calls & Summaries", "/api/ai/calls", response -> {
            JSONArray calls = response.optJSONArray("calls");
            // A missing array and an empty array show the same message.
            if (calls == null || calls.length() == 0) { activity.info("No AI call reports for this account yet."); return; }
            for (int index = 0; index < calls.length(); index++) {
                // Entries that are not objects are skipped rather than failing the whole list.
                JSONObject call = calls.optJSONObject(index); if (call == null) continue;
                // Any state other than "complete", including a missing one, is shown as reserved.
                String state = "complete".equals(call.optString("state")) ? "Provider report received"
                        : "Reserved · awaiting provider report";
                String summary = call.isNull("summary") ? "" : call.optString("summary");
                // isNull treats both JSON null and an absent key as absent. created_at is shown as
                // received with a UTC suffix, and is empty when missing.
                activity.card(String.format(Locale.US, "%s · %s UTC",
                        call.isNull("caller_name") ? "AI call" : call.optString("caller_name", "AI call"),
                        call.optString("created_at")),
                        state + "\n" + (summary.isEmpty() ? "No summary available." : summary)
                        + (call.isNull("callback_number") ? "" : "\nCallback provided: " + call.optString("callback_number")), null);
            }
            activity.button("Refresh", this::calls);
        });
    }

    /**
     * Plan gating comes from the server's entitled flag. Owner accounts with unlimited minutes
     * see their allowance; everyone else goes on to the purchase screen.
     */
    void topups() {
        page("AI Minute Top-ups", "/api/ai/account", response -> {
            JSONObject balance = response.optJSONObject("balance");
            // Same entitlement rule as home: only an explicit false blocks the screen.
            if (response.has("entitled") && !response.optBoolean("entitled")) {
                activity.card("AI Call Answering", "Included with the Ultimate plan", null);
                activity.info("AI minutes are available on the Ultimate plan.");
                activity.button("View Plans", activity::plans); return;
            }
            if (balance != null && balance.optBoolean("unlimited")) {
                activity.card("Unlimited owner AI minutes", "Your owner account does not need AI credit purchases.", null);
                activity.info(response.optBoolean("connection_available") || response.optBoolean("owner_connection_available") ? "Your owner line is ready to connect. No AI top-up is needed."
                        : response.optBoolean("live_ready") ? "AI call service is connected."
                        : "Live AI answering is pending activation. Buying credits will not activate the call service.");
                if (response.optBoolean("connection_available") || response.optBoolean("owner_connection_available")) {
                    activity.button("View Active Calls", activity::showLiveCallTest);
                }
                activity.button("View Owner Allowance", this::usage);
                activity.button("AI Settings", this::settings); return;
            }
            // customerTopups sets up its own screen; this loading shell stays the remembered screen,
            // so Back leaves both in one press and rebuilding repeats this account check.
            customerTopups();
        });
    }

    /** One-time AI minute purchases through Google Play; the website edition only shows the balance. */
    void customerTopups() {
        if (!"play".equals("play")) {
            activity.setup("AI Minute Top-ups", true);
            activity.info("AI minute purchases are not enabled for the website edition yet. Your existing AI minutes remain available. Subscription plans are managed separately in My Plan.");
            activity.button("View Balance", this::usage); return;
        }
        // Built without page, because the catalog comes from the aiTopups helper rather than a
        // JSON request; body and token are captured for the callback's guard.
        activity.setup("AI Minute Top-ups", true);
        LinearLayout body = activity.body;
        String mine = activity.token;
        activity.info("One-time purchases. No automatic top-ups. Balances belong to your Teltetec account.");
        activity.info("US reference packs: 10 min $4.99 · 25 min $9.99 · 60 min $24.99. Google Play supplies your actual local price.");
        activity.info("Checking Google Play availability…");
        // The guard drops a catalog result that arrives after navigation or an account change.
        activity.aiTopups().catalog(catalogResult -> {
            if (activity.body != body || !Objects.equals(mine, activity.token)) return;
            activity.info(catalogResult.message());
            // Offers are listed in IDS order; any id the catalog did not return gets no button.
            for (String id : TeltetecAiTopups.IDS) {
                TeltetecAiTopups.Offer offer = (TeltetecAiTopups.Offer) catalogResult.offers().get(id);
                if (offer == null) continue;
                // The label is the text after the last underscore, so an id ending in "_25" shows
                // "25"; an id without an underscore shows whole, because lastIndexOf returns -1.
                String label = id.substring(id.lastIndexOf('_') + 1);
                activity.button(label + " AI minutes · " + offer.price(),
                        () -> activity.aiTopups().buy(offer));
            }
        });
        // Delegates to the helper's restore for purchases that have not completed yet; this button
        // does not depend on the catalog result.
        activity.button("Check Pending Purchases", () -> activity.aiTopups().restore());
        activity.button("View Balance", this::usage);
    }
}
