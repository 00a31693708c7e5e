/*
 * Shows the cash referral offer in three places: a status card placed inside another screen, a
 * member page with progress plus enroll and claim actions, and owner pages that review reward
 * payouts. Each instance copies the activity's token and body when it is built. Every request runs
 * on activity.io and posts back to the UI thread, where current() must still hold before any view
 * is touched. Pages are rebuilt by calling activity.setup and then creating a new instance, so
 * that instance captures the body setup leaves current. After a successful enroll or claim, the
 * whole member page is reloaded rather than patched.
 */
package com.teltetec.app;

import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class CashReferralUi {
    private final MainActivity activity;
    private final String session;
    private final LinearLayout screen;
    /**
     * Takes a snapshot of the session and the shown screen. current() compares later state against
     * this snapshot, so an instance is only good for the screen that was current when it was
     * built.
     */
    private CashReferralUi(MainActivity activity) { this.activity = activity; this.session = activity.token; this.screen = activity.body; }
    // Late results are dropped once the session or the shown screen has changed.
    private boolean current() { return Objects.equals(session, activity.token) && screen == activity.body && !activity.isFinishing(); }
    static void addCard(MainActivity activity, LinearLayout body) { new CashReferralUi(activity).card(body); }
    /**
     * The card goes into the given body, but its late result is still checked against the screen
     * captured at construction.
     */
    private void card(LinearLayout body) { LinearLayout card = activity.column(); card.setPadding(activity.dp(16),activity.dp(16),activity.dp(16),activity.dp(16)); card.setBackground(activity.bordered(0xFF2B173A, 18, 0xFFA168CC)); body.addView(card);
        text(card, "$10 CASH · LIMITED-TIME OFFER"); TextView status = text(card, "Checking your paid-subscription eligibility…"); button(card, "View cash offer & progress", () -> new CashReferralUi(activity).member());
        // Without a token no request is made and the status line explains why.
        if (session == null) { status.setText("Sign in to check this offer."); return; }
        // The progress prefix appears only when enrolled. For example, enrolled with
        // qualified_count 3 shows "3 / 10 qualified paid referrals. " followed by the message,
        // while not enrolled shows only the message. Any failure, including a parse error, shows
        // the same generic text.
        activity.io.execute(() -> { try { JSONObject response = activity.request("GET", "/api/cash/status", null, session); activity.runOnUiThread(() -> { if (current()) status.setText((response.optBoolean("enrolled") ? response.optInt("qualified_count") + " / 10 qualified paid referrals. " : "") + response.optString("message")); }); } catch (Exception ignored) { activity.runOnUiThread(() -> { if (current()) status.setText("Cash offer status is unavailable. Check your connection and try again."); }); } });
    }

    static void openMember(MainActivity activity) { new CashReferralUi(activity).member(); }
    /**
     * setup happens before the new instance is made, so loadMember fills the fresh body rather
     * than this instance's older one. The remembered lambda rebuilds the page, and so fetches
     * status again.
     */
    void member() { activity.tab = "Refer & Earn"; activity.setup("Cash Referral Offer", true); activity.rememberScreen(() -> new CashReferralUi(activity).member()); new CashReferralUi(activity).loadMember(); }
    private void loadMember() { text(screen, "Refer 10, Earn $10"); TextView progress = text(screen, "Loading verified cash-offer progress…");
        button(screen, "Read full offer rules", () -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/cash-offer"))));
        // Every later line is appended below the progress text. A missing count reads as 0 through
        // optInt.
        activity.io.execute(() -> { try { JSONObject response = activity.request("GET", "/api/cash/status", null, session); activity.runOnUiThread(() -> { if (!current()) return; progress.setText(response.optString("message")); text(screen, "Qualified: " + response.optInt("qualified_count") + " / 10 · Still maturing: " + response.optInt("maturing_count"));
            // A missing or zero timestamp is shown as "Not announced" by date().
            text(screen, "Enrollment closes: " + date(response.optLong("enrollment_ends_at_ms"))); if (response.optBoolean("enrolled")) text(screen, "Qualify and request by: " + date(response.optLong("deadline_ms")));
            text(screen, "You and all 10 directly referred customers must be on real paid Plus, Premium or Ultimate PayPal subscriptions. Each friend must stay paid and active for 30 days. One $10 reward per member. Duplicate accounts, self-referrals, complimentary access, refunded payments and chargebacks do not count.");
            // Only one action shows. A member who is not a paid member gets the plans link. An
            // eligible member who is not enrolled, while enrollment is open, gets the join button,
            // which sends back the terms_version from this same status response. Otherwise there
            // is no button.
            if (!response.optBoolean("eligible_paid_member")) button(screen, "View paid plans", activity::plans); else if (!response.optBoolean("enrolled") && response.optBoolean("enrollment_open")) button(screen, "Agree to rules and join offer", () -> mutate("/api/cash/enroll", newJson("accept_terms", true, "terms_version", response.optInt("terms_version")), progress));
            // An existing award hides the claim button. Its status has underscores turned into
            // spaces, so "a_b" shows as "a b".
            JSONObject reward = response.optJSONObject("award"); if (reward != null) text(screen, "$10 reward status: " + reward.optString("status").replace('_',' ') + ". Payout uses the PayPal account for your subscription; approval and payment verification are required."); else if (response.optBoolean("claim_available")) button(screen, "Request my $10 reward review", () -> mutate("/api/cash/claim", new JSONObject(), progress));
            button(screen, "Refresh cash progress", () -> new CashReferralUi(activity).member()); }); } catch (Exception ignored) { activity.runOnUiThread(() -> { if (current()) progress.setText("Could not load cash-offer status. Return and retry."); }); } });
    }
    /**
     * The server's reply is ignored. A successful POST reloads the member page from fresh status,
     * and a failure only rewrites the status line.
     */
    private void mutate(String path, JSONObject body, TextView status) { status.setText("Verifying payments…"); activity.io.execute(() -> { try { activity.request("POST", path, body, session); activity.runOnUiThread(() -> { if (current()) new CashReferralUi(activity).member(); }); } catch (Exception ignored) { activity.runOnUiThread(() -> { if (current()) status.setText("Not completed. Check your active paid subscription and offer requirements, then refresh. No payout was sent."); }); } }); }

    /**
     * Without the owner flag or an unlocked workspace, this falls back to the owner dashboard
     * before any request is made.
     */
    static void owner(MainActivity activity) { if (!activity.ownerAccount || !activity.ownerWorkspaceUnlocked) { activity.ownerDashboard(); return; } activity.tab = "Settings"; activity.setup("Cash Reward Reviews", true); activity.rememberScreen(() -> owner(activity)); new CashReferralUi(activity).loadOwner(); }
    private void loadOwner() { text(screen, "Cash Reward Reviews"); TextView progress = text(screen, "Checking PayPal payout access…");
        activity.io.execute(() -> { try { JSONObject response = activity.request("GET", "/api/owner/cash-rewards", null, session); activity.runOnUiThread(() -> { if (!current()) return; progress.setText(response.optString("message")); JSONObject campaign = response.optJSONObject("campaign"); if (campaign != null) text(screen, "Enrollment ends: " + date(campaign.optLong("enroll_until_ms")));
            // Each button captures its own award object and the sending flag from the same
            // response. Null entries in the array are skipped.
            JSONArray awards = response.optJSONArray("awards"); if (awards == null || awards.length() == 0) text(screen, "No cash reward requests yet. Nothing has been paid."); else for (int i = 0; i < awards.length(); i++) { JSONObject award = awards.optJSONObject(i); if (award == null) continue; text(screen, award.optString("display_name") + " · $10 USD · " + award.optString("status").replace('_',' ')); button(screen, "Review reward", () -> review(award, response.optBoolean("payout_sending_enabled"))); }
            button(screen, "Refresh payout reviews", () -> owner(activity)); }); } catch (Exception ignored) { activity.runOnUiThread(() -> { if (current()) progress.setText("Could not load owner payout reviews."); }); } });
    }
    /**
     * Owner access is checked again because this page can also be restored from the remembered
     * screen. The remembered lambda reuses the award snapshot, so restoring the page does not
     * refetch it.
     */
    private void review(JSONObject award, boolean sendingEnabled) { if (!activity.ownerAccount || !activity.ownerWorkspaceUnlocked) return; activity.setup("Review Cash Payout", true); activity.rememberScreen(() -> review(award, sendingEnabled)); new CashReferralUi(activity).reviewPage(award, sendingEnabled); }
    private void reviewPage(JSONObject award, boolean sendingEnabled) { text(screen, "Review $10 USD payout"); text(screen, "Recipient: " + award.optString("display_name")); text(screen, "Account ID: " + award.optString("user_id")); text(screen, "Destination: the verified PayPal account used for this member’s subscription. The server rechecks all 10 paid referral accounts before sending."); text(screen, "You pay $10 USD plus PayPal’s payout fee. This sends real money from your PayPal balance. A requested or pending payout is not shown as paid until PayPal confirms the individual payment succeeded.");
        // The send button appears only when sending is enabled, no payout has been submitted, and
        // the status is not "paid". Its body carries a fixed confirmation value. Checking the
        // status is always available.
        TextView status = text(screen, ""); String path = "/api/owner/cash-rewards/" + award.optString("id"); if (sendingEnabled && !award.optBoolean("payout_submitted") && !"paid".equals(award.optString("status"))) button(screen, "Confirm and send $10 USD", () -> ownerAction(path + "/send", newJson("confirmation", "SEND_10_USD"), status)); if (!sendingEnabled) text(screen, "Sending is disabled until PayPal Payouts access is verified."); button(screen, "Check payout status", () -> ownerAction(path + "/refresh", new JSONObject(), status)); button(screen, "Back to cash reviews", () -> owner(activity)); }
    /**
     * Unlike mutate, this updates only the status line and does not rebuild the page, so the send
     * button stays until the owner refreshes.
     */
    private void ownerAction(String path, JSONObject body, TextView status) { status.setText("Checking the reward and PayPal status…"); activity.io.execute(() -> { try { JSONObject result = activity.request("POST", path, body, session); activity.runOnUiThread(() -> { if (current()) { JSONObject award = result.optJSONObject("award"); status.setText("Verified payout status: " + (award == null ? "Review required" : award.optString("status").replace('_',' ')) + ". Refresh before any further action."); } }); } catch (Exception ignored) { activity.runOnUiThread(() -> { if (current()) status.setText("Payment is not confirmed. Refresh payout status before retrying. The server keeps the same payout reference to prevent duplicate payments."); }); } }); }
    /**
     * Reads the arguments as key and value pairs, turning each key into a string with
     * String.valueOf. An exception during the loop is swallowed, and the object built so far is
     * returned.
     */
    private static JSONObject newJson(Object... values) { JSONObject out = new JSONObject(); try { for (int i=0;i<values.length;i+=2) out.put(String.valueOf(values[i]), values[i+1]); } catch (Exception ignored) {} return out; }
    /**
     * Any value of zero or below counts as not announced. Other values are formatted as a medium
     * date and short time in the default locale.
     */
    private static String date(long value) { return value > 0L ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(value)) : "Not announced"; }
    private TextView text(LinearLayout layout, String value) { TextView view = activity.label(value, 14, 0xFFE0CEEC, false); layout.addView(view); return view; }
    /**
     * Returns the button view so a caller could change it later. Clicks run the given action on
     * the UI thread.
     */
    private TextView button(LinearLayout layout, String value, Runnable action) { TextView view = activity.ownerGradientButton(value); layout.addView(view); view.setOnClickListener(v -> action.run()); return view; }
}
