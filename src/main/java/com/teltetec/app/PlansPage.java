/*
 * Builds the Plans & Billing screens in code: an overview of the current plan, trial and tier
 * prices, a detail page per tier with purchase actions, a comparison page and an add-ons page.
 * Each screen starts with page(), which takes over the activity's body and records that body and
 * the session token. Later asynchronous work checks current() before touching views, so responses
 * for a replaced screen or a changed account are dropped. Plan state comes from GET
 * /api/plans/features through requestState on the activity's io executor. Purchases go either to
 * Google Play through activity.playBilling() or to website URLs that openVerifiedCheckout must
 * accept before anything is launched. Tier index 0–3 is shared by IDS, SUBTITLES, FEATURES and the
 * PlanCatalog arrays, while PlaySubscriptions.PRODUCTS is offset by one because Free has no
 * product.
 */
package com.teltetec.app;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Native Android monetization, entitlement, plan, and add-on presentation. */
final class PlansPage {
    /**
     * Shared palette; CYAN, PURPLE and GOLD double as panel border colours and badge text, and BG
     * is the first stop of the page gradient.
     */
    static final int BG = 0xFF13091F;
    static final int PANEL = 0xFF251330;
    static final int CYAN = 0xFF56DEF2;
    static final int PURPLE = 0xFFB646F6;
    static final int GOLD = 0xFFFFCF59;
    static final int WHITE = 0xFFFAF7FF;
    static final int MUTED = 0xFFC9BAD7;
    /**
     * Plan ids in tier order; an id's index here is the index into PlanCatalog.NAMES, SUBTITLES
     * and FEATURES, and name() maps a server plan id back through it.
     */
    static final String[] IDS =
            {"free", "plus", "premium", "ultimate"};
    /**
     * Tagline per tier, used by details() as the heading subtitle for that index.
     */
    static final String[] SUBTITLES = {
            "Essential voicemail",
            "More voicemail and tools",
            "Advanced voicemail experience",
            "More transcription and longer recovery"
    };
    /**
     * Features new at each tier, not cumulative; featureCard() builds the cumulative list by
     * walking from row 0 up to the tier and dropping lower tiers' recovery lines, so only one
     * recovery window shows.
     */
    static final String[][] FEATURES = {
            {
                    "Playback and caller identification",
                    "New voicemail notifications",
                    "Manual spam reporting",
                    "Default greeting"
            },
            {
                    "Spam folder",
                    "Search and favorites",
                    "7-day recovery for eligible backups*"
            },
            {
                    "Custom recorded and text greetings",
                    "Advanced spam settings",
                    "30-day recovery for eligible backups*"
            },
            {
                    "AI call answering",
                    "Multiple-greeting library",
                    "90-day recovery for eligible backups*"
            }
    };
    /**
     * Planned features shown by pending() for every tier except 2, so compare() and the Ultimate
     * detail page show this full list.
     */
    static final String PENDING =
            "Advanced transcription · Organization · Multi-device · "
                    + "Priority support · Early access";

    /**
     * Owning activity, which supplies layout helpers, the io executor, request(), billing and
     * navigation.
     */
    private final MainActivity activity;
    /**
     * Body container this instance last built into; current() and requestState compare it with
     * activity.body to tell whether this screen is still showing.
     */
    private LinearLayout screen;
    /**
     * Session token captured when the screen was built; if activity.token later differs, callbacks
     * belong to another account and are ignored.
     */
    private String session;
    /**
     * Set while a website billing request is in flight so that repeated taps start only one
     * request; it is cleared on the UI thread whether the request succeeds or fails.
     */
    private boolean billingBusy;

    PlansPage(MainActivity activity) { this.activity = activity; }

    /**
     * Every public screen calls this first: it marks the Plans tab, lets setup() prepare the page,
     * records body and token for staleness checks, paints the gradient and swaps in a custom
     * header bar.
     */
    private void page(String title) {
        activity.tab = "Plans";
        activity.setup(title, true);
        screen = activity.body;
        session = activity.token;
        activity.page.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{BG, 0xFF241034, 0xFF160B23}));
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(activity.dp(14), activity.dp(12), activity.dp(16),
                activity.dp(12));
        // Back defers to the activity's normal back handling rather than to a fixed destination.
        TextView back = text("‹", 30, WHITE, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Back to previous screen");
        back.setOnClickListener(v -> activity.onBackPressed());
        bar.addView(back, new LinearLayout.LayoutParams(
                activity.dp(36), activity.dp(44)));
        ImageView brand = new ImageView(activity);
        brand.setImageResource(R.drawable.teltetec_brand_icon);
        brand.setContentDescription("Teltetec");
        bar.addView(brand, new LinearLayout.LayoutParams(
                activity.dp(28), activity.dp(28)));
        TextView appName = text("Teltetec", 18, WHITE, true);
        appName.setPadding(activity.dp(7), 0, 0, 0);
        // Zero width with weight 1 gives the app name all the space between the icon and the
        // trailing label, which pushes that label to the right edge.
        bar.addView(appName, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        bar.addView(text("Plans & Billing", 12, WHITE, true));
        // The view at index 0 is replaced by the bar, which keeps the header above everything
        // setup() added.
        activity.page.removeViewAt(0);
        activity.page.addView(bar, 0);
    }

    /**
     * True only while this instance's screen is still the activity body, the token is unchanged
     * and the activity is neither finishing nor destroyed; every asynchronous callback checks it
     * before touching views.
     */
    private boolean current() {
        return activity.body == screen && Objects.equals(session, activity.token)
                && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Wraps activity.label with the vertical padding and extra line spacing that all text on these
     * screens shares.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView out = activity.label(value, size, color, bold);
        out.setPadding(0, activity.dp(5), 0, activity.dp(5));
        out.setLineSpacing(activity.dp(2), 1);
        return out;
    }

    private void heading(String title, String subtitle) {
        screen.addView(text(title, 27, WHITE, true));
        if (subtitle != null) screen.addView(text(subtitle, 14, MUTED, false));
        activity.space(12);
    }

    /**
     * Appends a rounded PANEL box with the given border to the end of the screen, full width with
     * a bottom margin, and returns it for filling; panels therefore appear in call order.
     */
    private LinearLayout panel(int border) {
        LinearLayout box = activity.column();
        box.setPadding(activity.dp(16), activity.dp(14),
                activity.dp(16), activity.dp(14));
        box.setBackground(activity.bordered(PANEL, 18, border));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = activity.dp(14);
        screen.addView(box, params);
        return box;
    }

    /**
     * Appends a full-width button to layout, with a gradient fill when primary and a bordered fill
     * otherwise; a tap simply runs the Runnable, so any guard against repeats lives in that
     * Runnable, as it does in websiteAction.
     */
    private TextView action(LinearLayout layout, String value, boolean primary,
            Runnable click) {
        TextView button = text(value, 15, WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(activity.dp(48));
        button.setPadding(activity.dp(12), activity.dp(13), activity.dp(12),
                activity.dp(13));
        if (primary) {
            GradientDrawable fill = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFFA629ED, 0xFF710DBE});
            fill.setCornerRadius(activity.dp(13));
            button.setBackground(fill);
        } else {
            button.setBackground(activity.bordered(0xFF291439, 13, 0xFFA453C8));
        }
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = activity.dp(8);
        params.bottomMargin = activity.dp(5);
        layout.addView(button, params);
        button.setOnClickListener(v -> click.run());
        return button;
    }

    /**
     * Fetches plan state for the session captured now and hands it to attach on the UI thread, but
     * only if the same screen is still showing. status is written only on the no-session and
     * failure paths; on success, attach decides what is shown.
     */
    private void requestState(Consumer<JSONObject> attach,
            TextView status) {
        // Token and screen are copied before the background hop so that the request and the later
        // check both refer to the screen that asked, even if the fields are reassigned meanwhile.
        String owner = session;
        if (owner == null) {
            status.setText("Sign in to check your plan.");
            return;
        }
        LinearLayout expected = screen;
        activity.io.execute(() -> {
            try {
                JSONObject state = activity.request("GET",
                        "/api/plans/features", null, owner);
                activity.runOnUiThread(() -> {
                    // current() alone is not enough: a later page() call on this same instance
                    // reassigns screen to a newer body, so screen must also still equal the one
                    // captured at request time.
                    if (current() && screen == expected) attach.accept(state);
                });
            } catch (Exception ignored) {
                // Any exception from the request, whether network or parsing, only updates status;
                // nothing is retried.
                activity.runOnUiThread(() -> {
                    if (current() && screen == expected) {
                        status.setText("Could not verify your plan. Check your "
                                + "connection and try again.");
                    }
                });
            }
        });
    }

    private boolean websiteBilling() {
        return "web".equals("play");
    }

    /**
     * Appends the note that website checkout is not active and collects no payment.
     */
    private void websiteBillingNotice(LinearLayout panel) {
        panel.addView(text("Teltetec website subscriptions are being connected. "
                + "Checkout is not active yet; no payment will be collected.",
                13, MUTED, false));
    }

    /**
     * Launches value in a browser only if it parses as an https URL on host checkout.example with
     * no user info, explicit port, query or fragment, and with a path of /checkout/ followed by
     * exactly 64 lowercase hex characters. Any other value, or any exception such as from a null
     * path, returns false and launches nothing. A URL of that shape passes, but adding ?x=1 or an
     * uppercase hex digit makes it fail.
     */
    private boolean openVerifiedCheckout(String value) {
        try {
            Uri uri = Uri.parse(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"checkout.example".equalsIgnoreCase(uri.getHost())
                    || uri.getUserInfo() != null || uri.getPort() != -1
                    || uri.getFragment() != null || uri.getQuery() != null
                    || !uri.getPath().matches(
                            "/checkout/[a-f0-9]{64}")) {
                return false;
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Takes the provider from website_checkout.provider when that object exists, otherwise from
     * billing_provider, defaulting to stripe; only the exact value paypal yields PayPal, and
     * anything else is shown as Stripe.
     */
    private String providerName(JSONObject state) {
        JSONObject checkout = state.optJSONObject("website_checkout");
        String provider = checkout == null
                ? state.optString("billing_provider", "stripe")
                : checkout.optString("provider", "stripe");
        return "paypal".equals(provider) ? "PayPal" : "Stripe";
    }

    /**
     * A missing checkout object counts as live; mode sandbox or test marks it as a test-only
     * setup.
     */
    private boolean sandbox(JSONObject checkout) {
        return checkout != null
                && (checkout.optString("mode").equals("sandbox")
                    || checkout.optString("mode").equals("test"));
    }

    /**
     * Entry point for use outside a Plans screen: it rebinds screen and session to the activity's
     * current body and token so that current() passes, then opens the billing portal.
     */
    void manageWebsiteSubscription(TextView status) {
        screen = activity.body;
        session = activity.token;
        websiteAction("portal", null, status);
    }

    /**
     * Posts to /api/billing/manage when action is portal and to /api/billing/checkout for any
     * other action, putting the plan in the body only when planId is non-null, then opens the
     * returned url through openVerifiedCheckout. Both UI callbacks clear the busy flag before the
     * current() check, so leaving the screen never leaves it set.
     */
    private void websiteAction(String action, String planId, TextView status) {
        // Ignored while another billing request is running or when the screen is stale.
        if (billingBusy || !current()) return;
        billingBusy = true;
        status.setText("Opening secure Teltetec billing…");
        String owner = session;
        activity.io.execute(() -> {
            try {
                JSONObject data = new JSONObject();
                if (planId != null) data.put("plan", planId);
                JSONObject result = activity.request("POST",
                        action.equals("portal") ? "/api/billing/manage"
                                : "/api/billing/checkout", data, owner);
                activity.runOnUiThread(() -> {
                    billingBusy = false;
                    if (!current()) return;
                    // A missing url becomes an empty string, which fails verification and leads to
                    // the unavailable message.
                    if (openVerifiedCheckout(result.optString("url", ""))) {
                        status.setText(action.equals("portal")
                                ? "Return here after managing your subscription "
                                  + "and refresh your plan."
                                : "Return here after checkout and refresh "
                                  + "your plan.");
                    } else {
                        status.setText(
                                "Secure billing is unavailable. Refresh and "
                                        + "try again.");
                    }
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    billingBusy = false;
                    if (current()) {
                        status.setText("Could not open billing. If you "
                                + "already have a subscription, use Manage "
                                + "subscription. Refresh your plan before "
                                + "retrying.");
                    }
                });
            }
        });
    }

    /**
     * Linear lookup of a plan id in IDS that returns the PlanCatalog name at the same index; an
     * unknown or missing id gives Unavailable.
     */
    static String name(String plan) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(plan)) return PlanCatalog.NAMES[i];
        }
        return "Unavailable";
    }

    /**
     * Adds a small bold coloured label to the end of parent.
     */
    private TextView badge(LinearLayout parent, String value, int color) {
        TextView out = text(value, 12, color, true);
        parent.addView(out);
        return out;
    }

    /**
     * Formats one usage line from the object under key: reserved_seconds in minutes to one
     * decimal, over limit_seconds in whole minutes, or Unlimited when limit_seconds is JSON null.
     * A missing object, or available set to false, gives the unavailable text; available defaults
     * to true when absent. For example, reserved_seconds 330 and limit_seconds 3600 give
     * Recording: 5.5 / 60 min.
     */
    static String usage(JSONObject state, String key, String title) {
        JSONObject value = state.optJSONObject(key);
        if (value == null || !value.optBoolean("available", true)) {
            return title + ": unavailable";
        }
        String limit = value.isNull("limit_seconds") ? "Unlimited"
                : String.format(Locale.US, "%.0f min",
                        value.optLong("limit_seconds") / 60.0);
        return title + ": "
                + String.format(Locale.US, "%.1f",
                        value.optLong("reserved_seconds") / 60.0)
                + " / " + limit;
    }

    /**
     * Main plans screen. Views are laid out synchronously in order, then two independent
     * requestState calls fill them in: the first sets only the trial line, and the second sets the
     * current plan, usage and status and, under Google Play, replaces list prices with store
     * prices.
     */
    void show() {
        page("Plans & Billing");
        heading("Choose your plan", "More clarity. More control.");
        LinearLayout current = panel(CYAN);
        badge(current, "YOUR CURRENT PLAN", CYAN);
        TextView currentName = text("Verifying your account…", 20, WHITE, true);
        current.addView(currentName);
        TextView usage = text("Loading monthly usage…", 13, MUTED, false);
        current.addView(usage);
        TextView details = text("View my plan & usage  ›", 12, WHITE, true);
        current.addView(details);
        details.setOnClickListener(v -> activity.myPlan());
        // status is created before either request so that the later plan-state callback can update
        // it.
        TextView status = text(websiteBilling()
                        ? "Checking Teltetec billing availability…"
                        : "Checking Google Play availability…",
                12, MUTED, false);
        screen.addView(status);

        LinearLayout trial = panel(PURPLE);
        trial.addView(text("14 DAYS OF PREMIUM · FREE", 19, WHITE, true));
        trial.addView(text("No credit card required. Your trial begins after "
                + "voicemail activation and returns to Free when it ends "
                + "unless you choose a paid plan.", 13, MUTED, false));
        TextView trialStatus =
                text("Checking trial eligibility…", 13, CYAN, true);
        trial.addView(trialStatus);
        // Reads premium_trial.status; a missing object or an unrecognised value produces a neutral
        // message rather than one implying access.
        requestState(state -> {
            JSONObject trialState = state.optJSONObject("premium_trial");
            if (trialState == null) {
                trialStatus.setText("Trial enrollment is not available yet. "
                        + "Premium access is not enabled by this screen.");
                return;
            }
            String trialValue = trialState.optString("status", "unavailable");
            if ("active".equals(trialValue)) {
                // ends_at_ms is epoch milliseconds; 0 or absent shows that the date is
                // unavailable, otherwise the date is formatted in the device locale's default date
                // style.
                long endsAt = trialState.optLong("ends_at_ms", 0);
                String value = endsAt > 0
                        ? "Trial active until "
                                + DateFormat.getDateInstance().format(
                                        new Date(endsAt))
                        : "Trial active · Expiration date unavailable";
                trialStatus.setText(value);
            } else if ("eligible".equals(trialValue)) {
                trialStatus.setText("Eligible · Activate voicemail to start "
                        + "your 14-day trial.");
            } else if ("expired".equals(trialValue)) {
                trialStatus.setText("Your Premium trial has ended. Your Free "
                        + "plan remains available.");
            } else if ("used".equals(trialValue)) {
                trialStatus.setText("This account has already used its free "
                        + "trial.");
            } else if ("ineligible".equals(trialValue)) {
                trialStatus.setText("This account is not eligible for a free "
                        + "trial.");
            } else {
                trialStatus.setText("Trial status cannot be verified right "
                        + "now.");
            }
        }, trialStatus);
        // Price views are kept by tier so the Play catalog callback can overwrite entries 1–3;
        // entry 0 stays $0.
        TextView[] prices = new TextView[4];
        for (int i = 0; i < 4; i++) {
            // Final copy of the loop index for the click lambda.
            int tier = i;
            // Border by tier: GOLD for tier 3, CYAN for tier 2 and a fixed purple for tiers 0 and
            // 1; featureCard uses the same mapping.
            LinearLayout row = panel(i == 3 ? GOLD : i == 2 ? CYAN : 0xFFAC5BCE);
            row.setPadding(activity.dp(14), activity.dp(10),
                    activity.dp(14), activity.dp(10));
            LinearLayout top = new LinearLayout(activity);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(text(PlanCatalog.NAMES[i], 20, WHITE, true),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // The trailing asterisk ties list prices to the footnote; store prices set later drop
            // it.
            prices[i] = text(tier == 0 ? "$0" : PlanCatalog.USD_PRICES[i] + "/mo*",
                    18, WHITE, true);
            top.addView(prices[i]);
            row.addView(top);
            row.addView(text(tier == 0
                            ? "5 recording min/mo · 5 newest messages"
                            : PlanCatalog.RECORDING_MINUTES[i] + " recording + "
                                + PlanCatalog.TRANSCRIPTION_MINUTES[i]
                                + " transcription min/mo",
                    13, MUTED, false));
            row.addView(text("See all features  ›", 13, WHITE, true));
            // Rows are focusable and carry a spoken description, so each whole card acts as one
            // accessible control.
            row.setFocusable(true);
            row.setContentDescription(PlanCatalog.NAMES[i]
                    + " plan. See all features");
            row.setOnClickListener(v -> activity.planDetails(tier));
        }
        // A second fetch of the same endpoint fills the current-plan panel; its errors go to
        // currentName rather than to the trial line.
        requestState(state -> {
            boolean owner = state.optBoolean("owner");
            JSONObject grant = state.optJSONObject("complimentary");
            // A complimentary grant appends its line to the end of the screen when the response
            // arrives, so it appears after the views already added; a JSON null expires_at_ms
            // reads as no expiration.
            if (grant != null) {
                String expires = grant.isNull("expires_at_ms")
                        ? "No expiration"
                        : DateFormat.getDateInstance().format(
                                new Date(grant.optLong("expires_at_ms")));
                screen.addView(text("Complimentary plan access · "
                        + expires + ". No subscription was created "
                        + "for this grant.", 14, CYAN, true));
            }
            // The owner flag overrides current_plan entirely.
            currentName.setText(owner
                    ? "Ultimate Owner" : name(state.optString("current_plan")));
            // Produces, for example, Recording: 5.5 / 60 min, then the transcription line, then
            // the note that counts cover used and reserved time per UTC month.
            usage.setText(usage(state, "voicemail_usage", "Recording") + "\n"
                    + usage(state, "transcription_usage", "Transcription")
                    + "\nUsed and reserved · UTC calendar month");
            if (owner) {
                status.setText("Owner access included · Customer list prices "
                        + "shown");
            } else if (websiteBilling()) {
                // Enabled website checkout shows either the sandbox label or the live provider
                // line; a missing or disabled checkout object shows that checkout is not active.
                JSONObject checkout = state.optJSONObject("website_checkout");
                status.setText((checkout != null
                                && checkout.optBoolean("enabled"))
                        ? (sandbox(checkout)
                                ? providerName(state) + " sandbox · Test "
                                  + "purchases only"
                                : "Secure monthly subscriptions through "
                                  + providerName(state))
                        : "Teltetec website checkout is not active yet");
            } else {
                // The catalog also loads asynchronously, so current() is checked again before
                // writing; a non-empty catalog message replaces the default status.
                activity.playBilling().loadCatalog(catalog -> {
                    if (!current()) return;
                    status.setText(catalog.message().isEmpty()
                            ? "Monthly subscriptions through Google Play"
                            : catalog.message());
                    // Entry n uses PRODUCTS[n-1]; a tier without an offer keeps its asterisked
                    // list price, and one with an offer shows its monthlyPrice without the
                    // asterisk.
                    for (int entry = 1; entry < 4; entry++) {
                        PlaySubscriptions.Offer offer = catalog.offers()
                                .get(PlaySubscriptions.PRODUCTS.get(entry - 1));
                        prices[entry].setText(offer == null
                                ? PlanCatalog.USD_PRICES[entry] + "/mo*"
                                : offer.monthlyPrice() + "/mo");
                    }
                });
            }
        }, currentName);

        action(screen, "Compare all features  ›", false, activity::comparePlans);
        action(screen, "AI answering & minutes  ›", false,
                () -> new TeltetecAiAccountUi(activity).home());
        action(screen, "Cloud storage · Separate add-on  ›", false,
                activity::manageCloudAddons);
        // A new PlansPage drives the add-ons screen, so that screen gets its own screen, session
        // and busy state.
        action(screen, "Add-ons & owner access  ›", false,
                () -> new PlansPage(activity).addons());
        // Management buttons and the footnote always close the screen, after the fixed navigation
        // actions.
        management();
        footnote();
    }

    /**
     * Renders one tier's card: name and price, minutes from PlanCatalog, message retention, then
     * feature ticks. With included true the ticks are cumulative from Free up to tier; with false
     * only FEATURES[tier] is listed.
     */
    private void featureCard(int tier, boolean included) {
        LinearLayout card = panel(tier == 3 ? GOLD : tier == 2 ? CYAN : 0xFFAC5BCE);
        card.addView(text(PlanCatalog.NAMES[tier] + " · "
                + (tier == 0 ? "$0" : PlanCatalog.USD_PRICES[tier] + "/mo*"),
                21, WHITE, true));
        // Paid tiers are described relative to the tier below, which matches the cumulative tick
        // list.
        card.addView(text(tier == 0 ? "Essential voicemail"
                        : "Everything in " + PlanCatalog.NAMES[tier - 1]
                          + ", plus", 14, WHITE, true));
        card.addView(text(PlanCatalog.RECORDING_MINUTES[tier]
                        + " recording minutes / month", 14, CYAN, true));
        card.addView(text(PlanCatalog.TRANSCRIPTION_MINUTES[tier]
                        + " transcription minutes / month", 14, CYAN, true));
        card.addView(text(tier == 0 ? "5 newest retained messages"
                        : tier == 1 ? "25 newest retained messages"
                        : "All retained messages", 14, WHITE, false));
        // For tier 2 this gives Free's four lines, then Plus's Spam folder and Search and
        // favorites with its 7-day recovery skipped, then all three Premium lines including 30-day
        // recovery.
        for (int source = included ? 0 : tier; source <= tier; source++) {
            for (String feature : FEATURES[source]) {
                if (feature.contains("recovery") && source != tier) continue;
                card.addView(text("✓  " + feature, 14, WHITE, false));
            }
        }
        card.addView(text(tier == 0
                        ? "Up to 1 minute per voicemail\nNo transcription "
                          + "or recovery"
                        : "Up to 3 minutes per voicemail", 12, MUTED, false));
        if (tier > 0) {
            card.addView(text("Recovery needs a retained, verified backup. "
                            + "Extra storage may be needed to create a "
                            + "backup; the plan alone does not back up "
                            + "every message.",
                    13, MUTED, false));
        }
        if (tier == 3) {
            card.addView(text("Save up to 10 greetings in your library.",
                    13, MUTED, false));
        }
    }

    /**
     * Detail page for one tier; an index outside 0–3 falls back to the main plans screen instead
     * of indexing past the arrays, and rememberScreen stores a lambda that rebuilds this same
     * tier.
     */
    void details(int tier) {
        if (tier < 0 || tier > 3) {
            show();
            return;
        }
        page(PlanCatalog.NAMES[tier] + " Plan");
        activity.rememberScreen(() -> details(tier));
        heading(PlanCatalog.NAMES[tier], SUBTITLES[tier]);
        featureCard(tier, true);
        LinearLayout buy = panel(PURPLE);
        TextView status =
                text("Checking your plan and purchase availability…", 14, MUTED, false);
        buy.addView(status);
        // Chooses the purchase action once plan state arrives: owner accounts get an allowance
        // link, Free gets only subscription management, and paid tiers branch on website or Google
        // Play billing.
        requestState(state -> {
            if (state.optBoolean("owner")) {
                status.setText("Included with your Ultimate Owner account.");
                action(buy, "View owner allowance", true,
                        () -> new TeltetecAiAccountUi(activity).usage());
            } else if (tier == 0) {
                status.setText("Free access applies when no paid or referral "
                        + "plan is active.");
                if (websiteBilling()) {
                    action(buy, "Manage subscription", false,
                            () -> websiteAction("portal", null, status));
                } else {
                    action(buy, "Manage subscriptions", false,
                            () -> activity.playBilling().manage());
                }
            } else {
                // Server plan id for this tier, compared with stripe_plan, paypal_plan and
                // play_plan.
                String plan = IDS[tier];
                if (websiteBilling()) {
                    JSONObject checkout =
                            state.optJSONObject("website_checkout");
                    // Website cases are tested in order: this tier already subscribed through
                    // Stripe or PayPal, some other PayPal plan, an existing Play plan, then
                    // enabled checkout, and otherwise the inactive notice. The label reads PayPal
                    // only when paypal_plan equals this plan.
                    if (state.optString("stripe_plan", "").equals(plan)
                            || state.optString("paypal_plan", "")
                                    .equals(plan)) {
                        status.setText("Your current "
                                + (state.optString("paypal_plan")
                                        .equals(plan) ? "PayPal" : "Stripe")
                                + " subscription");
                        action(buy, "Manage subscription", true,
                                () -> websiteAction("portal", null, status));
                    } else if ((!state.isNull("paypal_plan")
                            && !state.optString("paypal_plan").isEmpty())) {
                        // Reached when paypal_plan is present, not JSON null and non-empty but
                        // names a different tier.
                        status.setText("Manage your PayPal subscription to "
                                + "view billing or cancel renewals.");
                        action(buy, "Manage PayPal subscription", true,
                                () -> websiteAction("portal", null, status));
                    } else if (!state.optString("play_plan", "").isEmpty()
                            && !state.isNull("play_plan")) {
                        // An existing Play subscription blocks website checkout and offers Play
                        // management instead.
                        status.setText("Manage your existing Google Play "
                                + "subscription before starting a website "
                                + "subscription.");
                        action(buy, "Manage Google Play subscription", false,
                                () -> activity.playBilling().manage());
                    } else if (checkout != null
                            && checkout.optBoolean("enabled", false)) {
                        status.setText(sandbox(checkout)
                                ? providerName(state) + " sandbox · Test "
                                  + "purchase only"
                                : PlanCatalog.USD_PRICES[tier]
                                    + " per month · Auto-renews until "
                                    + "canceled. "
                                    + providerName(state)
                                    + " shows your total before purchase.");
                        action(buy, "Continue to Teltetec checkout", true,
                                () -> websiteAction("checkout", plan, status));
                    } else {
                        status.setText("Website checkout is not active yet.");
                        websiteBillingNotice(buy);
                    }
                    // Website mode stops here, so the Play catalog is never loaded.
                    return;
                }
                // The catalog loads only after plan state has arrived, so both results are
                // available here; current() is checked again because this callback is asynchronous
                // too.
                activity.playBilling().loadCatalog(catalog -> {
                    if (!current()) return;
                    // PRODUCTS is offset by one because Free has no store product: tier 1 uses
                    // PRODUCTS[0].
                    PlaySubscriptions.Offer offer =
                            catalog.offers().get(PlaySubscriptions.PRODUCTS.get(tier - 1));
                    // Holding this plan through Play takes priority over offer availability, so
                    // management appears even when no offer loaded.
                    if (plan.equals(state.optString("play_plan"))) {
                        status.setText("Your current Google Play subscription");
                        action(buy, "Manage subscription", true,
                                () -> activity.playBilling().manage());
                    } else if (offer == null) {
                        status.setText(catalog.message().isEmpty()
                                ? "This plan is not available to purchase yet."
                                : catalog.message());
                        // Check again reopens this tier through the activity, which rebuilds the
                        // page and repeats both loads.
                        action(buy, "Check again", false,
                                () -> activity.planDetails(tier));
                    } else {
                        status.setText(offer.monthlyPrice()
                                + " per month · Auto-renews until canceled");
                        action(buy, "Continue with Google Play", true,
                                () -> activity.playBilling()
                                        .checkout(PlaySubscriptions.PRODUCTS.get(tier - 1)));
                    }
                });
            }
        }, status);
        // Premium and Ultimate also list planned work; pending(2) shows a single line, and
        // pending(3) shows the full PENDING list.
        if (tier >= 2) pending(tier);
        action(screen, "AI minutes & cloud storage  ›", false,
                () -> new PlansPage(activity).addons());
        action(screen, "Back to plans", false, activity::plans);
        footnote();
    }

    /**
     * A gold panel that marks features as not included, with a note that they are not paid
     * benefits.
     */
    private void pending(int tier) {
        LinearLayout box = panel(GOLD);
        badge(box, "IN DEVELOPMENT · Not included", GOLD);
        box.addView(text(tier == 2
                ? "Organization beyond search and favorites" : PENDING,
                13, MUTED, false));
        box.addView(text("These are planned features, not paid subscription "
                + "benefits. Available benefits are listed above.",
                12, MUTED, false));
    }

    /**
     * Shows all four cumulative feature cards in tier order, followed by the full pending list.
     */
    void compare() {
        page("Compare Plans");
        heading("Every plan, clearly explained",
                "All benefits and limits in one place");
        for (int tier = 0; tier < 4; tier++) featureCard(tier, true);
        pending(3);
        action(screen, "Add-ons & owner access", false,
                () -> new PlansPage(activity).addons());
        action(screen, "Back to plans", true, activity::plans);
        footnote();
    }

    /**
     * Fixed add-on panels with navigation buttons; only the owner panel waits on plan state, and
     * the management buttons follow.
     */
    void addons() {
        page("Plan Add-ons");
        activity.rememberScreen(this::addons);
        heading("Add-ons & owner access", null);
        LinearLayout ai = panel(PURPLE);
        ai.addView(text("AI Call Answering", 21, WHITE, true));
        badge(ai, "SEPARATE ADD-ON", CYAN);
        ai.addView(text("Included with the Ultimate plan\n"
                        + "AI settings, voice and instructions\n"
                        + "Usage balance and call summaries\n"
                        + "Requires AI minutes and a ready live connection",
                14, MUTED, false));
        action(ai, "AI settings & balance", true,
                () -> new TeltetecAiAccountUi(activity).home());

        LinearLayout recording = panel(CYAN);
        recording.addView(text("Call Recording", 21, WHITE, true));
        badge(recording, "SUPPORTED TELTETEC CALLS", CYAN);
        recording.addView(text("Record / stop · Playback · Rename\n"
                + "Share and delete recordings\n"
                + "An announcement plays before recording\n"
                + "Available for calls received through your Teltetec live "
                + "connection", 14, MUTED, false));
        action(recording, "Open recordings", false, () -> activity.startActivity(
                new Intent(activity, TeltetecRecordingsActivity.class)));

        LinearLayout storage = panel(PURPLE);
        storage.addView(text("Cloud Storage", 21, WHITE, true));
        badge(storage, "SEPARATE ADD-ON", CYAN);
        storage.addView(text("View your verified quota and usage. Recovery "
                        + "applies to eligible backups within an active "
                        + "storage allowance.", 14, MUTED, false));
        action(storage, "Manage cloud storage", false,
                activity::manageCloudAddons);

        LinearLayout owner = panel(GOLD);
        owner.addView(text("Ultimate Owner", 21, GOLD, true));
        owner.addView(text("All available tier features\nUnlimited AI allowance\n"
                        + "1 TB owner storage entitlement\nLive services still "
                        + "require connection", 14, MUTED, false));
        TextView state = text("Verifying account access…", 13, MUTED, false);
        owner.addView(state);
        // The owner flag in plan state picks the message; a failed request shows the connection
        // error in the same line.
        requestState(value -> state.setText(value.optBoolean("owner")
                ? "Included with your owner account. No purchase required."
                : "Owner access is reserved for the verified account owner."),
                state);
        management();
        action(screen, "Back to plans", false, activity::plans);
        footnote();
    }

    /**
     * Website mode offers the portal and a refresh that reopens the plans screen, using the
     * explanatory text view as websiteAction's status target; otherwise Play gets restore and
     * manage buttons.
     */
    private void management() {
        if (websiteBilling()) {
            TextView subscription = text("Manage your website subscription "
                    + "or refresh your verified plan.", 13, MUTED, false);
            screen.addView(subscription);
            action(screen, "Manage subscription", false,
                    () -> websiteAction("portal", null, subscription));
            action(screen, "Refresh subscription status", false,
                    activity::plans);
            return;
        }
        action(screen, "Restore purchases", false, activity::restoreAllPurchases);
        action(screen, "Manage subscription", false,
                () -> activity.playBilling().manage());
    }

    /**
     * Explains the asterisk on list prices and how minutes are counted and reset; it is added last
     * on every screen that shows prices.
     */
    private void footnote() {
        screen.addView(text("* US monthly list prices. The checkout provider "
                + "shows the final local price before purchase. Recovery "
                + "applies to retained verified backups within your plan "
                + "window. A separate storage allowance may be needed to "
                + "create a missing backup. Recording usage rounds each "
                + "message up to a minute; transcription uses message duration. "
                + "Minutes reset monthly in UTC; no rollover or automatic "
                + "overage charges. AI answering is included with Ultimate; "
                + "AI minutes and cloud storage are separate add-ons.",
                12, MUTED, false));
    }
}
