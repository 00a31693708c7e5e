/*
 * The voicemail and storage screens: the inbox, one voicemail (transcript, play, call back, move to
 * trash), the trash with restore, cloud voicemails, data & storage, and spam protection. Each screen
 * loads on the activity's io and applies results only while its screen and token are unchanged.
 */
package com.teltetec.app;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Static screen builders that take the MainActivity. Each screen sets the tab, rebuilds the page
 * with setup, registers a rerun with rememberScreen, shows a status line, and then fills itself in
 * from the answer that call delivers.
 */
final class VoicemailUi {
    /**
     * These are the display names of the sensitivity levels. The server's sensitivity is matched
     * against them without regard to case, and a tapped name is sent back lowercased, so "High"
     * goes out as "high".
     */
    private static final String[] LEVELS = {"Low", "Balanced", "High"};
    /**
     * The one voicemail player, the voicemail it plays and the Play button showing its state. It stops when its page
     * leaves the window, unless the page is being rebuilt for the same voicemail (opening names it meanwhile), and
     * when the app goes to the background (MainActivity stops).
     */
    private static MediaPlayer player;
    /**
     * playLabel keeps the last label passed to show, so a page rebuilt for the voicemail that is
     * playing starts with "❚❚ Pause" or "▶ Resume" rather than "▶ Play". opening is non-null only
     * while open runs setup.
     */
    private static String playingId, opening, playLabel = "▶ Play";
    /**
     * This is the button that show updates. open points it at the newly built button when the same
     * voicemail is rebuilt, and stop clears it to null.
     */
    private static TextView playButton;

    private VoicemailUi() {}

    /**
     * Lists the inbox as cards, with unread ones marked. The count in the status line is computed
     * from the same answer, so 3 voicemails with one unread reads "3 voicemails · 1 unread".
     */
    static void inbox(MainActivity a) {
        a.tab = "Voicemail";
        a.setup("Voicemail", true);
        a.rememberScreen(() -> inbox(a));
        TextView status = a.info("Loading voicemails…");
        call(a, "GET", "/api/voicemails", null, status, "Could not load voicemails. Check your connection and try again.", data -> {
            JSONArray list = data.optJSONArray("voicemails");
            // A missing or empty "voicemails" array leaves only the message and adds no cards.
            if (list == null || list.length() == 0) { status.setText("No voicemails yet."); return; }
            int unread = 0;
            for (int i = 0; i < list.length(); i++) {
                JSONObject voicemail = list.optJSONObject(i);
                if (voicemail == null) continue;
                if (!voicemail.optBoolean("read")) unread++;
                String id = voicemail.optString("id");
                // Every card opens with action "read", which only loads the voicemail and starts
                // nothing.
                a.card((voicemail.optBoolean("read") ? "" : "● ") + a.callerTitle(voicemail),
                        a.ownerSafe(voicemail, "received_at", "") + " · " + length(voicemail), () -> open(a, id, "read"));
            }
            status.setText(list.length() + (list.length() == 1 ? " voicemail" : " voicemails") + (unread > 0 ? " · " + unread + " unread" : ""));
        });
        // The Trash button is added at once rather than in the callback, so it is there even when
        // loading fails.
        a.button("Trash", a::trash);
    }

    /**
     * One voicemail; action "listen" starts playback and "callback" opens the dialer once it has loaded. A rerun
     * before then (entitlements arriving after a notification opened the app) still carries the action out once.
     */
    static void open(MainActivity a, String id, String action) {
        a.tab = "Voicemail";
        // The previous page's detach listener fires while setup replaces the page. With opening
        // holding this id, rebuilding the same voicemail keeps its playback; any other screen
        // finds opening null or a different id and stops it.
        opening = id;
        a.setup("Voicemail", true);
        opening = null;
        // The one-slot array lets the remembered rerun see the action change to "read" once it has
        // been carried out. If open(a, id, "listen") is rerun before the answer arrives, it runs
        // with "listen" again; after the answer it runs with "read".
        String[] pending = {action};
        a.rememberScreen(() -> open(a, id, pending[0]));
        TeltetecReminder.opened(a, id);
        // The listener is attached to this page's body, so its detaching is what signals that the
        // page has gone.
        a.body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) { if (!id.equals(opening)) stop(); }
        });
        TextView status = a.info("Loading voicemail…");
        // The whole inbox list is fetched and this voicemail is picked from it by id.
        call(a, "GET", "/api/voicemails", null, status, "Could not load this voicemail. Check your connection and try again.", data -> {
            JSONArray list = data.optJSONArray("voicemails");
            JSONObject voicemail = null;
            // A null list skips the loop. If ids repeat, the last matching entry is the one kept.
            for (int i = 0; list != null && i < list.length(); i++)
                if (list.optJSONObject(i) != null && id.equals(list.optJSONObject(i).optString("id"))) voicemail = list.optJSONObject(i);
            // A voicemail that is no longer listed gets only the message and a way to the trash,
            // with no play, call back or trash actions.
            if (voicemail == null) { status.setText("This voicemail is no longer in your inbox."); a.button("Trash", a::trash); return; }
            String number = a.ownerSafe(voicemail, "caller_e164", "");
            status.setText(a.ownerSafe(voicemail, "received_at", "") + " · " + length(voicemail));
            // The voicemail is marked read only when it is unread. The failure text is the status
            // line's current text, so a failed mark leaves the line as it was, and a success does
            // nothing further.
            if (!voicemail.optBoolean("read")) call(a, "POST", "/api/voicemails/" + Uri.encode(id) + "/read", new JSONObject(), status,
                    status.getText().toString(), done -> {});
            // Index 0 puts the caller title above the status line and everything else on the page.
            a.body.addView(a.label(a.callerTitle(voicemail), 22, MainActivity.WHITE, true), 0);
            a.card("Transcript", a.ownerSafe(voicemail, "transcript", "No transcript for this voicemail."), null);
            // The click action is set on the next line because play needs this button itself. When
            // this voicemail is already playing, the stored label is shown in place of "▶ Play".
            TextView play = voicemail.optBoolean("has_audio") ? a.button(id.equals(playingId) ? playLabel : "▶ Play", () -> {}) : null;
            if (play != null) play.setOnClickListener(v -> play(a, id, play));
            // Rebinding makes later show calls update the button on this rebuilt page, not the one
            // that was detached.
            if (id.equals(playingId)) playButton = play;
            if (!number.isEmpty()) a.button("Call back", () -> callBack(a, number));
            // On success the voicemail is moved to trash and the inbox is redrawn. Failures of
            // both requests go to the shared status line.
            a.button("Move to trash", () -> call(a, "POST", "/api/voicemails/" + Uri.encode(id) + "/trash", new JSONObject(), status,
                    "Could not move this voicemail to trash. Try again.", done -> { a.toast("Moved to trash"); inbox(a); }));
            // Clearing the action here makes later reruns only show the voicemail, not play it or
            // dial again.
            pending[0] = "read";
            // Starting play is skipped when this voicemail is already the one playing, since play
            // on the same id would pause it.
            if ("listen".equals(action) && play != null && !id.equals(playingId)) play(a, id, play);
            else if ("callback".equals(action)) {
                if (number.isEmpty()) a.toast("This caller has no number to call back.");
                else callBack(a, number);
            }
        });
    }

    /**
     * Lists trashed voicemails, each card carrying its own Restore link.
     */
    static void trash(MainActivity a) {
        a.tab = "Voicemail";
        a.setup("Trash", true);
        a.rememberScreen(() -> trash(a));
        // The Recovery Vault card is added at once, so it shows above the status line whatever the
        // trash request returns.
        a.card("Recovery Vault", "Voicemails removed from Trash that can still be recovered", a::recoveryVault);
        TextView status = a.info("Loading trash…");
        call(a, "GET", "/api/voicemails/trash", null, status, "Could not load your trash. Check your connection and try again.", data -> {
            JSONArray list = data.optJSONArray("voicemails");
            if (list == null || list.length() == 0) { status.setText("Trash is empty."); return; }
            status.setText("Restore a voicemail to move it back to your inbox.");
            for (int i = 0; i < list.length(); i++) {
                JSONObject voicemail = list.optJSONObject(i);
                if (voicemail == null) continue;
                String id = voicemail.optString("id");
                LinearLayout card = a.card(a.callerTitle(voicemail), a.ownerSafe(voicemail, "received_at", "") + " · " + length(voicemail), null);
                TextView restore = a.label("Restore", 15, 0xFFD9A1FF, true);
                restore.setPadding(0, a.dp(8), 0, 0);
                // A restore posts for this one id, then reloads the trash screen so the restored
                // voicemail drops off the list.
                restore.setOnClickListener(v -> call(a, "POST", "/api/voicemails/" + Uri.encode(id) + "/restore", new JSONObject(), status,
                        "Could not restore this voicemail. Try again.", done -> { a.toast("Voicemail restored"); trash(a); }));
                card.addView(restore);
            }
        });
    }

    static void cloud(MainActivity a) {
        // The highlighted tab depends on whether the owner workspace is unlocked, here and on the
        // other storage and spam screens.
        a.tab = a.ownerWorkspaceUnlocked ? "Settings" : "Profile";
        a.setup("Cloud voicemails", true);
        a.rememberScreen(() -> cloud(a));
        TextView status = a.info("Loading cloud voicemails…");
        call(a, "GET", "/api/storage/voicemails", null, status, "Could not load your cloud voicemails. Check your connection and try again.", data -> {
            JSONArray files = data.optJSONArray("files");
            if (files == null || files.length() == 0) { status.setText("No voicemails are stored in the cloud yet."); return; }
            long total = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.optJSONObject(i);
                if (file == null) continue;
                // Negative or missing sizes count as 0 both in the total and on each card. Sizes
                // of 1000, -5 and 2000 total 3000 bytes.
                total += Math.max(0, file.optLong("size_bytes"));
                a.card(a.callerTitle(file), a.ownerSafe(file, "received_at", "") + " · " + a.humanBytes(Math.max(0, file.optLong("size_bytes"))), null);
            }
            status.setText(files.length() + (files.length() == 1 ? " file" : " files") + " · " + a.humanBytes(total) + " in the cloud");
        });
    }

    static void storage(MainActivity a) {
        a.tab = a.ownerWorkspaceUnlocked ? "Settings" : "Profile";
        a.setup("Data & storage", true);
        a.rememberScreen(() -> storage(a));
        TextView status = a.info("Loading storage…");
        // The bar and the lines column are placed before the request, so the answer fills them in
        // above the cards added at the end of this method.
        LinearLayout bar = new LinearLayout(a);
        bar.setBackground(a.bordered(0xFF3A2C4A, 7, 0xFF4A3560));
        a.body.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(14)));
        LinearLayout lines = a.column();
        a.body.addView(lines);
        call(a, "GET", "/api/storage", null, status, "Could not load your storage. Check your connection and try again.", data -> {
            String[] names = {"Voicemail audio", "Transcriptions", "Account data"};
            String[] keys = {"bytes", "transcription_bytes", "account_data_bytes"};
            int[] colors = {0xffcb23ef, 0xff0db9ed, 0xff31ed54};
            // used is the clamped sum of all three categories, and quota is clamped at 0.
            long used = 0, quota = Math.max(0, data.optLong("quota_bytes"));
            for (int i = 0; i < 3; i++) used += Math.max(0, data.optLong(keys[i]));
            for (int i = 0; i < 3; i++) {
                long value = Math.max(0, data.optLong(keys[i]));
                // Each segment is sized against max(used, quota), with a floor of 1. With 300 used
                // of a 1000 quota that is 1000; with 1200 used it is 1200; with both at 0 it is 1.
                a.storageSegment(bar, value, Math.max(1, Math.max(used, quota)), colors[i]);
                TextView line = a.label("● " + names[i] + ": " + a.storageSize(value), 14, MainActivity.WHITE, false);
                line.setTextColor(colors[i]);
                lines.addView(line);
            }
            // With no quota only "used" is shown. Available space is floored at 0 when usage is
            // over quota. A missing "complete" counts as true and adds no note.
            status.setText(a.storageSize(used) + (quota > 0 ? " of " + a.storageSize(quota) + " used · " + a.storageSize(Math.max(0, quota - used)) + " available" : " used")
                    + (data.optBoolean("complete", true) ? "" : "\nStorage totals are still being counted."));
        });
        // These cards are added at once and do not wait for the storage answer.
        a.card("Voicemail Backups", "Verified cloud copies of your recordings", () -> BackupUi.open(a));
        a.card("Cloud voicemails", "Voicemail files stored in the cloud", a::cloudVoicemails);
        a.card("Cloud storage plans", "More storage for voicemails and backups", a::manageCloudAddons);
    }

    static void spam(MainActivity a) {
        a.tab = a.ownerWorkspaceUnlocked ? "Settings" : "Profile";
        a.setup("Spam protection", true);
        a.rememberScreen(() -> spam(a));
        TextView status = a.info("Loading spam protection…");
        // The controls column sits on the page before the request, so spamControls can fill it and
        // later redraw it in place.
        LinearLayout controls = a.column();
        a.body.addView(controls);
        call(a, "GET", "/api/spam/preferences", null, status, "Could not load spam protection. Check your connection and try again.",
                data -> spamControls(a, controls, status, data));
    }

    /** The switch and sensitivity levels as the server last answered; a change is saved and shown from the reply. */
    private static void spamControls(MainActivity a, LinearLayout controls, TextView status, JSONObject preference) {
        // Each call redraws everything from the given preference, whether that came from the first
        // load or from a save's reply.
        controls.removeAllViews();
        boolean enabled = preference.optBoolean("enabled");
        // A missing sensitivity is treated as "balanced".
        String level = preference.optString("sensitivity", "balanced");
        status.setText(enabled ? "Likely spam calls and voicemails are flagged." : "Spam protection is off.");
        // Saving disables each direct child of controls and then sends the whole preference. Its
        // reply redraws the controls; a failure only changes the status line.
        Consumer<JSONObject> save = change -> {
            for (int i = 0; i < controls.getChildCount(); i++) controls.getChildAt(i).setEnabled(false);
            status.setText("Saving…");
            call(a, "PUT", "/api/spam/preferences", change, status, "Could not save spam protection. Try again.",
                    saved -> spamControls(a, controls, status, saved));
        };
        Switch toggle = new Switch(a);
        toggle.setText("Smart spam protection");
        toggle.setTextColor(MainActivity.WHITE);
        toggle.setTextSize(15);
        toggle.setChecked(enabled);
        toggle.setPadding(0, a.dp(8), 0, a.dp(8));
        // The listener is attached after setChecked, so setting the initial state does not trigger
        // a save. A toggle keeps the current level.
        toggle.setOnCheckedChangeListener((view, on) -> save.accept(preference(on, level)));
        controls.addView(toggle);
        controls.addView(a.label("Sensitivity", 15, MainActivity.WHITE, true));
        LinearLayout row = new LinearLayout(a);
        for (String name : LEVELS) {
            // A server value of "high" selects "High".
            boolean selected = name.equalsIgnoreCase(level);
            TextView option = a.centered(name, 14, MainActivity.WHITE, selected);
            option.setPadding(0, a.dp(10), 0, a.dp(10));
            option.setBackground(a.bordered(selected ? MainActivity.ACCENT : MainActivity.CARD, 12, 0xFF6B4A8C));
            option.setSelected(selected);
            // A level tap keeps the switch state as last drawn and sends the lowercased name.
            option.setOnClickListener(v -> save.accept(preference(enabled, name.toLowerCase(Locale.US))));
            // Zero width with weight 1 makes the three options share the row equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            params.setMargins(a.dp(3), a.dp(8), a.dp(3), 0);
            row.addView(option, params);
        }
        row.setGravity(Gravity.CENTER);
        controls.addView(row);
    }

    private static JSONObject preference(boolean enabled, String sensitivity) {
        // put declares JSONException, so it is rethrown unchecked to let the lambdas call this
        // method.
        try { return new JSONObject().put("enabled", enabled).put("sensitivity", sensitivity); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Sends one request on io; the answer goes to done, a failure to status, both only while the screen and token are unchanged. */
    private static void call(MainActivity a, String method, String path, JSONObject payload, TextView status, String failure, Consumer<JSONObject> done) {
        // The screen and token are captured at send time. The request uses the captured token, and
        // the reply is applied only if both still match.
        String opened = a.currentScreen, session = a.token;
        a.io.execute(() -> {
            try {
                JSONObject answer = a.request(method, path, payload, session);
                // If the user has moved to another screen or the token has changed, the answer is
                // dropped. Objects.equals allows a null token.
                a.runOnUiThread(() -> { if (opened.equals(a.currentScreen) && Objects.equals(session, a.token)) done.accept(answer); });
            } catch (Exception e) {
                // Only the fixed failure text is shown; the exception itself is not used.
                a.runOnUiThread(() -> { if (opened.equals(a.currentScreen) && Objects.equals(session, a.token)) status.setText(failure); });
            }
        });
    }

    private static String length(JSONObject voicemail) {
        // Missing or negative durations show as 0:00. 125 seconds formats as "2:05".
        long seconds = Math.max(0, voicemail.optLong("duration_seconds"));
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static void callBack(MainActivity a, String number) {
        // This is an ACTION_DIAL intent sent explicitly to TeltetecDialerActivity, with the number
        // carried as a tel URI.
        a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null), a, TeltetecDialerActivity.class));
    }

    /** Streams the voicemail's audio with the account's Bearer header; tapping again pauses and resumes. */
    private static void play(MainActivity a, String id, TextView button) {
        // Tapping the voicemail that is playing toggles pause and resume. If the player is in a
        // state where these calls throw, the code falls through and restarts playback from
        // scratch.
        if (player != null && id.equals(playingId)) {
            try {
                if (player.isPlaying()) { player.pause(); show("▶ Resume"); }
                else { player.start(); show("❚❚ Pause"); }
                return;
            } catch (RuntimeException ignored) {}
        }
        // Any previous player is released and its button reset before the new one is set up.
        stop();
        playingId = id;
        playButton = button;
        try {
            MediaPlayer media = new MediaPlayer();
            // player is set before preparing so that the prepared callback can tell whether this
            // is still the current player.
            player = media;
            media.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            // The audio URL is built from MainActivity.API and the encoded id. The Bearer header
            // uses the token as it is at the moment of the tap.
            media.setDataSource(a, Uri.parse(MainActivity.API + "/api/voicemails/" + Uri.encode(id) + "/audio"),
                    Collections.singletonMap("Authorization", "Bearer " + a.token));
            media.setOnPreparedListener(mp -> {
                // A player that has been replaced meanwhile releases itself instead of starting.
                if (player != mp) { mp.release(); return; }
                show("❚❚ Pause");
                mp.start();
            });
            media.setOnCompletionListener(mp -> stop());
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            media.setOnErrorListener((mp, what, extra) -> {
                stop();
                a.toast("Voicemail audio could not be played.");
                return true;
            });
            // The label shows loading until the asynchronous prepare calls back.
            show("Loading audio…");
            media.prepareAsync();
        } catch (Exception e) {
            stop();
            a.toast("Voicemail playback is unavailable.");
        }
    }

    private static void show(String label) {
        // The label is stored even when there is no button, so a page rebuilt later can pick it
        // up.
        playLabel = label;
        if (playButton != null) playButton.setText(label);
    }

    static void stop() {
        // player is cleared before release, so callbacks from the old player see that it is no
        // longer current. show runs before playButton is cleared so the visible button goes back
        // to "▶ Play".
        MediaPlayer media = player;
        player = null;
        show("▶ Play");
        playingId = null;
        playButton = null;
        if (media != null) try { media.release(); } catch (Exception ignored) {}
    }
}
