/* Tests of MainActivity's sign-in, account, home, profile settings, app updates and Back, run against the stand-in. */
package com.teltetec.app;

import static com.teltetec.app.AppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Covers sign-in, sign-up, pushes, reminders, settings, updates and Back against a fresh backend.
 * Its static push helpers are also used by ReferralSupportTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellAccountTest {
    /**
     * The same voicemail id goes into the push data and into the reminder action lookup, so the
     * two must match.
     */
    static final String VOICEMAIL = "0b6c7a52-3f1e-4e7b-9a55-2d2f3c9e8a11";

    @Before public void start() { backend(); }

    /**
     * Reads a raw string from the app's private preferences. It returns null when the key is
     * absent.
     */
    static String pref(String key) { return context().getSharedPreferences("teltetec", Context.MODE_PRIVATE).getString(key, null); }

    /** Lets the host hand a push token to the messaging service, as Firebase would, and waits for the recipient. */
    static void registerPush() {
        // Calls onNewToken directly on a service built by Robolectric. Registration completes
        // later, so the helper waits until the recipient is stored.
        Robolectric.buildService(TeltetecMessagingService.class).create().get().onNewToken("fcm-device-1");
        until(() -> pref("push_recipient") != null);
    }

    /**
     * The arguments are alternating key and value pairs, so their count must be even. A fresh
     * service instance is built for every push.
     */
    static void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.buildService(TeltetecMessagingService.class).create().get().onMessageReceived(message.build());
    }

    /**
     * Counts the notifications currently posted, through Robolectric's shadow NotificationManager.
     */
    static int notifications() { return shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().size(); }

    @Test public void signInRefusesBadFieldsAndWrongPasswordThenLoadsTheAccount() {
        MainActivity app = main();
        waitFor(app, "Visual voicemail");
        // The fields are checked in order: the email first, then the password, and only then the
        // server answer.
        tap(app, "Sign in");
        assertTrue(shows(app, "Enter a valid email address."));
        type(app, "Email", "casey@example.com");
        tap(app, "Sign in");
        assertTrue(shows(app, "Enter your password."));
        type(app, "Password", "wrong-pass");
        tap(app, "Sign in");
        waitFor(app, "The email or password is incorrect.");
        // A refused password stores no token.
        assertNull(pref("token"));
        type(app, "Password", "casey-pass");
        tap(app, "Sign in");
        waitFor(app, "Hello, Casey Rivera");
        assertNotNull(pref("token"));
        // The activity's token field must equal the stored one after sign-in.
        assertEquals(pref("token"), app.token);
    }

    @Test public void inviteLinksFillTheCodeAndCreateTheAccount() {
        // An invite link whose code is not hex is ignored, and the welcome screen stays.
        MainActivity ignored = main(new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite-host.example/invite/NOTHEX")));
        assertTrue(shows(ignored, "Visual voicemail"));
        // The custom-scheme link's lower-case code is shown upper-cased, with the VOX- prefix, in
        // the invite field.
        MainActivity app = main(new Intent(Intent.ACTION_VIEW, Uri.parse("teltetec://invite/c0ffee00ca5e7a0001")));
        assertTrue(shows(app, "VOX-C0FFEE00CA5E7A0001"));
        type(app, "Email", "nia@example.com");
        type(app, "Password", "nia-secret-1");
        tap(app, "Create account");
        // The display name is checked before the invite code is.
        assertTrue(shows(app, "Enter a display name."));
        type(app, "Display name", "Nia New");
        type(app, "Invite code", "VOX-123");
        tap(app, "Create account");
        assertTrue(shows(app, "That invite code is not valid."));
        type(app, "Invite code", "VOX-C0FFEE00CA5E7A0001");
        tap(app, "Create account");
        waitFor(app, "Hello, Nia New");
        // The referrer now sees the new member among its referrals.
        app.signOut();
        signedIn("tok-casey");
        MainActivity casey = main(new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite-host.example/invite/C0FFEE00CA5E7A0001")));
        waitFor(casey, "Hello, Casey");
        // Calls the reward history screen directly instead of navigating to it.
        casey.referralRewardHistory();
        waitFor(casey, "Referral: Nia New (not paid yet)");
        // An email already in use is refused with the server's reason.
        tap(app, "Create account");
        type(app, "Display name", "Again");
        type(app, "Email", "casey@example.com");
        type(app, "Password", "another-pass");
        tap(app, "Create account");
        waitFor(app, "An account with that email already exists.");
    }

    @Test public void signOutClearsTheTokenAndAlerts() {
        signedIn("tok-casey");
        registerPush();
        MainActivity app = main();
        waitFor(app, "Hello, Casey");
        push("type", "support_message", "recipient_id", "rcp-casey", "role", "admin", "message_id", "m-9");
        push("type", "new_voicemail", "recipient_id", "rcp-casey", "voicemail_id", VOICEMAIL, "caller", "+15550009999", "preview", "Hello");
        // Each of the two pushes, one support and one voicemail, posts its own notification.
        assertEquals(2, notifications());
        app.accountProfile();
        tap(app, "Sign out");
        assertTrue(shows(app, "Visual voicemail"));
        assertNull(app.token);
        assertNull(pref("token"));
        // Sign-out removes the stored recipient and cancels every posted notification.
        assertNull(pref("push_recipient"));
        assertEquals(0, notifications());
        // With no recipient stored, a later push for the same recipient posts nothing.
        push("type", "support_message", "recipient_id", "rcp-casey", "role", "admin");
        assertEquals(0, notifications());
    }

    @Test public void voicemailAlertActionsOpenOnlyForTheStoredRecipient() {
        signedIn("tok-casey");
        registerPush();
        MainActivity app = main();
        push("type", "new_voicemail", "recipient_id", "rcp-casey", "voicemail_id", VOICEMAIL, "caller", "+15558675309", "preview", "Hi");
        assertEquals(1, TeltetecReminder.count(app));
        // Takes the intent saved in the reminder's read action, as if that action were tapped.
        Intent read = shadowOf(TeltetecReminder.messageAction(app, VOICEMAIL, "read")).getSavedIntent();
        // With another recipient in the extra, the reminder is kept and home stays on screen.
        app.onNewIntent(new Intent(read).putExtra("teltetec_voicemail_recipient", "rcp-other"));
        assertEquals(1, TeltetecReminder.count(app));
        assertTrue(shows(app, "Latest voicemails"));
        // The unchanged intent matches the stored recipient, so it marks the voicemail read and
        // clears the reminder.
        app.onNewIntent(read);
        assertEquals(0, TeltetecReminder.count(app));
    }

    @Test public void homeShowsTheSeededAccount() {
        signedIn("tok-casey");
        MainActivity app = main();
        waitFor(app, "Hello, Casey Rivera");
        waitFor(app, "Plan: Premium · Premium trial active");
        waitFor(app, "● Dr. Patel's Office");
        assertTrue(shows(app, "● Jamie"));
        assertTrue(shows(app, "Mom"));
        assertFalse(shows(app, "Pizza Palace"));
        waitFor(app, "Join the offer to start counting your paid referrals.");
    }

    @Test public void notificationSettingsPersist() {
        signedIn("tok-casey");
        // This extra opens the Profile tab directly.
        MainActivity app = main(new Intent(context(), MainActivity.class).putExtra("teltetec_bottom_tab", "Profile"));
        waitFor(app, "casey@example.com");
        // Each tap steps a setting to its next choice. Immediately becomes 60 s, shown as 1
        // minute. A 5-minute reminder becomes 900 s, or 15 minutes. A limit of 6 becomes 12.
        tap(app, "First alert: Immediately");
        tap(app, "Reminder every: 5 minutes");
        tap(app, "Reminder limit: 6");
        find(root(app), "Mute voicemail alerts").performClick();
        find(root(app), "Repeat reminders").performClick();
        assertEquals(60, TeltetecReminder.alertSeconds(app));
        assertEquals(900, TeltetecReminder.reminderSeconds(app));
        assertEquals(12, TeltetecReminder.reminderLimit(app));
        assertTrue(TeltetecReminder.muted(app));
        assertFalse(TeltetecReminder.remindersEnabled(app));
        // A new activity reads every value back from storage, so this proves they persist.
        MainActivity again = main(new Intent(context(), MainActivity.class).putExtra("teltetec_bottom_tab", "Profile"));
        assertTrue(shows(again, "First alert: 1 minute"));
        assertTrue(shows(again, "Reminder every: 15 minutes"));
        assertTrue(shows(again, "Reminder limit: 12"));
        assertTrue(((Switch) find(root(again), "Mute voicemail alerts")).isChecked());
        assertFalse(((Switch) find(root(again), "Repeat reminders")).isChecked());
    }

    @Test public void appUpdatesScreenKeepsTheSwitchAndHandsUpdatesToPlay() {
        signedIn("tok-casey");
        MainActivity app = main(new Intent(context(), MainActivity.class).putExtra("teltetec_open_updates", true));
        // The screen shows the version name and the version code of this build.
        assertTrue(shows(app, "Teltetec 0.327.0"));
        assertTrue(shows(app, "Version code 327"));
        Switch auto = (Switch) find(root(app), "Check for updates automatically");
        assertTrue(auto.isChecked());
        auto.performClick();
        assertFalse(TeltetecUpdates.enabled(app));
        tap(app, "Check for updates");
        assertTrue(shows(app, "Google Play manages updates for this build."));
        tap(app, "Open Google Play");
        // Opening Google Play starts an activity whose market URI names this package.
        assertEquals("market://details?id=com.teltetec.app", shadowOf(app).getNextStartedActivity().getDataString());
        MainActivity again = main(new Intent(context(), MainActivity.class).putExtra("teltetec_open_updates", true));
        assertFalse(((Switch) find(root(again), "Check for updates automatically")).isChecked());
    }

    @Test public void backGoesToThePreviousScreenThenHomeThenLeaves() {
        signedIn("tok-casey");
        MainActivity app = main();
        waitFor(app, "Hello, Casey");
        tap(app, "Open Profile");
        // Open Profile starts a new intent with the tab extra instead of switching in place. The
        // test delivers that intent to the same activity.
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals("Profile", tab.getStringExtra("teltetec_bottom_tab"));
        app.onNewIntent(tab);
        waitFor(app, "casey@example.com");
        tap(app, "App updates");
        assertTrue(shows(app, "Version code"));
        // The on-screen Back goes one screen back each time: from updates to Profile, then to
        // home.
        tap(app, "Back");
        assertTrue(shows(app, "casey@example.com"));
        tap(app, "Back");
        assertTrue(shows(app, "Latest voicemails"));
        // System Back on home finishes the activity.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}
