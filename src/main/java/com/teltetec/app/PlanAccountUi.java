/*
 * My plan (current plan, usage and a row per feature from GET /api/plans/features) and the cloud
 * storage add-ons screen (quota and usage from GET /api/storage, storage plans through a storage
 * PlaySubscriptions that lives as long as the screen). Results are applied only while the screen
 * that asked is still showing.
 */
package com.teltetec.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Builds two account screens in MainActivity's shared body: a plan summary and a storage add-on
 * list. Each method starts with setup and rememberScreen, shows a loading label, and runs its
 * server request on a.io. The parsed JSON is applied back on the UI thread only if currentScreen
 * still equals the value captured when the screen opened. The storage screen also draws one button
 * per storage product straight away, adds prices once the Play catalog arrives, and owns a
 * PlaySubscriptions that is closed when the body detaches.
 */
final class PlanAccountUi {
    private PlanAccountUi() {}

    static void myPlan(MainActivity a) {
        a.setup("My plan", true);
        // The lambda rebuilds this whole screen; the Try again button below does the same by
        // calling myPlan directly.
        a.rememberScreen(() -> myPlan(a));
        TextView status = a.info("Loading your plan…");
        // Captured before the request so the callback can compare them later; the token captured
        // here is also the session the request is sent with.
        String opened = a.currentScreen, session = a.token;
        a.io.execute(() -> {
            try {
                JSONObject state = a.request("GET", "/api/plans/features", null, session);
                a.runOnUiThread(() -> {
                    // The response is dropped if the screen changed or the token differs;
                    // Objects.equals lets a null token on both sides still count as unchanged.
                    if (!opened.equals(a.currentScreen) || !Objects.equals(session, a.token)) return;
                    // The loading label is removed rather than reused, so the card is the first
                    // view this response adds.
                    a.body.removeView(status);
                    boolean owner = state.optBoolean("owner");
                    // Subtitle takes the first match: owner, then a non-empty play_plan, then any
                    // complimentary object, else empty. For example, owner false, play_plan "" and
                    // complimentary present give "Complimentary access".
                    a.card(owner ? "Ultimate Owner" : PlansPage.name(state.optString("current_plan")),
                            owner ? "Owner access included"
                            : !a.ownerSafe(state, "play_plan", "").isEmpty() ? "Google Play subscription"
                            : state.optJSONObject("complimentary") != null ? "Complimentary access" : "", null);
                    a.info(PlansPage.usage(state, "voicemail_usage", "Recording") + "\n"
                            + PlansPage.usage(state, "transcription_usage", "Transcription"));
                    a.body.addView(a.label("Features", 17, MainActivity.WHITE, true));
                    JSONArray features = state.optJSONArray("features");
                    // A missing features array leaves the heading with no rows; entries that are
                    // not objects are skipped.
                    for (int i = 0; features != null && i < features.length(); i++) {
                        JSONObject feature = features.optJSONObject(i);
                        if (feature == null) continue;
                        // PlanFeatureRow supplies the text and the highlight flag: highlighted
                        // rows are white, the rest muted.
                        PlanFeatureRow row = PlanFeatureRow.from(feature, state);
                        TextView line = a.label(row.text, 14, row.highlighted ? MainActivity.WHITE : MainActivity.MUTED, false);
                        line.setPadding(0, a.dp(6), 0, a.dp(6));
                        a.body.addView(line);
                    }
                    a.button("Change plan", a::plans);
                    // Shown under the same non-empty play_plan test that picks the Play subtitle.
                    if (!a.ownerSafe(state, "play_plan", "").isEmpty()) a.button("Manage subscription", () -> a.playBilling().manage());
                });
            } catch (Exception e) {
                // On failure the loading label stays in place and only its text changes.
                a.runOnUiThread(() -> {
                    if (!opened.equals(a.currentScreen)) return;
                    status.setText("Could not load your plan. Check your connection and try again.");
                    a.button("Try again", () -> myPlan(a));
                });
            }
        });
    }

    static void cloudAddons(MainActivity a) {
        a.setup("Cloud storage", true);
        a.rememberScreen(() -> cloudAddons(a));
        // One billing client per visit to this screen; the checkout, restore and manage buttons
        // all use it.
        PlaySubscriptions storage = new PlaySubscriptions(a, a.io, true);
        // The storage client belongs to this screen: it closes once the screen leaves the window.
        a.body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) { storage.close(); }
        });
        String opened = a.currentScreen, session = a.token;
        TextView usage = a.info("Loading your storage…");
        LinearLayout bar = new LinearLayout(a);
        // With a weight sum of 1, the layout weights of child views act as fractions of the bar's
        // width.
        bar.setWeightSum(1);
        bar.setBackground(a.bordered(0xFF1D1429, 6, 0xFF4A3560));
        // Full width and 12dp high; its segments are added only after the storage response
        // arrives.
        a.body.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(12)));
        a.io.execute(() -> {
            try {
                JSONObject state = a.request("GET", "/api/storage", null, session);
                a.runOnUiThread(() -> {
                    if (!opened.equals(a.currentScreen)) return;
                    // Missing fields read as 0. Used space is the sum of the three: 300 + 100 + 50
                    // bytes give 450, formatted by storageSize.
                    long voicemail = state.optLong("bytes"), text = state.optLong("transcription_bytes"),
                            data = state.optLong("account_data_bytes"), quota = state.optLong("quota_bytes");
                    // A quota of 0 or less, including a missing one, shows the no-allowance text.
                    // complete defaults to true, so a missing field adds no "still counting"
                    // suffix.
                    usage.setText(a.storageSize(voicemail + text + data) + " used of "
                            + (quota > 0 ? a.storageSize(quota) : "no cloud storage allowance")
                            + (state.optBoolean("complete", true) ? "" : " · still counting"));
                    // Segments go in the order voicemail, transcription, account data; each one is
                    // given the quota and its own color.
                    a.storageSegment(bar, voicemail, quota, MainActivity.ACCENT);
                    a.storageSegment(bar, text, quota, 0xFF56DEF2);
                    a.storageSegment(bar, data, quota, 0xFFFFCF59);
                });
            } catch (Exception e) {
                a.runOnUiThread(() -> {
                    if (opened.equals(a.currentScreen)) usage.setText("Could not load your storage. Check your connection and try again.");
                });
            }
        });
        // This section is built synchronously while the storage request is still running, so the
        // plan buttons work before usage loads.
        a.space(8);
        a.body.addView(a.label("Storage plans", 17, MainActivity.WHITE, true));
        TextView status = a.info("Checking Google Play availability…");
        List<String> ids = PlaySubscriptions.STORAGE_PRODUCTS;
        // sizes and choices are indexed like ids, which lets the catalog callback relabel the
        // matching button.
        String[] sizes = new String[ids.size()];
        TextView[] choices = new TextView[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            // "teltetec_storage_5gb" reads "5 GB".
            sizes[i] = id.substring(id.lastIndexOf('_') + 1).toUpperCase(Locale.US).replaceAll("(\\d+)", "$1 ");
            // The label starts without a price, and checkout is bound to this iteration's product
            // id.
            choices[i] = a.button(sizes[i] + " storage", () -> storage.checkout(id));
        }
        storage.loadCatalog(catalog -> {
            if (!opened.equals(a.currentScreen)) return;
            // An empty catalog message means success, so the default line is shown instead.
            status.setText(catalog.message().isEmpty() ? "Monthly storage plans through Google Play" : catalog.message());
            for (int i = 0; i < ids.size(); i++) {
                // Products missing from the catalog keep their price-less label.
                PlaySubscriptions.Offer offer = catalog.offers().get(ids.get(i));
                if (offer != null) choices[i].setText(sizes[i] + " storage · " + offer.monthlyPrice() + "/mo");
            }
        });
        // Both buttons use this screen's storage client, which stops working once the body
        // detaches and closes it.
        a.button("Restore purchases", () -> storage.restore(true));
        a.button("Manage subscription", storage::manage);
    }
}
