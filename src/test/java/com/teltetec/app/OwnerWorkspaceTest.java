/* Tests of the owner workspace, run through MainActivity as the seeded owner against the stand-in backend. */
package com.teltetec.app;

import static com.teltetec.app.AppTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Switch;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OwnerWorkspaceTest {
    @Before public void start() { backend(); }

    /**
     * Builds the launch intent that sets MainActivity's starting bottom tab; every test opens on
     * the Profile tab, which is where an owner sees the dashboard entry.
     */
    private static Intent profile() { return new Intent(context(), MainActivity.class).putExtra("teltetec_bottom_tab", "Profile"); }

    /** Opens the dashboard from the owner's profile, as the owner would, and waits for its data. */
    private static MainActivity enter(MainActivity a) {
        waitFor(a, "Owner Dashboard");
        tap(a, "Owner Dashboard");
        waitFor(a, "✓ Dashboard connected");
        waitFor(a, "Quinn Adams");
        return a;
    }

    /**
     * The owner token is set before launch because the profile offers the dashboard only to an
     * owner session, which the customer test checks from the other side.
     */
    private static MainActivity owner() {
        signedIn("tok-owner");
        return enter(main(profile()));
    }

    /**
     * Uses its own ActivityController instead of owner() because the later configuration change
     * has to be applied to this same activity.
     */
    @Test public void dashboardShowsSeededTotalsSearchesUsersAndRebuildsAcrossTheBreakpoint() {
        signedIn("tok-owner");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, profile()).setup();
        MainActivity a = enter(controller.get());
        List<String> shown = texts(root(a));
        for (String part : new String[]{"9", "8 verified", "12", "6 active", "♟  User Accounts (9)", "Quinn Adams", "Taylor Brooks", "● On"})
            assertTrue(part + " in " + shown, shown.contains(part));
        // The dashboard's user list starts without this seeded account, so the search below can be
        // seen to bring it in.
        assertFalse(shown.contains("Jordan Lee"));
        // The uppercase rail header belongs to the wide layout, so its absence here shows the
        // narrow layout was built first.
        assertFalse(shows(a, "OWNER DASHBOARD"));

        // Typing filters the list at once, with no submit step: the matching account appears and
        // the first listed one drops out.
        type(a, "Search name, email, or phone", "jordan");
        shown = texts(root(a));
        assertTrue(shown.contains("Jordan Lee"));
        assertFalse(shown.contains("Quinn Adams"));

        // Crossing into the wide layout rebuilds the dashboard in place, with its side rail.
        RuntimeEnvironment.setQualifiers("+w900dp-h600dp");
        controller.configurationChange();
        // assertSame proves the activity was not recreated, so it handled the change itself and
        // rebuilt its views; waiting for the rail header and the banner shows the data was loaded
        // again.
        assertSame(a, controller.get());
        waitFor(a, "OWNER DASHBOARD");
        waitFor(a, "✓ Dashboard connected");

        // Back leaves the workspace as Exit does: the profile it came from has its bottom bar again.
        a.onBackPressed();
        assertFalse(a.ownerWorkspaceUnlocked);
        assertTrue(shows(a, "owner@example.com") && shows(a, "Open Profile"));

        // So does one Back from a dashboard reached again by "Back to Owner Dashboard".
        enter(a);
        tap(a, "Recovery Center  ›");
        waitFor(a, "Avery Chen · +15552223333");
        tap(a, "Back to Owner Dashboard");
        waitFor(a, "✓ Dashboard connected");
        tap(a, "▱   Billing & Plans");
        waitFor(a, "Payment connection");
        tap(a, "Back to Owner Dashboard");
        waitFor(a, "✓ Dashboard connected");
        a.onBackPressed();
        assertFalse(a.ownerWorkspaceUnlocked);
        assertTrue(shows(a, "owner@example.com") && shows(a, "Open Profile"));
    }

    /**
     * With a customer token the entry is hidden, and a direct ownerDashboard() call shows a toast,
     * lands on the home screen and leaves the workspace locked; settle() lets posted work finish
     * before the toast is read.
     */
    @Test public void customerCannotEnterTheWorkspace() {
        signedIn("tok-casey");
        MainActivity a = main(profile());
        waitFor(a, "casey@example.com");
        assertFalse(shows(a, "Owner Dashboard"));
        a.ownerDashboard();
        settle();
        assertEquals("The Owner Dashboard is only available to owner accounts.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(a, "Latest voicemails"));
        assertFalse(a.ownerWorkspaceUnlocked);
        // Owner pages reached any other way send the customer home as well, before any request.
        a.ownerBillingStatus();
        a.ownerUserAccounts();
        settle();
        assertTrue(shows(a, "Latest voicemails"));
        assertFalse(shows(a, "Payment connection") || shows(a, "User Accounts"));
    }

    @Test public void complimentaryGrantIsCheckedVersionedAndRevocable() throws Exception {
        MainActivity a = owner();
        tap(a, "Open Taylor Brooks");
        waitFor(a, "User ID: usr-taylor");
        tap(a, "Complimentary Upgrade");
        waitFor(a, "Current plan: Plus");
        tap(a, "Grant Free Access");
        type(a, "Private owner note", " ab ");
        tap(a, "Review Upgrade");
        // " ab " is 4 characters, inside 3 to 500, yet it is refused, so the note is trimmed to
        // "ab" (2 characters) before the length check.
        assertTrue(shows(a, "Enter a private note between 3 and 500 characters."));
        type(a, "Private owner note", "Family access");
        tap(a, "Review Upgrade");
        tap(a, "Confirm Free Upgrade");
        waitFor(a, "✓ Complimentary access active");
        assertTrue(shows(a, "Current plan: Premium"));
        assertTrue(shows(a, "Private owner note: Family access"));
        tap(a, "Back to User Details");
        waitFor(a, "Plan: Premium");
        tap(a, "Complimentary Upgrade");
        waitFor(a, "✓ Complimentary access active");

        // Another owner session changes the grant while this one reviews a revocation: the stale version is refused.
        tap(a, "Revoke Free Access");
        // Sends a grant straight through request() with expected_version 2 while the revocation is
        // under review. It changes the grant first, so the version held by the revoke screen is
        // stale and its confirm must fail.
        a.request("POST", "/api/owner/user/complimentary", new JSONObject().put("user_id", "usr-taylor").put("action", "grant")
                .put("expected_version", 2).put("confirmation", "GRANT_FREE_ACCESS").put("plan", "ultimate").put("duration", 30)
                .put("note", "Changed elsewhere"), "tok-owner");
        tap(a, "Confirm Revoke Free Access");
        waitFor(a, "Change not confirmed");
        // Refresh reloads the grant with its new plan and version, after which the same revoke
        // succeeds and the plan falls back to Plus.
        tap(a, "Refresh Access");
        waitFor(a, "Current plan: Ultimate");
        tap(a, "Revoke Free Access");
        tap(a, "Confirm Revoke Free Access");
        waitFor(a, "Free access revoked");
        assertTrue(shows(a, "Current plan: Plus"));
        assertFalse(shows(a, "Complimentary access active"));
    }

    @Test public void billingShowsItsCardsAndSaysWhenRevenueIsUnavailable() {
        MainActivity a = owner();
        tap(a, "Manage Plans");
        waitFor(a, "Payment connection");
        for (String part : new String[]{"PayPal · Live checkout verified", "Customer accounts: 8", "PLUS · USD 4.99 / month", "Cloud Storage 1 GB · 1 GB · USD 0.99 / month"})
            assertTrue(part, shows(a, part));

        // Owner settings are saved back to the server and change what billing reports.
        a.onBackPressed();
        waitFor(a, "✓ Dashboard connected");
        tap(a, "App Settings");
        waitFor(a, "revenue connected");
        ((Switch) find(root(a), "revenue connected")).setChecked(false);
        tap(a, "Save Settings");
        waitFor(a, "Settings saved");
        a.ownerBillingStatus();
        waitFor(a, "Payment connection");
        List<String> shown = texts(root(a));
        // Reads the text right after the receipts label, which relies on each value following its
        // label in view order.
        assertEquals("Unavailable", shown.get(shown.indexOf("Month-to-date payment receipts") + 1));
    }

    @Test public void usersPageSearchesEditsAndReachesCashReviews() {
        MainActivity a = owner();
        tap(a, "See All Users");
        waitFor(a, "9 of 9 accounts");
        type(a, "Search name, email, or phone", "riley");
        // The counter reads matches of total, so one match among 9 accounts gives "1 of 9
        // accounts".
        assertTrue(shows(a, "1 of 9 accounts"));
        assertFalse(shows(a, "Quinn Adams"));
        tap(a, "Riley Park");
        tap(a, "Edit User");
        type(a, "Display name", "Riley P. Park");
        // Tapping the status chip moves it from active to suspended, which takes effect once the
        // user is saved.
        tap(a, "Status: active");
        tap(a, "Save User");
        waitFor(a, "Status: suspended");
        assertTrue(shows(a, "Riley P. Park"));
        tap(a, "Edit User");
        // A name of only a space is refused like an empty one, so names are checked after
        // trimming.
        type(a, "Display name", " ");
        tap(a, "Save User");
        assertTrue(shows(a, "Enter a display name."));

        a.ownerUserAccounts();
        waitFor(a, "Riley P. Park");
        tap(a, "Cash Reward Reviews");
        waitFor(a, "Morgan Diaz · $10 USD · pending review");
        tap(a, "Review reward");
        // After confirming, the review shows the payout status it got back, and Back returns to
        // the list with that status on the same row.
        tap(a, "Confirm and send $10 USD");
        waitFor(a, "Verified payout status: payout pending");
        a.onBackPressed();
        waitFor(a, "Morgan Diaz · $10 USD · payout pending");
    }

    @Test public void recoveryRestoreReturnsTheVoicemailToTheMember() {
        MainActivity a = owner();
        tap(a, "Recovery Center");
        waitFor(a, "Avery Chen · +15552223333");
        tap(a, "Review Restore to Original Account");
        tap(a, "Confirm Restore to Original Account");
        // Restoring takes the request out of the pending list and leaves the other one; denying
        // that one empties the list.
        until(() -> !shows(a, "Avery Chen") && shows(a, "Jordan Lee · +15557654321"));
        tap(a, "Review Deny Request");
        tap(a, "Confirm Deny Request");
        waitFor(a, "No pending recovery requests.");

        // Avery signs in and finds the restored voicemail in her inbox.
        MainActivity member = main(profile());
        tap(member, "Sign out");
        type(member, "Email", "avery@example.com");
        type(member, "Password", "member-pass");
        find(member.body, "Sign in").performClick();
        waitFor(member, "Dentist");
    }

    /**
     * The wide qualifiers apply from launch, so the side rail and the quick actions are on screen
     * together.
     */
    @Test @Config(qualifiers = "w1000dp-h700dp")
    public void everyRailEntryAndQuickActionOpensAScreenAndExitGoesHome() {
        MainActivity a = owner();
        // Each pair holds the label to tap and a text to wait for on the page it opens; null means
        // the test only checks that the screen changed.
        String[][] entries = {{"♟   Users", "Cash Reward Reviews"}, {"⬟   Spam Protection", null}, {"▥   Voicemails", null},
                {"▤   Trash & Recovery", null}, {"☁   Storage", null}, {"▱   Billing & Plans", "Payment connection"},
                {"⇩   App Updates", "Check for updates"}, {"⚙   Settings", "ai live ready"}, {"♟   Admin Team", "Sam Ortiz"},
                {"▥   Reports", "Subscription billing"}, {"⌂   Dashboard", "OWNER DASHBOARD"},
                {"♟\nAdd User", "How a new user joins"}, {"▱\nManage Plans", "Payment connection"}, {"➤\nSend Update", "Check for updates"},
                {"▥\nView Reports", "Subscription billing"}, {"▤\nSystem Logs", "Nightly storage reconciliation completed"},
                {"⚙\nApp Settings", "ai live ready"}, {"Open support inbox", "Casey Rivera"}};
        for (String[] entry : entries) {
            String opened = a.currentScreen;
            tap(a, entry[0]);
            // currentScreen must differ from its value before the tap, and the tapped label is
            // reported if it does not.
            assertNotEquals(entry[0], opened, a.currentScreen);
            if (entry[1] != null) waitFor(a, entry[1]);
            // Goes straight back to the unlocked dashboard between entries, so every tap starts
            // from the dashboard and not from the page the previous entry opened.
            a.ownerDashboardUnlocked();
            waitFor(a, "✓ Dashboard connected");
        }
        // Exit must relock the workspace and land on the home screen with its bottom bar.
        tap(a, "Exit Dashboard");
        assertFalse(a.ownerWorkspaceUnlocked);
        assertTrue(shows(a, "Latest voicemails"));
        assertTrue(shows(a, "Open Profile"));
    }
}
