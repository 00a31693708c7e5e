/* Tests of Refer & Earn, the cash offer and customer live chat with its pushes, run through MainActivity against the stand-in. */
package com.teltetec.app;

import static com.teltetec.app.AppTest.*;
import static com.teltetec.app.ShellAccountTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the referral, cash offer and live chat screens of MainActivity against a fresh backend for
 * each test, using the push helpers of ShellAccountTest for notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralSupportTest {
    @Before public void start() { backend(); }

    /**
     * Waits for the greeting, so the home data has loaded before the caller taps anything.
     */
    static MainActivity casey() {
        signedIn("tok-casey");
        MainActivity app = main();
        waitFor(app, "Hello, Casey");
        return app;
    }

    @Test public void referralPageShowsProgressAndCopiesTheInviteLink() {
        MainActivity app = casey();
        tap(app, "Refer & Earn");
        waitFor(app, "3 of 10 qualified referrals");
        assertTrue(shows(app, "1 pending"));
        // Copy Link becomes enabled only after the invite data arrives. Waiting for that keeps the
        // tap from racing the load.
        until(() -> find(root(app), "Copy Link").isEnabled());
        tap(app, "Copy Link");
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The clipboard must hold the whole invite link, with the code in upper case.
        assertEquals("https://invite-host.example/invite/C0FFEE00CA5E7A0001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(app, "Subscription Rewards");
        waitFor(app, "Referral: Jordan Lee on premium");
    }

    @Test public void failedCashStatusShowsTheRetryText() throws Exception {
        signedIn("tok-owner");
        MainActivity owner = main();
        // The owner disables the customer, so the customer's own requests fail. That failure
        // produces the error texts on home and on the referral page.
        owner.request("POST", "/api/owner/user", new JSONObject().put("user_id", "usr-casey").put("status", "disabled"), "tok-owner");
        signedIn("tok-casey");
        MainActivity app = main();
        waitFor(app, "Cash offer status is unavailable. Check your connection and try again.");
        tap(app, "Refer & Earn");
        waitFor(app, "Couldn’t check referrals. Tap this card to retry.");
        // Once the account is active again, tapping the error card reloads the page in place,
        // without reopening it.
        owner.request("POST", "/api/owner/user", new JSONObject().put("user_id", "usr-casey").put("status", "active"), "tok-owner");
        tap(app, "Tap this card to retry");
        waitFor(app, "3 of 10 qualified referrals");
    }

    @Test public void enrollingChangesTheMemberPage() {
        MainActivity app = casey();
        tap(app, "View cash offer & progress");
        waitFor(app, "Join the offer to start counting your paid referrals.");
        assertTrue(shows(app, "Qualified: 3 / 10 · Still maturing: 1"));
        assertFalse(shows(app, "Qualify and request by"));
        // Before joining, the page shows counts but no deadline. After joining, the deadline
        // appears and the join button is gone. With 3 of 10 qualified, no reward request is
        // offered yet.
        tap(app, "Agree to rules and join offer");
        waitFor(app, "3 of 10 referrals qualify; 1 is still in their first 30 paid days.");
        assertTrue(shows(app, "Qualify and request by"));
        assertFalse(shows(app, "Agree to rules and join offer"));
        assertFalse(shows(app, "Request my $10 reward review"));
    }

    @Test public void chatSendsAMessageAndRefusesAnEmptyOne() {
        MainActivity app = casey();
        tap(app, "Live chat");
        waitFor(app, "It works now, thank you!");
        // The chat sits above the bottom bar, which marks Profile as the other account screens do.
        List<String> all = texts(root(app));
        // The last six texts must be the send button and then the five bottom-bar tabs, in this
        // order.
        assertEquals(List.of("Send", "Home", "Voicemail", "Call", "Contacts", "Profile"), all.subList(all.size() - 6, all.size()));
        assertNotNull(find(root(app), "Open Profile").getBackground());
        // The text count is taken before the empty send. An unchanged count proves that the
        // refused send added no bubble.
        int shown = texts(root(app)).size();
        tap(app, "Send");
        assertEquals("Enter a message first", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, texts(root(app)).size());
        type(app, "Message Northcall Support", "Is my backup finished?");
        tap(app, "Send");
        waitFor(app, "Is my backup finished?");
        assertTrue(shows(app, "✓ Sent"));
        // The message must appear exactly once, so the local bubble and the reloaded conversation
        // do not duplicate it.
        assertEquals(1, texts(root(app)).stream().filter("Is my backup finished?"::equals).count());
    }

    @Test public void supportPushIsSuppressedWhileItsConversationIsOpen() {
        signedIn("tok-casey");
        // Registration stores the push recipient, and each push's recipient_id is matched against
        // that stored value.
        registerPush();
        MainActivity app = main();
        tap(app, "Live chat");
        waitFor(app, "It works now, thank you!");
        push("type", "support_message", "recipient_id", "rcp-casey", "role", "admin", "message_id", "m-1");
        assertEquals(0, notifications());
        app.onBackPressed();
        assertTrue(shows(app, "Latest voicemails"));
        push("type", "support_message", "recipient_id", "rcp-casey", "role", "admin", "message_id", "m-2");
        assertEquals(1, notifications());
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification's content PendingIntent is replayed through onNewIntent, as a tap on it
        // would deliver it.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        app.onNewIntent(open);
        waitFor(app, "It works now, thank you!");
        // Opening the conversation clears its notification.
        assertEquals(0, notifications());
        // A tap meant for another account's recipient opens nothing of it.
        app.onNewIntent(new Intent(open).putExtra("teltetec_support_recipient", "rcp-other"));
        assertTrue(shows(app, "Latest voicemails"));
        // An owner's tap on a customer's message opens that customer's conversation, even on a cold start.
        app.signOut();
        signedIn("tok-owner");
        registerPush();
        // The tap intent goes to a new activity, the cold start. The recipient extra matches the
        // owner, and the user id picks the customer's conversation.
        MainActivity owner = main(new Intent(open).putExtra("teltetec_support_recipient", "rcp-owner").putExtra("teltetec_support_user_id", "usr-casey"));
        waitFor(owner, "Support Conversation");
        waitFor(owner, "It works now, thank you!");
    }
}
