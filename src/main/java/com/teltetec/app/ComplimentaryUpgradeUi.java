/*
 * Lets an owner grant, edit or revoke one user's complimentary plan access. load fetches the
 * state, manage shows it, select edits the plan, duration and note held in fields, and review
 * confirms and POSTs the change. A single instance lives across all these pages, and page() renews
 * the screen and session each time a page is built. The POST sends the version from the last
 * loaded state and then replaces state with the server's reply.
 */
package com.teltetec.app;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class ComplimentaryUpgradeUi {
    private final MainActivity activity;
    private final JSONObject user;
    private String session;
    private LinearLayout screen;
    /**
     * Holds the last server response, which manage and review read from. It must be set before
     * either runs, and load sets it before calling manage.
     */
    private JSONObject state;
    private String plan = "premium";
    /**
     * Holds either an Integer day count or the string "permanent", and is sent as-is in the
     * "duration" field.
     */
    private Object duration = "permanent";
    /**
     * These form values live on the instance, so they survive each select() re-render and the move
     * to review.
     */
    private String note = "Friends & family";

    private ComplimentaryUpgradeUi(MainActivity activity, JSONObject user) { this.activity = activity; this.user = user; }
    static void open(MainActivity activity, JSONObject user) { new ComplimentaryUpgradeUi(activity, user).load(); }
    /**
     * All three owner conditions are needed, and an empty token counts as signed out.
     */
    private boolean authorized() { return activity.ownerAccount && activity.ownerWorkspaceUnlocked && activity.token != null && !activity.token.isEmpty(); }
    // Late results are dropped once access, the session or the shown screen has changed.
    private boolean current() { return authorized() && screen == activity.body && Objects.equals(session, activity.token) && !activity.isFinishing() && !activity.isDestroyed(); }
    /**
     * Every page registers load as its restore action. Restoring any page therefore refetches the
     * state and lands on manage.
     */
    private void page(String title) { activity.tab = "Settings"; activity.setup(title, true); screen = activity.body; session = activity.token; activity.rememberScreen(this::load); activity.ownerHeading(title, activity.ownerIdentityName(user)); }
    private LinearLayout row() { LinearLayout item = new LinearLayout(activity); item.setOrientation(LinearLayout.HORIZONTAL); return item; }
    private TextView text(String text) { TextView view = activity.label(text, 14, MainActivity.MUTED, false); screen.addView(view); activity.space(10); return view; }
    private TextView action(String text, Runnable callback) { TextView view = activity.ownerGradientButton(text); screen.addView(view); activity.space(10); view.setOnClickListener(v -> callback.run()); return view; }
    /**
     * Capitalizes the first letter, so "premium" becomes "Premium". An empty string becomes
     * "Free".
     */
    private String title(String value) { return value.isEmpty() ? "Free" : value.substring(0, 1).toUpperCase(Locale.US) + value.substring(1); }
    private String date(long value) { return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(value)); }
    /**
     * isNull is also true when the key is absent, so a missing expiry reads as "No expiration".
     */
    private String expiry(JSONObject grant) { return grant.isNull("expires_at_ms") ? "No expiration" : date(grant.optLong("expires_at_ms")); }

    private void load() {
        if (!authorized()) { activity.ownerDashboard(); return; }
        page("Complimentary Upgrade"); TextView status = text("Loading verified account access…");
        // The target id is URL-encoded before it goes into the query string.
        activity.io.execute(() -> { try { JSONObject response = activity.request("GET", "/api/owner/user/complimentary?user_id=" + Uri.encode(activity.ownerTargetId(user)), null, session);
            activity.runOnUiThread(() -> { if (current()) { state = response; manage(); } });
        } catch (Exception ignored) { activity.runOnUiThread(() -> { if (current()) { status.setText("Could not load access. Refresh before making a change."); action("Try Again", this::load); } }); } });
    }

    private void manage() {
        // When effective_plan is missing, "free" is used, which shows as "Free".
        page("Complimentary Upgrade"); JSONObject grant = state.optJSONObject("grant"); text("Current plan: " + title(state.optString("effective_plan", "free")));
        if (grant != null) { text(title(grant.optString("plan")) + " · Complimentary · " + grant.optString("status")); text("Expires: " + expiry(grant)); text("Private owner note: " + grant.optString("note")); }
        // An active grant offers edit and revoke, and any other case offers grant. select starts
        // from the values held in this instance, not from the existing grant.
        if (grant != null && grant.optBoolean("active")) { text("✓ Complimentary access active · Granted by Owner · Saved in account history"); action("Edit Complimentary Access", this::select); action("Revoke Free Access", () -> review(true)); }
        else action("Grant Free Access", this::select);
        // The literal "null" is checked as well as empty, because optString can return that text
        // when the JSON value is null.
        String paid = state.optString("paid_plan", ""); text(paid.isEmpty() || "null".equals(paid) ? "No currently verified paid subscription access. This free upgrade creates no subscription or charge." : "Paid subscription access: " + title(paid) + ". An existing subscription keeps renewing until separately canceled.");
        text("AI minutes and extra storage stay separate. Complimentary access does not count as a paid referral. Account verification is unchanged.");
        // Any action other than complimentary_grant is labeled as revoked.
        JSONArray history = state.optJSONArray("history"); if (history != null && history.length() > 0) { text("ACCOUNT HISTORY"); for (int i = 0; i < history.length(); i++) { JSONObject event = history.optJSONObject(i); if (event != null) text(("complimentary_grant".equals(event.optString("action")) ? "Free access granted" : "Free access revoked") + " · " + event.optString("created_at")); } }
        action("Back to User Details", () -> activity.ownerUserDetails(user));
    }

    private void select() {
        page("Grant Free Access"); text("Select plan"); LinearLayout plans = row(); screen.addView(plans); String[] choices = {"plus", "premium", "ultimate"};
        // A tap stores the plan and redraws the whole page so the check mark moves. A weight of 1
        // with zero width gives the three choices equal width.
        for (int i = 0; i < 3; i++) { String value = choices[i]; TextView choice = activity.label(title(value) + (value.equals(plan) ? " ✓" : ""), 15, 0xFFFFFFFF, true); choice.setPadding(activity.dp(9), activity.dp(15), activity.dp(9), activity.dp(15)); choice.setBackground(activity.bordered(value.equals(plan) ? MainActivity.ACCENT : 0xFF30233E, 12, 0xFFA86DE0)); plans.addView(choice, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); choice.setOnClickListener(v -> { plan = value; select(); }); }
        activity.space(15); text("Duration"); LinearLayout terms = row(); screen.addView(terms); Object[] values = {30, 365, "permanent"}; String[] labels = {"30 days", "1 year", "No expiration"};
        // equals on the boxed values works for both kinds, so 30 matches an Integer 30 and
        // "permanent" matches the string.
        for (int i = 0; i < 3; i++) { Object value = values[i]; TextView choice = activity.label(labels[i] + (value.equals(duration) ? " ✓" : ""), 13, 0xFFFFFFFF, true); choice.setPadding(activity.dp(7), activity.dp(14), activity.dp(7), activity.dp(14)); choice.setBackground(activity.bordered(value.equals(duration) ? MainActivity.ACCENT : 0xFF30233E, 12, 0xFFA86DE0)); terms.addView(choice, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); choice.setOnClickListener(v -> { duration = value; select(); }); }
        // The input starts with the current note, and every keystroke writes back to the field, so
        // redraws keep the typed text.
        activity.space(15); activity.input("Private owner note", note).addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {} public void onTextChanged(CharSequence s, int start, int before, int count) { note = s.toString(); } public void afterTextChanged(Editable s) {} });
        text("Plan access only. No payment or subscription created. AI minutes and extra storage stay separate."); text("Does not count as a paid referral. Existing subscriptions are not canceled."); TextView status = text("");
        // The length is checked after trimming. For example, "ab " trims to 2 characters and is
        // rejected.
        action("Review Upgrade", () -> { if (note.trim().length() < 3 || note.trim().length() > 500) status.setText("Enter a private note between 3 and 500 characters."); else review(false); }); action("Cancel", this::manage);
    }

    private void review(boolean revoke) {
        page(revoke ? "Review Revocation" : "Review Upgrade");
        if (revoke) { text("Revoke complimentary plan access for " + activity.ownerIdentityName(user) + "?"); text("The account falls back to any valid paid, referral or existing plan access. This does not cancel a subscription."); }
        else { text(title(plan) + " · Complimentary"); text("Expires: " + ("permanent".equals(duration) ? "No expiration" : duration + " days from confirmation")); text("Amount charged: $0"); text("Private owner note: " + note.trim()); text("This grants plan features. It does not cancel an existing subscription. AI minutes and extra storage stay separate."); }
        // The confirm button is built directly instead of through action() so the handler can
        // disable it.
        TextView status = text(""); TextView confirm = activity.ownerGradientButton(revoke ? "Confirm Revoke Free Access" : "Confirm Free Upgrade"); screen.addView(confirm); confirm.setOnClickListener(v -> {
            // Disabling the button stops a second submit. It is turned back on only if building
            // the body fails.
            if (!current()) return; confirm.setEnabled(false); status.setText("Saving owner-confirmed change…");
            // expected_version comes from the loaded state so the server can detect a change made
            // in between. plan, duration and the trimmed note are sent only when granting.
            try { JSONObject body = new JSONObject().put("user_id", activity.ownerTargetId(user)).put("action", revoke ? "revoke" : "grant").put("expected_version", state.optInt("version")).put("confirmation", revoke ? "REVOKE_FREE_ACCESS" : "GRANT_FREE_ACCESS"); if (!revoke) body.put("plan", plan).put("duration", duration).put("note", note.trim());
                // Cancel and other pages built by this same instance update screen, which would
                // let current() pass. The copied screen ties the result to this review page.
                String expectedSession = session; LinearLayout expectedScreen = screen;
                // On success the reply replaces state and manage is rendered from it, so the reply
                // must have the same shape as the GET response.
                activity.io.execute(() -> { try { JSONObject saved = activity.request("POST", "/api/owner/user/complimentary", body, expectedSession); activity.runOnUiThread(() -> { if (current() && screen == expectedScreen) { state = saved; manage(); } }); }
                catch (Exception ignored) { activity.runOnUiThread(() -> { if (current() && screen == expectedScreen) { status.setText("Change not confirmed. Refresh to check the saved state before trying again."); action("Refresh Access", this::load); } }); } });
            } catch (Exception ignored) { status.setText("Could not prepare this change."); confirm.setEnabled(true); }
        });
        // Going back to manage makes no request and shows the state already held.
        activity.space(10); action("Cancel", this::manage);
    }
}
