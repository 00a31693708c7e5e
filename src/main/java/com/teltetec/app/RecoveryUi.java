/*
 * Builds the recovery screens, either a member's retained backups or an owner's pending requests,
 * on the activity's shared body layout. load fetches one page on the io executor and render lists
 * its rows with restore, deny or ask buttons. Each action passes through a review screen into
 * send, which POSTs and requires the server's confirmation flag. Every background reply rechecks
 * current() and that the screen is unchanged, so replies that land after navigation, a token
 * change or a finishing activity are dropped. offset is the only paging state and goes back to
 * zero after a confirmed action.
 */
package com.teltetec.app;

import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recovery screens for members and owners. Restores and denials go through a
 * review screen before the request is sent to the server.
 */
final class RecoveryUi {
    private final MainActivity a;
    private final boolean owner;
    /**
     * Server-side row offset, moved in steps of 25 by the paging buttons.
     */
    private int offset;
    /**
     * Set only by page(); current() compares it with the activity's body to tell whether this
     * screen is still showing.
     */
    private LinearLayout screen;
    private String session;
    private RecoveryUi(MainActivity activity, boolean admin) { a = activity; owner = admin; }
    static void member(MainActivity activity) { new RecoveryUi(activity, false).load(); }
    static void owner(MainActivity activity) { new RecoveryUi(activity, true).load(); }

    /**
     * Members need only a non-empty token; owner mode also requires an owner account whose
     * workspace is unlocked.
     */
    private boolean allowed() { return a.token != null && !a.token.isEmpty() && (!owner || (a.ownerAccount && a.ownerWorkspaceUnlocked)); }
    /**
     * True only while this instance's screen is still the live body, the token hasn't changed
     * since page(), and the activity is alive.
     */
    private boolean current() { return allowed() && screen == a.body && Objects.equals(session, a.token) && !a.isFinishing() && !a.isDestroyed(); }
    /**
     * Each call resets the body through setup and records the new body and token, so any later
     * call redefines what current() checks. load is registered so the activity can rebuild this
     * screen.
     */
    private void page(String title) { a.tab = owner ? "AdminRecovery" : "Recovery"; a.setup(title, true); screen = a.body; session = a.token; a.rememberScreen(this::load); a.ownerHeading(title, owner ? "Owner-only recovery requests" : "Your own retained voicemail backups"); }
    private void text(String value) { screen.addView(a.label(value, 14, MainActivity.MUTED, false)); a.space(10); }
    private TextView button(String label, Runnable action) { TextView b = a.ownerGradientButton(label); screen.addView(b); a.space(10); b.setOnClickListener(v -> action.run()); return b; }
    /**
     * A JSON null read with optString comes back as the text "null", so that text counts as
     * missing just like an empty value.
     */
    private String caller(JSONObject row) { String value = row.optString("caller_e164", ""); return value.isEmpty() || value.equals("null") ? "Unknown caller" : value; }
    /**
     * Falls back to user_id when there is no usable display name.
     */
    private String identity(JSONObject row) { String value = row.optString("display_name", ""); return value.isEmpty() || value.equals("null") ? row.optString("user_id") : value; }
    /**
     * Any unlisted state, including an empty one, gets the generic verification message.
     */
    private String reason(String state) { switch (state) { case "audio_ready": return "Retained audio verified"; case "text_only": return "Text-only AI message; no audio recording"; case "archive_not_found_or_expired": return "The retained archive is missing or outside the recovery window."; case "backup_audio_missing": return "Backup audio is missing. This item cannot currently be restored."; case "plan_upgrade_required": return "The original account needs an eligible recovery plan."; default: return "Backup could not be verified. Refresh or contact support."; }
    }

    private void load() {
        // A member who fails the check is left on the current screen, while an owner is sent to
        // the owner dashboard.
        if (!allowed()) { if (owner) a.ownerDashboard(); return; }
        page(owner ? "Recovery Center" : "Recovery Vault");
        TextView status = a.label("Checking retained backups…", 14, MainActivity.MUTED, false);
        // The token and layout are captured before the background call, so the reply is bound to
        // the screen that asked for it. The screen == expected check also catches a newer page()
        // made under the same token.
        screen.addView(status); String requestSession = session; LinearLayout expected = screen;
        a.io.execute(() -> {
            try {
                // The query is added only for a positive offset. For example, offset 50 gives
                // "/api/recovery?offset=50".
                JSONObject data = a.request("GET", (owner ? "/api/admin/recovery/requests" : "/api/recovery") + (offset > 0 ? "?offset=" + offset : ""), null, requestSession);
                a.runOnUiThread(() -> { if (current() && screen == expected) render(data); });
            } catch (Exception ex) {
                // The failure reuses the status label and adds retry and back buttons, but does
                // not call page() again.
                a.runOnUiThread(() -> { if (current() && screen == expected) { status.setText("Recovery could not be loaded. No messages were changed. Check your connection and verified plan, then refresh."); button("Try Again", this::load); button(owner ? "Back to Owner Dashboard" : "Back to Trash", owner ? a::ownerDashboardUnlocked : a::trash); } });
            }
        });
    }

    private void render(JSONObject data) {
        page(owner ? "Recovery Center" : "Recovery Vault");
        if (owner) { button("My Recovery Vault", a::recoveryVault); text("User requests are restored only to the original account. Expired or missing backups cannot be recovered."); }
        else text("Your plan allows up to " + data.optInt("recoverable_for_days") + " days of recovery, subject to the saved backup's expiration. Messages in Trash can be restored directly from Trash.");
        // Owners read "requests" and members read "archives". A missing array is reported
        // differently from an empty one.
        JSONArray rows = data.optJSONArray(owner ? "requests" : "archives");
        if (rows == null) text("Recovery data unavailable. Refresh to check again.");
        else if (rows.length() == 0) text(owner ? "No pending recovery requests." : "No retained backups in your recovery window. Open Trash for messages that have not been moved to the vault.");
        else for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i); if (row == null) continue;
            text((owner ? identity(row) + " · " : "") + caller(row));
            if (!owner) text("Backup expires: " + row.optString("expires_at") + " UTC");
            text(reason(row.optString("recovery_state")));
            // Each lambda captures its own row, so a button acts on the row it was drawn for.
            if (row.optBoolean("can_restore")) button(owner ? "Review Restore to Original Account" : "Restore to My Inbox", () -> review(row, false));
            if (owner) button("Review Deny Request", () -> review(row, true));
            else if (row.optBoolean("can_restore") && !a.ownerAccount) {
                // An already pending owner request for this voicemail replaces the ask button.
                JSONArray requests = data.optJSONArray("requests"); boolean requested = false;
                // Linear scan matching on voicemail_id. A row and a candidate that both lack the
                // id read as empty strings and therefore count as a match.
                if (requests != null) for (int j = 0; j < requests.length(); j++) { JSONObject candidate = requests.optJSONObject(j); if (candidate != null && row.optString("voicemail_id").equals(candidate.optString("voicemail_id"))) requested = true; }
                if (requested) text("Owner review requested"); else button("Ask Owner to Restore", () -> requestOwner(row));
            }
            a.space(12);
        }
        // The step matches the server page size that has_more implies. Each move reloads through
        // load, which reads the new offset.
        if (data.optBoolean("has_more")) button("Next Page", () -> { offset += 25; load(); });
        // Clamped, so offset 10 going back becomes 0 rather than -15.
        if (offset > 0) button("Previous Page", () -> { offset = Math.max(0, offset - 25); load(); });
        button("Refresh Recovery", this::load); button(owner ? "Back to Owner Dashboard" : "Back to Trash", owner ? a::ownerDashboardUnlocked : a::trash);
    }

    private void requestOwner(JSONObject row) { reviewRequest(row); }

    private void reviewRequest(JSONObject row) {
        page("Request Recovery Help"); text(caller(row)); text("Ask the owner to restore this verified retained backup to your account? This does not extend its expiration.");
        // The voicemail_id is URL-encoded into the path, and an empty JSON body is sent.
        button("Confirm Recovery Request", () -> send("/api/recovery/" + Uri.encode(row.optString("voicemail_id")) + "/request", new JSONObject(), "Recovery request sent to owner")); button("Cancel", this::load);
    }

    private void review(JSONObject row, boolean denial) {
        page(denial ? "Review Denial" : "Review Recovery"); text(caller(row));
        text(owner ? "Original account: " + identity(row) + " · " + row.optString("user_id") : "Restore this message to your own inbox.");
        text(denial ? "Deny this recovery request? No message or backup will be deleted." : "The server will recheck the plan, expiration and backup before restoring. No other account receives this message.");
        button(denial ? "Confirm Deny Request" : (owner ? "Confirm Restore to Original Account" : "Confirm Restore"), () -> {
            // Owners address the request by its id and send an explicit confirmation word. Members
            // address the voicemail_id with an empty payload. A failure while building the payload
            // is swallowed, so the tap does nothing.
            try { JSONObject payload = new JSONObject(); String path; if (owner) { payload.put("confirmation", denial ? "DENY_RECOVERY_REQUEST" : "RESTORE_TO_ORIGINAL_ACCOUNT"); path = "/api/admin/recovery/requests/" + Uri.encode(row.optString("id")) + "/" + (denial ? "deny" : "restore"); } else path = "/api/recovery/" + Uri.encode(row.optString("voicemail_id")) + "/restore";
                send(path, payload, denial ? "Recovery request denied" : "Voicemail restored to the original inbox"); } catch (Exception ignored) {}
        }); button("Cancel", this::load);
    }

    private void send(String path, JSONObject payload, String success) {
        // Ignored if the screen is stale, which prevents posting with a token that no longer
        // applies.
        if (!current()) return;
        String requestSession = session; LinearLayout expected = screen;
        // Disabling every child blocks repeat taps while the request is in flight. They stay
        // disabled until a later page() replaces them.
        for (int i = 0; i < screen.getChildCount(); i++) screen.getChildAt(i).setEnabled(false);
        a.io.execute(() -> {
            try {
                // The server must explicitly confirm the action it performed.
                if (!a.request("POST", path, payload, requestSession).optBoolean(path.endsWith("/request") ? "requested" : path.endsWith("/deny") ? "denied" : "restored")) throw new Exception("not confirmed");
                a.runOnUiThread(() -> {
                    if (current() && screen == expected) {
                        // Paging restarts at the first page, because the list has changed.
                        a.toast(success); offset = 0;
                        // Only a member's own restore ends on a completion page. Owner actions and
                        // member requests reload the list instead.
                        if (!owner && path.endsWith("/restore")) { page("Voicemail Restored"); text(success); button("View Inbox", a::showFullVoicemailInbox); button("Back to Recovery Vault", this::load); return; }
                        load();
                    }
                });
            } catch (Exception ex) {
                // Network errors and unconfirmed replies both land here, so the UI never reports
                // success without the flag.
                a.runOnUiThread(() -> { if (current() && screen == expected) { page("Recovery Not Confirmed"); text("The change was not confirmed. The plan or backup may have changed, expired, or become unavailable. Refresh before trying again."); button("Refresh Recovery", this::load); } });
            }
        });
    }
}
