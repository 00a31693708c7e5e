/*
 * Builds the owner-only billing screen: open makes a fresh instance, and load checks access, draws
 * the page shell with a loading label, then fetches the billing JSON on a background executor and
 * hands it to render on the UI thread. The root and session fields record the screen container and
 * token when the shell is drawn, and current() compares them with the activity's live state so a
 * late response is dropped once the user has left, logged out or switched token. render redraws
 * the shell and appends one card per section, then the navigation buttons. A missing or
 * unavailable section shows explicit unavailable text instead of a zero.
 */
package com.teltetec.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Each instance serves one opening of the screen; only load and render draw into the activity.
 */
final class OwnerBillingUi {
    private final MainActivity a;
    /**
     * The body that shell() found after setup; cards and buttons are added to it, and current()
     * checks it is still the body on display.
     */
    private LinearLayout root;
    /**
     * The token in use when the shell was drawn; if the activity's token changes afterwards,
     * current() turns false and pending results are ignored.
     */
    private String session;

    private OwnerBillingUi(MainActivity activity) {
        a = activity;
    }

    /**
     * Registered by shell() through rememberScreen, so returning to this screen always rebuilds it
     * with a new instance and a new request.
     */
    static void open(MainActivity activity) {
        new OwnerBillingUi(activity).load();
    }

    /**
     * All four conditions must hold before any request is sent; an empty token counts as no token.
     */
    private boolean authorized() {
        return a.ownerAccount && a.ownerWorkspaceUnlocked
                && a.token != null && !a.token.isEmpty();
    }

    /**
     * Guards every UI-thread callback from the background request: it fails if access was lost,
     * another screen replaced root, the token changed or the activity is closing.
     */
    private boolean current() {
        return authorized() && a.body == root
                && Objects.equals(a.token, session)
                && !a.isFinishing() && !a.isDestroyed();
    }

    /**
     * Shared by load and render, so each redraw re-captures root and session; root is read only
     * after setup so it records the body that setup leaves in place.
     */
    private void shell() {
        a.tab = "Settings";
        a.setup("Billing & Plans", true);
        root = a.body;
        session = a.token;
        a.rememberScreen(() -> open(a));
        a.ownerHeading("Billing & Plans",
                "Owner-only plans, subscriptions and billing records");
    }

    /**
     * Title lines use size 19 and pass true as the label's last argument; body lines use size 14.
     */
    private void line(LinearLayout parent, String text, boolean title) {
        parent.addView(a.label(text, title ? 19 : 14,
                title ? 0xFFFFFFFF : 0xFFD4B9DC, title));
    }

    /**
     * Each card spans the screen and is followed by a 13dp gap; the title line is added before the
     * panel is returned for callers to fill.
     */
    private LinearLayout card(String title) {
        LinearLayout panel = a.column();
        panel.setPadding(a.dp(15), a.dp(15), a.dp(15), a.dp(15));
        panel.setBackground(a.bordered(0xFF2B1C3E, 18, 0xFF8458AD));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = a.dp(13);
        root.addView(panel, params);
        line(panel, title, true);
        return panel;
    }

    /**
     * Buttons go straight into root, not into a card, each followed by a 10dp space; the Runnable
     * runs on every click.
     */
    private void action(String label, Runnable listener) {
        TextView button = a.ownerGradientButton(label);
        root.addView(button);
        a.space(10);
        button.setOnClickListener(view -> listener.run());
    }

    /**
     * Always divides by 100 and prints two decimals with a dot, e.g. 123456 and "USD" give "USD
     * 1234.56".
     */
    private static String money(long minor, String currency) {
        return String.format(Locale.US, "%s %.2f",
                currency,
                minor / 100D);
    }

    /**
     * Only a missing key or JSON null becomes "Unavailable"; a stored 0 prints as "0".
     */
    private String value(JSONObject source, String key) {
        if (source == null || !source.has(key) || source.isNull(key)) {
            return "Unavailable";
        }
        return String.valueOf(source.opt(key));
    }

    /**
     * Zero or negative times, including the 0 that optLong returns for a missing key, read
     * "Unavailable"; other times use the device's default locale and time zone.
     */
    private String date(long epochMs) {
        return epochMs > 0
                ? DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM,
                        DateFormat.SHORT).format(new Date(epochMs))
                : "Unavailable";
    }

    /**
     * Tries display_name, then email, then user_id, then "Account"; the literal text "null" is
     * treated like an empty name, but that check is not applied to user_id.
     */
    private String identity(JSONObject row) {
        String display = row.optString("display_name", "");
        if (display.isEmpty() || "null".equals(display)) {
            display = row.optString("email", "");
        }
        if (display.isEmpty() || "null".equals(display)) {
            display = row.optString("user_id", "Account");
        }
        return display;
    }

    private void load() {
        // Without access no request is made and the owner dashboard is shown instead.
        if (!authorized()) {
            a.ownerDashboard();
            return;
        }
        shell();
        TextView loading = a.label("Loading verified billing data…",
                14, 0xFFD4B9DC, false);
        root.addView(loading);
        // Copies taken on the UI thread so the request uses the token from when loading began and
        // the callbacks can tell whether a newer shell has since replaced this one.
        String loadSession = session;
        LinearLayout loadScreen = root;
        // Any exception from the request, network or parsing, lands in the catch block below;
        // nothing is retried automatically.
        a.io.execute(() -> {
            try {
                JSONObject data = a.request(
                        "GET", "/api/owner/billing", null, loadSession);
                a.runOnUiThread(() -> {
                    // current() alone is not enough: a second load, such as from Try Again, draws
                    // a new shell, so root == loadScreen makes sure only the newest request
                    // renders.
                    if (current() && root == loadScreen) {
                        render(data);
                    }
                });
            } catch (Exception ignored) {
                a.runOnUiThread(() -> {
                    if (current() && root == loadScreen) {
                        // The loading label is reused for the error text, and the two buttons are
                        // appended under it; Try Again calls load, which draws a fresh shell.
                        loading.setText("Billing data unavailable. " +
                                "Totals have not been assumed to be zero.");
                        action("Try Again", OwnerBillingUi.this::load);
                        action("Back to Owner Dashboard",
                                a::ownerDashboardUnlocked);
                    }
                });
            }
        });
    }

    /**
     * Redraws the shell first so the loading label is replaced, then reads each top-level section
     * independently; a null section only affects its own card.
     */
    private void render(JSONObject data) {
        shell();
        JSONObject metrics = data.optJSONObject("metrics");
        JSONObject accounts = data.optJSONObject("accounts");
        // Every later use of metrics is guarded by this flag through short-circuiting, so metrics
        // is never dereferenced when it is null.
        boolean paypal = metrics != null && metrics.optBoolean("available");

        LinearLayout status = card("Payment connection");
        // Only the provider value "paypal" gets a named label; any other value shows the generic
        // "Billing provider".
        line(status, paypal
                ? ("paypal".equals(metrics.optString("billing_provider"))
                        ? "PayPal" : "Billing provider") + " · "
                        + (metrics.optBoolean("subscription_billing_connected")
                                ? "Live checkout verified" :
                                        "Needs attention / verification unavailable")
                : "Connection status unavailable", false);
        if (paypal) {
            line(status, "Status: " +
                    metrics.optString("billing_status", "unavailable")
                            .replace('_', ' '), false);
        }
        line(status, "Report loaded: " + date(data.optLong("checked_at_ms")),
                false);
        if (paypal) {
            line(status, "Provider / storage check: " +
                    date(metrics.optLong("metrics_checked_at_ms")) +
                    (metrics.optBoolean("metrics_cached")
                            ? " · Cached up to 5 minutes" : ""), false);
        }

        LinearLayout revenue = card("Month-to-date payment receipts");
        // Requires available metrics, revenue_connected, and a present non-null amount, so an
        // absent total shows "Unavailable" rather than 0; the currency code is uppercased, e.g.
        // "usd" becomes "USD".
        line(revenue, paypal && metrics.optBoolean("revenue_connected")
                && metrics.has("monthly_revenue_minor")
                && !metrics.isNull("monthly_revenue_minor")
                ? money(metrics.optLong("monthly_revenue_minor"),
                        metrics.optString("revenue_currency", "USD")
                                .toUpperCase(Locale.US)) : "Unavailable", true);
        line(revenue, paypal
                ? metrics.optString("revenue_basis", "Revenue source unavailable")
                : "Revenue source unavailable", false);
        line(revenue, "Reporting timezone: America/Chicago. This is not " +
                "your PayPal balance or profit.", false);

        LinearLayout paid = card("Customer access");
        // Totals sum only the three paid tiers, with a missing plan object or tier adding 0; e.g.
        // plus 3, premium 2, ultimate 0 gives 5.
        if (accounts != null && accounts.optBoolean("available")) {
            line(paid, "Customer accounts: " +
                    value(accounts, "customer_accounts"), false);
            JSONObject payingByPlan = accounts.optJSONObject("paid_by_plan");
            JSONObject comped = accounts.optJSONObject(
                    "complimentary_by_plan");
            String[] paidTiers = {"plus", "premium", "ultimate"};
            long payingTotal = 0;
            long compedTotal = 0;
            for (String tier : paidTiers) {
                payingTotal += payingByPlan == null
                        ? 0 : payingByPlan.optLong(tier);
                compedTotal += comped == null ? 0 : comped.optLong(tier);
            }
            line(paid, "Customers with paid time remaining: " + payingTotal,
                    false);
            line(paid, "Active complimentary grants: " + compedTotal, false);
        } else {
            line(paid, "Subscriber and complimentary totals unavailable", false);
        }
        // optString returns an empty string for a missing basis, leaving a blank line.
        line(paid, data.optString("basis"), false);

        // Each catalog entry gets its own card, skipped if not an object; missing minute or
        // recovery fields print as 0 through optInt defaults.
        JSONArray plans = data.optJSONArray("catalog");
        if (plans != null) {
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.optJSONObject(i);
                if (plan == null) {
                    continue;
                }
                JSONObject price = plan.optJSONObject("list_price");
                LinearLayout panel = card(plan.optString("id").toUpperCase(Locale.US)
                        + " · " + (price == null ? "Price unavailable"
                                : money(price.optLong("usd_cents"), "USD")
                                        + " / month"));
                line(panel, plan.optInt("recording_minutes") +
                        " recording + " + plan.optInt("transcription_minutes") +
                        " transcription minutes/month", false);
                // A JSON null voicemail_limit means no cap and is shown as all retained messages.
                line(panel, "Inbox: " + (plan.isNull("voicemail_limit")
                        ? "All retained messages"
                        : "Newest " + plan.optInt("voicemail_limit")) +
                        " · Recovery: " + plan.optInt("recovery_days") +
                        " days with eligible backup storage", false);
                // Per-plan counts skip the free plan and use value(), so a missing count reads
                // "Unavailable" here even though the totals above add it as 0.
                if (accounts != null && accounts.optBoolean("available")
                        && !"free".equals(plan.optString("id"))) {
                    line(panel, "Paid customers: " +
                            value(accounts.optJSONObject("paid_by_plan"),
                                    plan.optString("id")) +
                            " · Complimentary grants: " +
                            value(accounts.optJSONObject("complimentary_by_plan"),
                                    plan.optString("id")), false);
                }
                JSONArray features = plan.optJSONArray("features");
                if (features != null) {
                    for (int f = 0; f < features.length(); f++) {
                        JSONObject feature = features.optJSONObject(f);
                        // Only features that are both included and have status "available" are
                        // listed; all others are silently left out.
                        if (feature != null && feature.optBoolean("included")
                                && "available".equals(
                                        feature.optString("status"))) {
                            line(panel, "✓ " + feature.optString("label"), false);
                        }
                    }
                }
            }
        }

        line(card("Feature availability"),
                "Call screening is disabled. Organization, advanced " +
                        "transcription, multi-device benefits, priority " +
                        "support and early access remain unavailable. AI minutes " +
                        "and cloud storage are separate allowances.", false);

        LinearLayout subscriptions = card(
                "Subscription status · latest 25 records");
        JSONObject subscriptionSource = data.optJSONObject("subscriptions");
        // Status counts come first, then individual records; an empty or missing rows array prints
        // a placeholder rather than leaving the card blank.
        if (subscriptionSource != null && subscriptionSource.optBoolean("available")) {
            JSONArray counts = subscriptionSource.optJSONArray("counts");
            if (counts != null) {
                for (int i = 0; i < counts.length(); i++) {
                    JSONObject row = counts.optJSONObject(i);
                    if (row != null) {
                        line(subscriptions, row.optString("provider") + " · "
                                + row.optString("status") + ": "
                                + row.optLong("total"), false);
                    }
                }
            }
            JSONArray rows = subscriptionSource.optJSONArray("rows");
            if (rows == null || rows.length() == 0) {
                line(subscriptions, "No recorded production subscriptions",
                        false);
            } else {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) {
                        continue;
                    }
                    line(subscriptions, identity(row) + " · "
                            + row.optString("provider") + " · "
                            + row.optString("plan"), true);
                    line(subscriptions, row.optString("status")
                            + " · Paid through: "
                            + date(row.optLong("paid_until_ms")), false);
                    // The flag is accepted either as a JSON boolean or as the integer 1, since
                    // optBoolean does not treat a number as true.
                    if (row.optBoolean("cancel_at_period_end")
                            || row.optInt("cancel_at_period_end") == 1) {
                        line(subscriptions,
                                "Renewal canceled; remaining paid access may continue",
                                false);
                    }
                }
            }
        } else {
            line(subscriptions, "Subscription records unavailable", false);
        }

        LinearLayout payments = card("PayPal payment history");
        line(payments, data.optString("payment_history_basis"), false);
        JSONObject paymentSource = data.optJSONObject("payments");
        // Each payment prints identity and amount as a title, then status with an on-hold marker
        // when on_hold is 1, then the paid time and transaction reference.
        if (paymentSource != null && paymentSource.optBoolean("available")) {
            JSONArray rows = paymentSource.optJSONArray("rows");
            if (rows == null || rows.length() == 0) {
                line(payments, "No recorded live PayPal payments", false);
            } else {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) {
                        continue;
                    }
                    line(payments, identity(row) + " · "
                            + money(row.optLong("amount_minor"),
                                    row.optString("currency")), true);
                    line(payments, row.optString("status")
                            + (row.optInt("on_hold") == 1 ? " · On hold" : "")
                            + " · " + date(row.optLong("paid_at_ms")), false);
                    line(payments, "Reference: " +
                            row.optString("transaction_id"), false);
                }
            }
        } else {
            line(payments, "Payment records unavailable", false);
        }

        LinearLayout storage = card("Platform storage");
        // A total appears only when metrics are available, storage_complete is true and the byte
        // count is present and non-null, so a partial count is never shown as the whole.
        String stored = paypal && metrics.optBoolean("storage_complete")
                && metrics.has("storage_used_bytes")
                && !metrics.isNull("storage_used_bytes")
                ? "Stored: " + a.humanBytes(metrics.optLong("storage_used_bytes"))
                : "Storage total unavailable or incomplete";
        line(storage, stored, false);
        if (paypal) {
            line(storage, metrics.optString("storage_basis",
                    "Includes private voicemail audio, greetings, photos and backups."),
                    false);
        }
        JSONObject assignments = data.optJSONObject("storage_assignments");
        String assigned;
        // The quota total uses optLong, so a missing field inside an available section prints the
        // size for 0 bytes.
        if (assignments != null && assignments.optBoolean("available")) {
            line(storage, "Customer accounts with assigned quotas: "
                    + value(assignments, "accounts"), false);
            assigned = "Assigned customer quota total: "
                    + a.humanBytes(assignments.optLong("assigned_quota_bytes"));
        } else {
            assigned = "Assigned customer quotas unavailable";
        }
        line(storage, assigned, false);

        JSONObject addons = data.optJSONObject("addons");
        // The card is added even when addons is null, leaving only its title.
        LinearLayout storagePlans = card("Cloud storage plans · pricing preview");
        if (addons != null) {
            JSONArray list = addons.optJSONArray("storage_plans");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject row = list.optJSONObject(i);
                    if (row != null) {
                        line(storagePlans, row.optString("name") + " · "
                                + row.optString("capacity") + " · "
                                + money(row.optLong("usd_cents"), "USD")
                                + " / month", false);
                    }
                }
            }
            line(storagePlans, addons.optString("note"), false);
        }

        // Buttons are appended after every card; Refresh reruns load, which sends a new request
        // with the current token.
        action("Manage User Accounts", a::ownerUserAccounts);
        action("Cloud Storage Plans", a::manageCloudAddons);
        action("Refresh Billing Data", this::load);
        action("Back to Owner Dashboard", a::ownerDashboardUnlocked);
    }
}
