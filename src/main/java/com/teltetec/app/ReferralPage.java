/*
 * Builds the Refer & Earn screen inside the activity's shared page container, then fills it in
 * from two background requests. The first fetches the invite code that enables the share and copy
 * buttons; the second fetches the cash-offer status that drives the ten-segment progress bar and
 * the qualified and pending counts. Each page captures the activity's token and body when it is
 * built. Every click handler and every background result checks current() before touching views,
 * so a response that arrives after the user navigates away or the session changes is dropped.
 * open() builds a fresh page and show() mounts the screen before adding any content to it.
 */
package com.teltetec.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * One instance backs one visit to the screen; reopening always builds a new instance with a new
 * session snapshot.
 */
final class ReferralPage {
    final MainActivity activity;
    final String session;
    final LinearLayout screen;
    final ReferralVisuals ui;
    /**
     * Stays empty until the invite code loads; share() and copy() do nothing while it is empty.
     */
    String link = "";
    /**
     * Set only by error(); it switches the progress card's tap from opening the cash offer to
     * reopening this page.
     */
    boolean failed;
    JSONObject cash;
    TextView progress, countError, requirement, share, copy, qualified, pending;
    LinearLayout segments;
    FrameLayout countRow;

    /**
     * Snapshots the token and body so current() can later tell whether the activity has moved on
     * to another screen or session.
     */
    ReferralPage(MainActivity activity) {
        this.activity = activity;
        session = activity.token;
        screen = activity.body;
        ui = new ReferralVisuals(activity);
    }

    /**
     * Objects.equals lets a null token match a null token. If the token changed, for example after
     * sign-out, or another screen replaced body, late callbacks from this instance are ignored.
     */
    boolean current() {
        return screen == activity.body && Objects.equals(session, activity.token) && !activity.isFinishing();
    }

    /**
     * Registers a lambda that reopens this page, then builds and shows a new instance.
     */
    static void open(MainActivity activity) {
        activity.tab = "Refer & Earn";
        activity.setup("Refer & Earn", true);
        activity.rememberScreen(() -> open(activity));
        new ReferralPage(activity).show();
    }

    void addText(LinearLayout parent, TextView view) {
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    void gap(float dp) { ui.gap(screen, dp); }

    /**
     * A view can have only one parent, so the screen is detached first in case an earlier mount
     * still holds it. The scroll view gets height 0 with weight 1, so it takes whatever height the
     * header, return bar and optional navigation leave. Navigation is added only for a signed-in
     * user whose owner workspace is not unlocked.
     */
    void mount() {
        ViewGroup old = (ViewGroup) screen.getParent();
        if (old != null) old.removeView(screen);
        screen.setPadding(0, 0, 0, 0);
        activity.page.removeAllViews();
        activity.page.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1D132C, 0xFF1B1027, 0xFF1D142B}));
        activity.page.addView(ui.header(), new LinearLayout.LayoutParams(MATCH_PARENT, ui.toPixels(106)));
        activity.page.addView(new TeltetecCallReturnBar(activity), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ScrollView s = new ScrollView(activity);
        s.setVerticalScrollBarEnabled(false);
        s.setOverScrollMode(View.OVER_SCROLL_NEVER);
        s.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        activity.page.addView(s, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        if (activity.token != null && !activity.ownerWorkspaceUnlocked) activity.page.addView(ui.navigation(), new LinearLayout.LayoutParams(MATCH_PARENT, ui.toPixels(117)));
    }

    /**
     * Adds the button straight to the screen with side margins and returns it so the caller can
     * tag, disable or decorate it. The click runs the action only while the page is still current.
     */
    TextView button(String label, float height, boolean primary, Runnable action) {
        TextView b = ui.text(label, primary ? 32 : 29, true);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(ui.toPixels(height));
        b.setBackground(primary ? ui.gradient(0xFF9828EF, 0xFFA228F2, 28) : ui.shape(0x5521172E, 24, 0xFFB578CF));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, ui.toPixels(height));
        p.leftMargin = ui.toPixels(24); p.rightMargin = ui.toPixels(24); screen.addView(b, p);
        b.setOnClickListener(v -> { if (current()) action.run(); });
        return b;
    }

    /**
     * The order of calls here is the vertical order on screen, because every helper appends to
     * screen or to the card being filled.
     */
    void show() {
        mount(); gap(10);
        TextView title = ui.text("Refer & Earn", 40, true);
        title.setTextScaleX(1.07f); title.setTag("referral_title");
        title.setMinHeight(ui.toPixels(47));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.leftMargin = ui.toPixels(41); titleParams.rightMargin = ui.toPixels(24);
        screen.addView(title, titleParams); gap(21);

        LinearLayout hero = ui.card(screen, true); hero.setTag("referral_hero"); hero.setMinimumHeight(ui.toPixels(242)); ui.pad(hero, 32, 26, 32, 26);
        TextView badge = ui.text("LIMITED-TIME OFFER", 22, true); badge.setGravity(Gravity.CENTER);
        badge.setLetterSpacing(0.015f); badge.setTextScaleX(1.03f); ui.pad(badge, 20, 0, 20, 0); badge.setBackground(ui.gradient(0xFFA72CE8, 0xFF9C25E4, 22));
        hero.addView(badge, new LinearLayout.LayoutParams(WRAP_CONTENT, ui.toPixels(39))); ui.gap(hero, 12);
        TextView amount = ui.text("Earn $10", 56, true); amount.setTextScaleX(1.13f);
        ui.pad(amount, 3, 0, 0, 0);
        addText(hero, amount);
        TextView invitation = ui.text("Refer 10 paying subscribers.", 30, false);
        invitation.setTextScaleX(1.035f); ui.pad(invitation, 4, 0, 0, 0); addText(hero, invitation); ui.gap(hero, 10);
        requirement = ui.text("Your subscription must be active.", 23, false);
        ui.pad(requirement, 6, 0, 0, 0); addText(hero, requirement);
        hero.setContentDescription("View full cash offer rules, join the offer, or request your reward");
        // Tapping anywhere on the hero card opens the cash offer, provided the page is still
        // current.
        hero.setOnClickListener(v -> { if (current()) newCash(); }); gap(26);

        LinearLayout progressCard = ui.card(screen, false); progressCard.setTag("referral_progress");
        ui.pad(progressCard, 28, 22, 28, 25);
        progressCard.setMinimumHeight(ui.toPixels(180));
        progress = ui.text("Checking referral progress…", 31, true); progress.setTextScaleX(1.03f);
        ui.pad(progress, 2, 0, 0, 0); addText(progressCard, progress); ui.gap(progressCard, 22);
        segments = new LinearLayout(activity); progressCard.addView(segments, new LinearLayout.LayoutParams(MATCH_PARENT, ui.toPixels(17)));
        // Ten equal-weight segments, with a 5-unit gap after each segment except the last, so the
        // row spans the card exactly.
        for (int i = 0; i < 10; i++) { View dot = new View(activity); dot.setBackground(ui.shape(0xFF6E418C, 4, 0));
            LinearLayout.LayoutParams segmentParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1); if (i < 9) segmentParams.rightMargin = ui.toPixels(5); segments.addView(dot, segmentParams); }
        ui.gap(progressCard, 26);
        // With large fonts the counts are stacked instead of shown side by side with a divider.
        countRow = new FrameLayout(activity); boolean largeText = activity.getResources().getConfiguration().fontScale > 1.15f;
        // In stacked mode the row height scales with the font scale. At a fontScale of 1.3, the
        // height is toPixels(68 × 1.3 = 88.4).
        progressCard.addView(countRow, new LinearLayout.LayoutParams(MATCH_PARENT, ui.toPixels(largeText ? 68 * activity.getResources().getConfiguration().fontScale : 30)));
        qualified = ui.text("", 25, false); pending = ui.text("", 25, false);
        ui.position(countRow, qualified, 0, 0, largeText ? MATCH_PARENT : 190, largeText ? WRAP_CONTENT : 30);
        if (!largeText) { View divider = new View(activity); divider.setBackgroundColor(0xFF9763B3); ui.position(countRow, divider, 192, 0, 1.5f, 26); }
        // When stacked, pending sits 34 × fontScale units below qualified, which is half the row
        // height, so both lines fit.
        ui.position(countRow, pending, largeText ? 0 : 244, largeText ? 34 * activity.getResources().getConfiguration().fontScale : 0,
                largeText ? MATCH_PARENT : 280, largeText ? WRAP_CONTENT : 30);
        countError = ui.text("Checking qualified and pending referrals…", 23, false); addText(progressCard, countError);
        // The counts stay hidden until loadCash receives both values; countError shows the
        // placeholder until then.
        countRow.setVisibility(View.GONE);
        progressCard.setContentDescription("View cash offer progress and reward details");
        // After a failed load, tapping reopens the whole page, which builds a new instance and
        // repeats both requests.
        progressCard.setOnClickListener(v -> { if (current()) { if (failed) open(activity); else newCash(); } }); gap(28);
        share = button("Share My Link", 75, true, this::share); share.setTag("referral_share"); gap(19);
        copy = button("Copy Link", 60, false, this::copy); copy.setTag("referral_copy");
        Drawable copyIcon = new IconDrawable(ui, "copy"); copyIcon.setBounds(0, 0, ui.toPixels(29), ui.toPixels(30));
        copy.setCompoundDrawablePadding(ui.toPixels(13)); copy.setCompoundDrawables(copyIcon, null, null, null);
        int copyWidth = ui.toPixels(42) + (int) copy.getPaint().measureText("Copy Link");
        // Centers the icon and label together inside a 661-unit-wide button. copyWidth is the
        // 29-unit icon plus 13 units of padding plus the measured label width. For example, if
        // copyWidth comes to 200 px and the button is 661 px, the inset is 230 px on each side. A
        // negative result is clamped to 0.
        int copyInset = Math.max(0, (ui.toPixels(661) - copyWidth) / 2); copy.setPadding(copyInset, 0, copyInset, 0);
        // Both buttons stay disabled until loadLink delivers a non-empty link.
        share.setEnabled(false); copy.setEnabled(false); gap(30);

        LinearLayout how = ui.card(screen, false); how.setTag("referral_how"); ui.pad(how, 29, 22, 29, 22);
        how.setMinimumHeight(ui.toPixels(275)); TextView howTitle = ui.text("How It Works", 31, true); howTitle.setTranslationY(-ui.toPixels(2)); addText(how, howTitle);
        ui.gap(how, 9); step(how, 1, "Share your personal link."); step(how, 2, "Friends join a paid plan."); step(how, 3, "Earn $10 after 10 qualify."); ui.gap(how, 13);
        View rule = new View(activity); rule.setBackgroundColor(0xFF725083); how.addView(rule, new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, ui.toPixels(1))));
        ui.gap(how, 12); TextView note = ui.text("Unique, verified accounts only. Duplicate accounts do not qualify.", 20, false);
        note.setTextScaleX(1f); note.setTranslationY(-ui.toPixels(2)); addText(how, note); gap(26);

        LinearLayout rewards = ui.card(screen, false); rewards.setTag("referral_rewards");
        ui.pad(rewards, 30, 14, 28, 18);
        rewards.setMinimumHeight(ui.toPixels(124));
        TextView rewardsTitle = ui.text("Subscription Rewards", 29, true);
        rewardsTitle.setTextScaleX(.98f);
        addText(rewards, rewardsTitle); ui.gap(rewards, 5);
        addText(rewards, ui.text("Paused during this cash promotion. Previously earned\nrewards stay available.", 22, false));
        rewards.setContentDescription("Subscription rewards are paused; view previously earned rewards");
        rewards.setOnClickListener(v -> { if (current()) activity.referralRewardHistory(); });
        // Signed-out users get explanatory text and no network requests, so the buttons stay
        // disabled.
        gap(22); if (session == null) { progress.setText("Sign in to see your progress"); countError.setText("Sign in to use your personal referral link."); return; }
        loadLink(); loadCash();
    }

    void step(LinearLayout parent, int number, String text) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        ui.pad(row, 4, 0, 0, 0); row.setMinimumHeight(ui.toPixels(45));
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView badge = ui.text(Integer.toString(number), 23, false); badge.setGravity(Gravity.CENTER);
        badge.setTextColor(ReferralVisuals.WHITE); badge.setBackground(ui.shape(0xFF64417E, 19, 0));
        row.addView(badge, new LinearLayout.LayoutParams(ui.toPixels(38), ui.toPixels(38)));
        TextView value = ui.text(text, 26, false); value.setTranslationY(-ui.toPixels(2)); value.setTextColor(0xFFEEE3F4);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.leftMargin = ui.toPixels(22); row.addView(value, p);
    }

    void newCash() {
        CashReferralUi.openMember(activity);
    }

    /**
     * The request runs on the io executor, and the URL is built there too. Only the finished
     * string is posted to the UI thread, where current() is checked before anything changes.
     */
    void loadLink() { activity.io.execute(() -> {
        try {
            JSONObject response = activity.request("GET", "/api/referrals/me", null, session);
            String result = TeltetecInvite.url(response.optString("code"));
            activity.runOnUiThread(() -> { if (!current()) return; link = result; share.setEnabled(!link.isEmpty()); copy.setEnabled(!link.isEmpty());
                // An empty URL leaves both buttons disabled and replaces the hero's requirement
                // line with a retry hint.
                if (link.isEmpty()) requirement.setText("Your personal link is unavailable. Tap to retry."); });
        } catch (Exception unusedLinkError) { activity.runOnUiThread(() -> { if (current()) requirement.setText("Could not load your link. Reopen to retry."); }); }
    }); }

    void loadCash() { activity.io.execute(() -> {
        try {
            JSONObject response = activity.request("GET", "/api/cash/status", null, session);
            // Both counts must be present; a response missing either one is treated exactly like a
            // failed request.
            activity.runOnUiThread(() -> { if (!current()) return; cash = response; boolean pairedCounts = response.has("qualified_count") && response.has("maturing_count");
                if (!pairedCounts) { error(); return; }
                // Negative counts are clamped to 0 before they are displayed.
                int qualifiedCount = Math.max(0, response.optInt("qualified_count")), pendingCount = Math.max(0, response.optInt("maturing_count"));
                progress.setText(qualifiedCount + " of 10 qualified referrals"); qualified.setText(ui.count(qualifiedCount, "qualified")); pending.setText(ui.count(pendingCount, "pending"));
                // The number of lit segments is min(10, qualified). With 3 qualified, segments 0
                // to 2 turn bright; with 14, all ten do, while the text still reads "14 of 10".
                countError.setVisibility(View.GONE); countRow.setVisibility(View.VISIBLE); for (int i = 0; i < 10; i++) segments.getChildAt(i).setBackground(ui.shape(i < Math.min(10, qualifiedCount) ? 0xFFBA58F0 : 0xFF6E418C, 4, 0));
                // The server's message, if present, becomes the accessibility description;
                // otherwise a default rule text is used.
                requirement.setContentDescription(response.optString("message", "Your subscription must be active. Tap for full offer rules."));
            });
        } catch (Exception unusedCashError) { activity.runOnUiThread(() -> { if (current()) error(); }); }
    }); }

    /**
     * Sets failed so the progress card's next tap reopens the page instead of opening the cash
     * offer.
     */
    void error() { failed = true; progress.setText("Progress unavailable"); countRow.setVisibility(View.GONE); countError.setVisibility(View.VISIBLE); countError.setText("Couldn’t check referrals. Tap this card to retry."); }

    /**
     * Repeats the current() and non-empty-link checks, so a call that does not go through the
     * guarded button is still a no-op until the link has loaded.
     */
    void share() { if (!current() || link.isEmpty()) return; Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "Join me on Teltetec! " + link); activity.startActivity(Intent.createChooser(send, "Invite a friend")); }

    /**
     * Copies the link as plain text under the label "Teltetec invite", then confirms with a toast.
     */
    void copy() { if (!current() || link.isEmpty()) return; ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Teltetec invite", link)); activity.toast("Referral link copied"); }

    /**
     * Adapts a ReferralVisuals.Icon so it can serve as the copy button's compound drawable.
     */
    static final class IconDrawable extends Drawable {
        final ReferralVisuals ui; final ReferralVisuals.Icon icon;
        IconDrawable(ReferralVisuals ui, String kind) { this.ui = ui; icon = ui.new Icon(kind); }
        /**
         * The canvas is moved to the bounds' origin and the icon is laid out at the bounds' size,
         * so it draws wherever setBounds placed it. save() and restore() keep the translation from
         * leaking into the button's own drawing.
         */
        @Override public void draw(Canvas canvas) { android.graphics.Rect b = getBounds(); canvas.save(); canvas.translate(b.left, b.top);
            icon.layout(0, 0, b.width(), b.height()); icon.draw(canvas); canvas.restore(); }
        /**
         * Alpha and color filters are ignored, and the drawable reports itself as translucent.
         */
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
