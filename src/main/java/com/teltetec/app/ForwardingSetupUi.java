/*
 * The call forwarding set-up flow (Verify Carrier, Dial Code, Confirm Activation, Complete), built
 * with ForwardingSetupStyle. The carrier, the account's or else the SIM's operator name until one is verified, is
 * resolved by CarrierForwarding and checked against the line's host network from /api/forwarding;
 * each rule's code opens the dialer, and /api/forwarding/verify confirms the activation. The state
 * lives in the instance, so a rerun (back from the dialer) shows the step the user was on.
 */
package com.teltetec.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import org.json.JSONObject;

import java.util.Objects;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

final class ForwardingSetupUi {
    private final MainActivity a;
    private final ForwardingSetupStyle style;
    /** The line from the server; null until loaded. */
    private JSONObject line;
    private String carrier, brand = "", message = "", opened, session;
    /** Milestones completed: 0 verify carrier, 1 dial code, 2 confirm activation, 4 complete. */
    private int stage;
    private boolean busy;
    private LinearLayout content;

    private ForwardingSetupUi(MainActivity activity) {
        a = activity;
        style = new ForwardingSetupStyle(activity);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        carrier = phone == null ? "" : Objects.toString(phone.getSimOperatorName(), "");
    }

    static void open(MainActivity a) { new ForwardingSetupUi(a).show(); }

    /** A fresh page whose scroll view is swapped for the style's screen, which becomes the body; loads the line once. */
    private void show() {
        a.tab = "Profile";
        a.setup("Call forwarding", true);
        a.rememberScreen(this::show);
        ScrollView old = (ScrollView) a.body.getParent();
        LinearLayout root = a.column();
        a.page.addView(root, a.page.indexOfChild(old), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        a.page.removeView(old);
        a.body = content = style.screen(root);
        opened = a.currentScreen;
        session = a.token;
        busy = false;
        if (line == null) load(); else render();
    }

    private boolean current() { return opened.equals(a.currentScreen) && Objects.equals(session, a.token); }

    private void load() {
        message = "";
        render();
        a.io.execute(() -> {
            try {
                JSONObject result = a.request("GET", "/api/forwarding", null, session);
                a.runOnUiThread(() -> {
                    if (!current()) return;
                    line = result;
                    carrier = a.ownerSafe(result, "carrier", carrier);
                    if (result.optBoolean("verified")) stage = 4;
                    render();
                });
            } catch (Exception e) {
                a.runOnUiThread(() -> {
                    if (!current()) return;
                    message = "Could not load your line (" + e.getMessage() + "). Check your connection and try again.";
                    render();
                });
            }
        });
    }

    private String forwardingNumber() { return a.ownerSafe(line, "forwarding_number", ""); }
    private String host() { return CarrierForwarding.canonical(a.ownerSafe(line, "host_carrier", "")); }
    private CarrierForwarding.Profile profile() { return CarrierForwarding.profile(brand); }
    /** No dial codes: the brand has no rules or the forwarding number cannot go into a code. */
    private boolean manual() { return profile().rules().isEmpty() || CarrierForwarding.nationalNumber(forwardingNumber()).isEmpty(); }

    /** Rebuilds everything below the brand row for the current stage. */
    private void render() {
        content.removeViews(1, content.getChildCount() - 1);
        boolean done = stage == 4;
        style.heading(content, done ? "Call forwarding is on" : "Call forwarding set-up",
                "Send the calls you miss to Teltetec voicemail.");
        style.emblem(content, done);
        ProgressBar bar = style.progressBar();
        bar.setProgress(stage * 25);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(MATCH_PARENT, style.dp(8));
        barParams.topMargin = style.dp(12);
        content.addView(bar, barParams);
        style.showMilestones(style.milestones(content), stage);
        if (line == null) {
            if (message.isEmpty()) style.notice(content, "Loading your line…", "Teltetec is looking up your forwarding number.", false);
            else {
                style.notice(content, "Your line is unavailable", message, false);
                style.button(content, "Try again", true, this::load);
            }
            return;
        }
        LinearLayout summary = style.panel(content);
        if (done) summary.setTag("verify");
        style.panelHeading(summary, "Your line");
        String shown = brand.isEmpty() ? carrier : brand;
        style.summary(summary, "Carrier", shown.isEmpty() ? "Not set" : shown, stage > 0, false, brand.isEmpty() ? null : brand);
        style.summary(summary, "Forwarding number", forwardingNumber().isEmpty() ? "Not assigned" : forwardingNumber(), !forwardingNumber().isEmpty(), false, null);
        style.summary(summary, "Call Forwarding Support", done ? "Active" : stage == 0 ? "Not checked" : manual() ? "Manual set-up" : "Dial codes", done || stage > 0 && !manual(), true, null);
        if (stage == 0) carrierStep();
        else if (done) {
            style.notice(content, "Forwarding confirmed", "Calls you miss on " + a.ownerSafe(line, "phone_e164", "your phone")
                    + " now go to Teltetec voicemail at " + forwardingNumber() + ".", true);
        } else codeSteps();
    }

    private void carrierStep() {
        EditText field = a.input("Carrier name", carrier);
        style.notice(content, "Verify your carrier", message.isEmpty()
                ? "This is the carrier your SIM reports. Change it if your bill shows another brand." : message, false);
        style.button(content, "Verify carrier", true, () -> verify(field.getText().toString()));
    }

    /** Resolves the typed name; a listed brand must be one of the host network's brands. */
    private void verify(String name) {
        String value = CarrierForwarding.canonical(name.trim()), host = host();
        if (value.isEmpty()) message = "Enter the name of your carrier.";
        else if (CarrierForwarding.isKnownRetail(value) && !CarrierForwarding.isHostFor(host, value))
            message = value + " does not run on your line's network" + (host.isEmpty() ? "" : " (" + host + ")")
                    + ". Check the carrier name on your bill.";
        else { carrier = name.trim(); brand = value; message = ""; stage = 1; }
        render();
    }

    private void codeSteps() {
        CarrierForwarding.Profile profile = profile();
        String number = forwardingNumber();
        if (manual()) {
            style.notice(content, "Set up forwarding with " + brand, (profile.rules().isEmpty()
                    ? "Teltetec has no dial codes for " + brand + ". " : "Your forwarding number cannot be put into a dial code. ")
                    + "Ask " + brand + " to forward unanswered calls to " + (number.isEmpty() ? "your Teltetec number" : number)
                    + (profile.helpUrl().isEmpty() ? "" : ", as its help page explains") + ", then confirm here.", false);
        } else {
            LinearLayout codes = style.panel(content);
            style.panelHeading(codes, "Dial codes");
            for (CarrierForwarding.Rule rule : profile.rules()) {
                String code = rule.activation(number);
                style.summary(codes, rule.label(), code, true, false, null);
                style.button(codes, "Dial " + rule.label(), false, () -> dial(code));
            }
            if (!profile.reset().isEmpty()) {
                style.summary(codes, "Reset all forwarding", profile.reset(), true, false, null);
                style.button(codes, "Dial reset code", false, () -> dial(profile.reset()));
            }
        }
        if (!profile.helpUrl().isEmpty())
            style.button(content, brand + " help page", false, () -> a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(profile.helpUrl()))));
        LinearLayout steps = style.panel(content);
        style.panelHeading(steps, "Steps");
        style.step(steps, "Verify carrier", brand + (CarrierForwarding.isHostFor(host(), brand) ? " on the " + host() + " network" : ""), true, false);
        style.step(steps, manual() ? "Forward with your carrier" : "Dial a code", manual()
                ? "Follow " + brand + "'s own steps." : "Tap Dial, press Call and wait for the carrier's confirmation.", stage > 1, false);
        style.step(steps, "Confirm activation", "Teltetec checks that your calls now forward.", false, busy);
        if (!message.isEmpty()) style.notice(content, "Not confirmed yet", message, false);
        if (!busy) style.button(content, "Confirm activation", true, this::confirm);
        style.button(content, "Change carrier", false, () -> { stage = 0; brand = ""; message = ""; render(); });
    }

    private void dial(String code) {
        if (stage < 2) { stage = 2; render(); }
        a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(code))));
    }

    private void confirm() {
        stage = 2;
        busy = true;
        message = "";
        render();
        a.io.execute(() -> {
            JSONObject result = null;
            String failure;
            try {
                result = a.request("POST", "/api/forwarding/verify", new JSONObject().put("carrier", brand), session);
                failure = result.optBoolean("verified") ? null : "Teltetec could not see your calls forwarding yet.";
            } catch (Exception e) {
                failure = "Could not confirm forwarding (" + e.getMessage() + ").";
            }
            JSONObject answer = result;
            String reason = failure;
            a.runOnUiThread(() -> {
                if (!current()) return;
                busy = false;
                if (answer != null) line = answer;
                if (reason == null) stage = 4;
                else message = reason + " Make sure the carrier accepted the code, then try again.";
                render();
            });
        });
    }
}
