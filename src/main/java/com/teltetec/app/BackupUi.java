/*
 * Builds the voicemail backup screen. load fetches backup status on the activity's io executor,
 * render turns it into counts, quota lines and backup buttons, and start posts one backup request
 * per selected recording before reloading. Every async result is posted to the UI thread and
 * applied only if current() still holds and the screen matches the one captured before the work
 * began, so a token change or navigation silently drops it. The summary of the last batch is kept
 * in lastResult and shown at the top of the next render.
 */
package com.teltetec.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackupUi {
    private final MainActivity activity;
    private LinearLayout screen;
    /**
     * Token captured by page(); current() compares it with the activity's live token to detect a
     * changed session.
     */
    private String session;
    /**
     * Summary of the most recent batch from start; an empty string means render shows no result
     * line.
     */
    private String lastResult = "";
    /**
     * Written on the UI thread by the stop button and read by the worker loop, hence volatile.
     */
    private volatile boolean stop;

    private BackupUi(MainActivity activity) { this.activity = activity; }
    static void open(MainActivity activity) { new BackupUi(activity).load(); }

    /**
     * True only while this screen is still the activity's body, the session token is unchanged and
     * the activity is alive; every background callback checks it before touching views.
     */
    private boolean current() {
        return screen == activity.body && java.util.Objects.equals(activity.token, session)
            && !activity.isFinishing() && !activity.isDestroyed();
    }
    private void page() {
        activity.tab = "Settings";
        activity.setup("Voicemail Backups", true);
        // load is handed to rememberScreen, and screen and session are re-captured on every page()
        // call, so render and start each rebind them.
        screen = activity.body; session = activity.token; activity.rememberScreen(this::load);
        activity.ownerHeading("Voicemail Backups", "Verified files and quota-checked recording backups");
    }
    /**
     * Returns the label so callers can update it later, as load does with the loading text and
     * start with the progress counter.
     */
    private TextView text(String value) {
        TextView view = activity.label(value, 14, MainActivity.MUTED, false);
        screen.addView(view); activity.space(10); return view;
    }
    private void action(String label, Runnable runnable) {
        TextView button = activity.ownerGradientButton(label);
        screen.addView(button); activity.space(10); button.setOnClickListener(view -> runnable.run());
    }
    /**
     * Maps the server's reason code to user text. The three scan-related codes share one message,
     * and any other code, including an empty one, gets the generic refresh message.
     */
    private String reason(String value) {
        switch (value) {
            case "storage_plan_required": return "Your account needs an individual cloud storage allowance to upload new backups.";
            case "storage_backup_quota_enforcement_pending": return "Backup uploads are currently disabled. Existing verified files are shown below.";
            case "storage_unavailable": return "Cloud storage is temporarily unavailable.";
            case "backup_scan_unavailable":
            case "backup_storage_not_reconciled":
            case "backup_scan_incomplete":
                return "Storage accounting could not be verified. Uploads are paused; refresh to try again.";
            default: return "Backups could not be verified. Please refresh.";
        }
    }

    private void load() {
        // Without a token nothing is requested or drawn.
        if (activity.token == null || activity.token.isEmpty()) return;
        page(); TextView loading = text("Checking files and storage usage…");
        // Captured on the UI thread before the request, so the callbacks can tell whether the user
        // has since left or the session has changed.
        String expected = session; LinearLayout expectedScreen = screen;
        activity.io.execute(() -> {
            try {
                JSONObject response = activity.request("GET", "/api/storage/backup", null, expected);
                activity.runOnUiThread(() -> { if (current() && screen == expectedScreen) render(response); });
            } catch (Exception exception) {
                activity.runOnUiThread(() -> {
                    if (current() && screen == expectedScreen) {
                        loading.setText("Could not verify backups. No files were changed.");
                        action("Refresh Backup Status", this::load);
                    }
                });
            }
        });
    }

    private void render(JSONObject response) {
        page();
        // lastResult is set by start just before it calls load, so a finished batch's summary
        // appears above the refreshed status.
        if (!lastResult.isEmpty()) text(lastResult);
        boolean complete = response.optBoolean("scan_complete");
        boolean uploadAvailable = response.optBoolean("upload_available");
        text(uploadAvailable ? "Cloud backups are ready." : reason(response.optString("reason")));
        // Counts are shown only for a complete scan, so partial totals are never displayed.
        if (complete) {
            text("Verified recordings: " + response.optInt("verified_recordings"));
            text("Recordings needing backup: " + response.optInt("needs_backup"));
            text("Text-only AI messages: " + response.optInt("text_only_messages") + " · These have no audio recording to copy.");
            text("Private cloud files: " + activity.humanBytes(response.optLong("stored_bytes")) + " · Includes stored audio, greetings, photos and recovery files.");
        } else {
            text("Backup totals unavailable until a complete scan succeeds.");
        }
        // Quota lines require entitlement and non-null values; the null checks keep optLong from
        // printing a JSON null as 0 bytes.
        if (response.optBoolean("entitled") && !response.isNull("quota_bytes")) {
            text("Storage allowance: " + activity.humanBytes(response.optLong("quota_bytes")));
            if (response.has("available_for_backup_bytes") && !response.isNull("available_for_backup_bytes")) {
                text("Available for new backups: " + activity.humanBytes(response.optLong("available_for_backup_bytes")));
            }
        }
        JSONArray recordings = response.optJSONArray("recordings");
        ArrayList<String> eligible = new ArrayList<>();
        // Only recordings with source_available are collected for the bulk button, in server
        // order. When has_more is set, the label notes that only this returned batch is covered.
        if (recordings != null) for (int i = 0; i < recordings.length(); i++) {
            JSONObject recording = recordings.optJSONObject(i);
            if (recording != null && recording.optBoolean("source_available")) eligible.add(recording.optString("id"));
        }
        if (uploadAvailable && !eligible.isEmpty()) {
            action("Back Up Missing Recordings" + (response.optBoolean("has_more") ? " · First 50" : ""), () -> start(eligible));
        }
        if (complete && response.optInt("needs_backup") == 0) text("All audio recordings in this scan have verified cloud files.");
        if (recordings != null) for (int i = 0; i < recordings.length(); i++) {
            JSONObject recording = recordings.optJSONObject(i);
            if (recording == null) continue;
            String caller = recording.optString("caller_e164", "");
            // A JSON null caller comes back from optString as the text "null", so both that and an
            // empty value show "Unknown caller".
            text((caller.isEmpty() || caller.equals("null") ? "Unknown caller" : caller)
                + " · " + recording.optString("received_at"));
            if (!recording.optBoolean("source_available")) {
                text("Recording source is not available.");
            } else if (uploadAvailable) {
                action("Back Up This Recording", () -> start(Collections.singletonList(recording.optString("id"))));
            }
        }
        text("A backup succeeds only after its cloud file and account link are verified. A missing or expired provider recording may no longer be available to copy.");
        action("Refresh Backup Status", this::load);
        action("View Cloud Voicemails", activity::cloudVoicemails);
        action("Storage Details", activity::dataStorage);
    }

    /**
     * Runs the batch sequentially on the io executor. The loop checks stop and the session token
     * before each item, so the stop button takes effect after the request in flight finishes.
     */
    private void start(java.util.List<String> identifiers) {
        if (!current()) return;
        String expected = session; page(); text("Backing up selected recordings…");
        // The progress label starts at 0 / n. For example, with three identifiers where the first
        // succeeds and the second fails, it reads 1 / 3 and then 2 / 3.
        TextView progress = text("0 / " + identifiers.size()); stop = false;
        action("Stop After Current Backup", () -> stop = true);
        LinearLayout expectedScreen = screen;
        activity.io.execute(() -> {
            int completed = 0; int failed = 0; String warning = "";
            for (String identifier : identifiers) {
                if (stop || !java.util.Objects.equals(activity.token, expected)) break;
                try {
                    JSONObject result = activity.request("POST", "/api/storage/backup/recording",
                        new JSONObject().put("voicemail_id", identifier), expected);
                    // A response without success is turned into an exception so it is counted as
                    // failed rather than completed.
                    if (result.optBoolean("success")) completed++; else throw new Exception("backup_unconfirmed");
                } catch (Exception exception) {
                    // String.valueOf turns a null message into "null", so the contains checks
                    // never fail. Each failure overwrites warning, so only the category of the
                    // last failure is reported.
                    failed++; String error = String.valueOf(exception.getMessage());
                    if (error.contains("recording_source_unavailable")) warning = "Some source recordings are missing or expired.";
                    else if (error.contains("quota")) warning = "Storage quota could not admit some backups.";
                    else warning = "Some backups were not confirmed. Refresh and retry individual recordings.";
                }
                // Copied into a final local because the UI lambda cannot capture the changing
                // counters.
                int finishedCount = completed + failed;
                activity.runOnUiThread(() -> { if (current() && screen == expectedScreen) progress.setText(finishedCount + " / " + identifiers.size()); });
            }
            String summary = completed + " backup(s) confirmed · " + failed + " not completed"
                + (warning.isEmpty() ? "" : "\n" + warning);
            // The summary is stored and the screen reloaded only if the user is still on this
            // screen; otherwise it is dropped.
            activity.runOnUiThread(() -> { if (current() && screen == expectedScreen) { lastResult = summary; load(); } });
        });
    }
}
