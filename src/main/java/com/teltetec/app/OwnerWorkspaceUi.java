/*
 * The owner workspace: the dashboard (OwnerDashboardView mounted in the page) and the owner pages
 * around it (users, user details and edit, sign-up, settings, admin team, reports). Every page
 * opens only for an owner account with the workspace unlocked, and applies its results only while
 * the token and currentScreen are unchanged.
 */
package com.teltetec.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class OwnerWorkspaceUi {
    private OwnerWorkspaceUi() {}

    /**
     * Both flags must be true: an owner account whose workspace is still locked fails this check
     * just as a non-owner does.
     */
    private static boolean owner(MainActivity a) { return a.ownerAccount && a.ownerWorkspaceUnlocked; }

    /** Sends one request on io; done gets the answer, or null on any failure, while the screen and token still match. */
    private static void fetch(MainActivity a, String method, String path, JSONObject body, Consumer<JSONObject> done) {
        // The screen name and token are captured before the background call so that an answer
        // arriving after the user has navigated away, or after the token has changed, can be
        // dropped.
        String opened = a.currentScreen, session = a.token;
        a.io.execute(() -> {
            JSONObject result;
            // Any exception from the request becomes null, so every caller treats null as the
            // single failure case and shows its own retry message.
            try { result = a.request(method, path, body, session); } catch (Exception e) { result = null; }
            JSONObject answer = result;
            // The callback runs on the UI thread because it touches views, and the comparison is
            // made there so that it sees the screen and token as they are when the answer lands.
            a.runOnUiThread(() -> { if (opened.equals(a.currentScreen) && Objects.equals(session, a.token)) done.accept(answer); });
        });
    }

    /**
     * Each owner subpage is filed under the Settings tab, registers a runnable that rebuilds it,
     * and then draws the shared owner heading with the given title and subtitle.
     */
    private static void page(MainActivity a, String title, String subtitle, Runnable remember) {
        a.tab = "Settings";
        a.setup(title, true);
        a.rememberScreen(remember);
        a.ownerHeading(title, subtitle);
    }

    /**
     * Every guarded page falls back here. A non-owner has the workspace flag cleared and is sent
     * home with a toast, while an owner is unlocked and shown the dashboard instead of the
     * requested page. This cannot loop, because unlocked only calls back here when owner fails,
     * and that is only possible when ownerAccount is false.
     */
    static void dashboard(MainActivity a) {
        if (!a.ownerAccount) {
            a.ownerWorkspaceUnlocked = false;
            a.home();
            a.toast("The Owner Dashboard is only available to owner accounts.");
            return;
        }
        a.ownerWorkspaceUnlocked = true;
        unlocked(a);
    }

    static void unlocked(MainActivity a) {
        if (!owner(a)) { dashboard(a); return; }
        a.tab = "Dashboard";
        a.setup("Owner Dashboard", false);
        a.rememberScreen(a::ownerDashboardUnlocked);
        // The dashboard draws its own header and scrolling, so only the return bar stays.
        a.page.removeViewAt(0);
        a.page.removeView((View) a.body.getParent());
        OwnerDashboardView view = new OwnerDashboardView(a);
        view.mount(a.page);
        // The tag is how needsLayout later finds the mounted dashboard view.
        a.page.setTag(view);
        view.screener(null);
        // The six requests run independently and may finish in any order. Each callback fills only
        // its own part of the view, and any answer is dropped once the user leaves the dashboard.
        fetch(a, "GET", "/api/owner/dashboard", null, view::dashboard);
        fetch(a, "GET", "/api/owner/users", null, view::users);
        fetch(a, "GET", "/api/spam/preferences", null, view::spam);
        fetch(a, "GET", "/api/voicemails/trash", null, view::deleted);
        fetch(a, "GET", "/api/admin/recovery/requests", null, view::recovery);
        fetch(a, "GET", "/api/storage", null, view::storageData);
    }

    /** Whether the mounted dashboard must be rebuilt for this width (MainActivity asks on configuration changes). */
    static boolean needsLayout(MainActivity a, int widthDp) {
        // This is false unless the page exists and its tag holds a dashboard view, so a rebuild is
        // only ever asked of that view.
        return a.page != null && a.page.getTag() instanceof OwnerDashboardView && ((OwnerDashboardView) a.page.getTag()).needsLayout(widthDp);
    }

    static void userAccounts(MainActivity a) {
        if (!owner(a)) { dashboard(a); return; }
        page(a, "User Accounts", "Every Teltetec account", a::ownerUserAccounts);
        a.button("Cash Reward Reviews", () -> CashReferralUi.owner(a));
        EditText search = a.input("Search name, email, or phone", "");
        TextView status = a.info("Loading accounts…");
        // The child count is taken after the search field and status line are added, so redrawing
        // removes only the account cards and keeps the controls above them.
        int start = a.body.getChildCount();
        LinearLayout body = a.body;
        fetch(a, "GET", "/api/owner/users", null, data -> {
            JSONArray users = data == null ? null : data.optJSONArray("users");
            if (users == null) { status.setText("User accounts could not be loaded. Try again."); return; }
            Runnable show = () -> {
                while (body.getChildCount() > start) body.removeViewAt(start);
                // An empty query matches every account, because contains("") is always true.
                String query = search.getText().toString().trim().toLowerCase(Locale.US);
                int shown = 0;
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.optJSONObject(i);
                    if (user == null) continue;
                    String name = a.ownerIdentityName(user), email = a.ownerIdentityEmail(user), phone = a.ownerSafe(user, "phone_e164", "—");
                    // The match runs on name, email and phone joined by spaces. A query can
                    // therefore span two fields: "lee a" matches a name ending in "Lee" followed
                    // by an email starting with "a".
                    if (!(name + " " + email + " " + phone).toLowerCase(Locale.US).contains(query)) continue;
                    a.card(name, email + " · " + phone + "\n" + a.ownerSafe(user, "plan_name", "—") + " · " + a.ownerSafe(user, "status", "—"), () -> a.ownerUserDetails(user));
                    shown++;
                }
                // For example, a filter that leaves 3 of 10 loaded records reads "3 of 10
                // accounts". Entries that are not objects are counted in the total but never
                // shown.
                status.setText(shown + " of " + users.length() + " accounts");
            };
            show.run();
            // The listener is added only after the list loads. Text typed earlier is picked up by
            // the first show.run() just above.
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                // Redrawing happens only while a.body is still the body this page was built into,
                // so typing never adds cards to a page that has since replaced it.
                public void onTextChanged(CharSequence s, int start, int before, int count) { if (body == a.body) show.run(); }
                public void afterTextChanged(Editable s) {}
            });
        });
    }

    static void userDetails(MainActivity a, JSONObject user) {
        if (!owner(a)) { dashboard(a); return; }
        page(a, "User Details", a.ownerIdentityName(user), () -> userDetails(a, user));
        a.card(a.ownerIdentityEmail(user), "Phone: " + a.ownerSafe(user, "phone_e164", "—") + "\nPlan: " + a.ownerSafe(user, "plan_name", "—")
                + "\nStatus: " + a.ownerSafe(user, "status", "—") + "\nCreated: " + a.ownerSafe(user, "created_at", "—")
                + "\nUser ID: " + a.ownerTargetId(user), null);
        a.button("Complimentary Upgrade", () -> ComplimentaryUpgradeUi.open(a, user));
        a.button("Edit User", () -> a.ownerEditUser(user));
        a.button("Back to User Accounts", a::ownerUserAccounts);
        // The page is drawn again from the server's current record when it differs from the one shown.
        fetch(a, "GET", "/api/owner/users", null, data -> {
            JSONArray users = data == null ? null : data.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject fresh = users.optJSONObject(i);
                // A record with the same target id whose JSON text differs triggers a redraw from
                // that record. That redraw fetches again, finds an identical record and stops,
                // unless the server changed it in the meantime.
                if (fresh != null && a.ownerTargetId(fresh).equals(a.ownerTargetId(user)) && !fresh.toString().equals(user.toString())) userDetails(a, fresh);
            }
        });
    }

    static void editUser(MainActivity a, JSONObject user) {
        if (!owner(a)) { dashboard(a); return; }
        page(a, "Edit User", a.ownerIdentityEmail(user), () -> editUser(a, user));
        EditText name = a.input("Display name", a.ownerSafe(user, "display_name", ""));
        // Each tap on the status steps to the next one.
        List<String> statuses = List.of("active", "suspended", "disabled");
        // The one-element array lets the click lambda replace the chosen status.
        String[] chosen = {a.ownerSafe(user, "status", "active")};
        // The button is first created with a no-op action, and the real listener is set
        // afterwards, because that listener has to refer to the button through state.
        TextView state = a.button("Status: " + chosen[0], () -> {});
        state.setOnClickListener(v -> {
            // The status cycles through the list. "suspended" (index 1) becomes "disabled", and
            // "disabled" (index 2) wraps to "active". A status that is not in the list gives index
            // -1, so it becomes "active".
            chosen[0] = statuses.get((statuses.indexOf(chosen[0]) + 1) % statuses.size());
            state.setText("Status: " + chosen[0]);
        });
        TextView status = a.info("");
        a.button("Save User", () -> {
            String value = name.getText().toString().trim();
            if (value.isEmpty()) { status.setText("Enter a display name."); return; }
            status.setText("Saving…");
            JSONObject body = new JSONObject();
            // put only throws for invalid values, and any such failure is ignored, so the request
            // is still sent with whatever fields were added.
            try { body.put("user_id", a.ownerTargetId(user)).put("display_name", value).put("status", chosen[0]); } catch (Exception ignored) {}
            fetch(a, "POST", "/api/owner/user", body, saved -> {
                JSONObject updated = saved == null ? null : saved.optJSONObject("user");
                if (updated == null) { status.setText("The change was not saved. Try again."); return; }
                a.toast("User saved");
                // The details page is rebuilt from the record the server returned, not from the
                // edited fields.
                userDetails(a, updated);
            });
        });
    }

    static void signupInfo(MainActivity a) {
        if (!owner(a)) { dashboard(a); return; }
        page(a, "Add User", "How a new user joins Teltetec", a::ownerAccountSignupInfo);
        a.info("New users create their own account in the Teltetec app: on the sign-in screen they tap Create account and enter a display name, email and password of at least 8 characters.");
        a.info("An invite code or invite link from a member's Refer & Earn page can be added when the account is created; it is optional.");
        a.info("A new account starts on the Free plan and appears in User Accounts, where you can edit it or grant complimentary access.");
        a.button("User Accounts", a::ownerUserAccounts);
    }

    static void configuration(MainActivity a) {
        if (!owner(a)) { dashboard(a); return; }
        page(a, "Settings", "Owner settings for the Teltetec service", a::ownerConfiguration);
        TextView status = a.info("Loading settings…");
        // Both a failed request and an answer without a settings object reach settings as null,
        // which shows the load error.
        fetch(a, "GET", "/api/owner/config", null, data -> settings(a, status, data == null ? null : data.optJSONObject("settings")));
    }

    /** One row per setting: a switch for true/false values, otherwise a text field; Save sends them back with PUT. */
    private static void settings(MainActivity a, TextView status, JSONObject settings) {
        if (settings == null) { status.setText("Settings could not be loaded. Try again."); return; }
        status.setText("");
        // LinkedHashMap keeps the rows in the order they were drawn, and Save walks them in that
        // same order.
        Map<String, View> fields = new LinkedHashMap<>();
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = settings.opt(key);
            // Underscores become spaces for display, so "a_b" is shown as "a b"; the original key
            // is still the one sent back.
            String title = key.replace('_', ' ');
            if (value instanceof Boolean) {
                Switch toggle = new Switch(a);
                toggle.setText(title);
                toggle.setTextColor(MainActivity.WHITE);
                toggle.setChecked((Boolean) value);
                toggle.setPadding(0, a.dp(8), 0, a.dp(8));
                a.body.addView(toggle);
                fields.put(key, toggle);
            } else {
                a.body.addView(a.label(title, 13, MainActivity.MUTED, false));
                // A null value is shown as an empty field and is later sent as an empty string,
                // because null is not a Number.
                fields.put(key, a.input(title, settings.isNull(key) ? "" : String.valueOf(value)));
            }
        }
        TextView result = a.info("");
        a.button("Save Settings", () -> {
            JSONObject changed = new JSONObject();
            try {
                // Every field is sent back, not just those the user edited. The map name "changed"
                // refers to the new values.
                for (Map.Entry<String, View> field : fields.entrySet()) {
                    Object old = settings.opt(field.getKey());
                    if (field.getValue() instanceof Switch) { changed.put(field.getKey(), ((Switch) field.getValue()).isChecked()); continue; }
                    String text = ((EditText) field.getValue()).getText().toString().trim();
                    // A field whose loaded value was any Number must now parse as a long. Text
                    // such as "12.5" or "" stops the save with a message, and nothing is sent.
                    if (old instanceof Number) {
                        try { changed.put(field.getKey(), Long.parseLong(text)); }
                        catch (NumberFormatException e) { result.setText("Enter a whole number for " + field.getKey().replace('_', ' ') + "."); return; }
                    } else changed.put(field.getKey(), text);
                }
            } catch (Exception ignored) { return; }
            result.setText("Saving…");
            JSONObject body = new JSONObject();
            try { body.put("settings", changed); } catch (Exception ignored) {}
            fetch(a, "PUT", "/api/owner/config", body, saved -> {
                // The save counts as successful only when the answer carries a settings object.
                result.setText(saved == null || saved.optJSONObject("settings") == null ? "Settings were not saved. Try again." : "Settings saved");
            });
        });
    }

    static void administrators(MainActivity a) {
        if (!owner(a)) { dashboard(a); return; }
        page(a, "Admin Team", "People who manage Teltetec", a::ownerAdministrators);
        TextView status = a.info("Loading administrators…");
        fetch(a, "GET", "/api/owner/administrators", null, data -> {
            JSONArray team = data == null ? null : data.optJSONArray("administrators");
            if (team == null) { status.setText("Administrators could not be loaded. Try again."); return; }
            // This gives "1 administrator" for a single entry and "n administrators" for any other
            // count, including 0.
            status.setText(team.length() == 1 ? "1 administrator" : team.length() + " administrators");
            for (int i = 0; i < team.length(); i++) {
                JSONObject person = team.optJSONObject(i);
                if (person != null) a.card(a.ownerIdentityName(person), a.ownerIdentityEmail(person) + " · " + a.ownerSafe(person, "role", "—"), null);
            }
        });
    }

    /** The dashboard's figures; with logs, the system log entries below them. */
    static void report(MainActivity a, JSONObject stats, boolean logs) {
        if (!owner(a)) { dashboard(a); return; }
        // The remembered runnable reopens this page with the same stats and mode, without fetching
        // the figures again.
        page(a, logs ? "System Logs" : "Reports", "Figures from the owner dashboard", () -> report(a, stats, logs));
        if (stats == null) a.info("Dashboard figures are not loaded yet. Open the dashboard and try again.");
        else {
            a.card("Accounts", a.ownerSafe(stats, "accounts", "—") + " registered · " + a.ownerSafe(stats, "verified_accounts", "—") + " verified", null);
            a.card("Voicemails", a.ownerSafe(stats, "voicemails", "—") + " total · " + a.ownerSafe(stats, "active_voicemails", "—") + " active", null);
            // A null storage value shows as unavailable rather than being formatted as zero bytes.
            a.card("Storage", stats.isNull("storage_used_bytes") ? "Platform total unavailable" : a.storageSize(stats.optLong("storage_used_bytes")) + " used", null);
            double revenue = stats.optDouble("monthly_revenue", Double.NaN);
            // Revenue is shown only when revenue_connected is true and the value is finite. A
            // missing field defaults to NaN, which falls through to "Revenue unavailable". A value
            // of 1234.5 is formatted as "$1,234.50".
            a.card("Monthly revenue", stats.optBoolean("revenue_connected") && Double.isFinite(revenue) ? NumberFormat.getCurrencyInstance(Locale.US).format(revenue) : "Revenue unavailable", null);
            a.card("Subscription billing", stats.optBoolean("subscription_billing_connected") ? "Connected" : "Unverified", null);
        }
        // The Reports page ends here with a button that opens the log variant using the same
        // stats.
        if (!logs) { a.button("System Logs", () -> a.ownerDashboardReport(stats, true)); return; }
        a.body.addView(a.label("System logs", 17, MainActivity.WHITE, true));
        TextView status = a.info("Loading logs…");
        fetch(a, "GET", "/api/owner/logs", null, data -> {
            JSONArray entries = data == null ? null : data.optJSONArray("entries");
            if (entries == null) { status.setText("System logs could not be loaded. Try again."); return; }
            // Zero entries gets its own wording, and any other count reads "n entries", even 1.
            status.setText(entries.length() == 0 ? "No log entries." : entries.length() + " entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null) a.card(a.ownerSafe(entry, "message", "—"), a.ownerSafe(entry, "created_at", ""), null);
            }
        });
    }
}
