/* Voicemail, storage, backups, recovery, spam protection and voicemail pushes, run through the app against the stand-in. */
package com.teltetec.app;

import static com.teltetec.app.AppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {
    @Before public void start() { backend(); }

    /**
     * The seeded inbox has 4 entries, 2 of them unread. Trashing Mom leaves 3, and restoring both
     * trash entries (Mom and the already-trashed Pizza Palace) gives 3 + 2 = 5 in the full inbox.
     */
    @Test public void inboxTrashRestoreAndCallBack() {
        signedIn("tok-casey");
        MainActivity a = main();
        tap(a, "Voicemail inbox");
        waitFor(a, "4 voicemails · 2 unread");
        // A leading ● marks an unread entry, and it disappears once the message has been opened.
        assertTrue(shows(a, "● Dr. Patel's Office"));
        assertTrue(shows(a, "+15559012345"));
        tap(a, "Mom");
        waitFor(a, "just checking in");
        tap(a, "Call back");
        // Call back opens the app's own dialer activity with a tel: URI whose scheme-specific part
        // is the caller's number.
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(TeltetecDialerActivity.class.getName(), dial.getComponent().getClassName());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+15552340987", dial.getData().getSchemeSpecificPart());
        tap(a, "Move to trash");
        waitFor(a, "3 voicemails · 2 unread");
        assertFalse(shows(a, "Mom"));

        tap(a, "Trash");
        waitFor(a, "Mom");
        assertTrue(shows(a, "Pizza Palace"));
        // The first Restore acts on Mom, which leaves Pizza Palace as the only entry in the trash.
        tap(a, "Restore");
        until(() -> shows(a, "Pizza Palace") && !shows(a, "Mom"));
        tap(a, "Restore");
        waitFor(a, "Trash is empty.");
        a.showFullVoicemailInbox();
        waitFor(a, "5 voicemails · 2 unread");
        assertTrue(shows(a, "Mom") && shows(a, "Pizza Palace"));
    }

    /**
     * The user signs in through the form as a member with no voicemails, so the empty-list texts
     * appear instead of a list.
     */
    @Test public void emptyAndFailedLoadsSayWhy() {
        MainActivity a = main();
        type(a, "Email", "taylor@example.com");
        type(a, "Password", "member-pass");
        tap(a, "Sign in");
        waitFor(a, "Latest voicemails");
        a.showFullVoicemailInbox();
        waitFor(a, "No voicemails yet.");
        a.trash();
        waitFor(a, "Trash is empty.");
        // A session the server no longer knows.
        a.token = "tok-expired";
        // With the token rejected, the full inbox shows a load error instead of the empty text.
        a.showFullVoicemailInbox();
        waitFor(a, "Could not load voicemails.");
    }

    @Test public void backupConfirmsAndReportsMissingSource() {
        signedIn("tok-casey");
        MainActivity a = main();
        a.dataStorage();
        waitFor(a, "of 1.0 GB used");
        tap(a, "Voicemail Backups");
        waitFor(a, "Verified recordings: 2");
        assertTrue(shows(a, "+15559012345"));
        // Recordings that still need backup are listed, including one whose source is unavailable
        // and so cannot be backed up.
        assertTrue(shows(a, "Recording source is not available."));
        // Backing up succeeds for one recording, so the verified count rises from 2 to 3.
        tap(a, "Back Up This Recording");
        waitFor(a, "1 backup(s) confirmed · 0 not completed");
        waitFor(a, "Verified recordings: 3");
        tap(a, "View Cloud Voicemails");
        // The cloud list holds exactly the verified backups, so its 3 files match the verified
        // count.
        waitFor(a, "3 files");
        assertTrue(shows(a, "Dr. Patel's Office"));
    }

    @Test public void recoveryVaultAsksOwnerAndRestoresToInbox() {
        signedIn("tok-casey");
        MainActivity a = main();
        a.trash();
        tap(a, "Recovery Vault");
        waitFor(a, "Ask Owner to Restore");
        // Premium's 30 days while the Premium trial is active, not the paid Plus plan's 7.
        assertTrue(shows(a, "Your plan allows up to 30 days of recovery"));
        tap(a, "Ask Owner to Restore");
        tap(a, "Confirm Recovery Request");
        waitFor(a, "Owner review requested");
        signedIn("tok-owner");
        MainActivity owner = main();
        // Owner pages are opened only once the new activity has learned that this account is an
        // owner.
        until(() -> owner.ownerAccount);
        owner.ownerDashboard();
        owner.adminRecovery();
        // The owner's recovery list shows the member's request with their name and phone number.
        waitFor(owner, "Casey Rivera · +15556667777");
        // The member's first activity is still usable and restores the archived message itself,
        // which then appears in the inbox.
        tap(a, "Restore to My Inbox");
        tap(a, "Confirm Restore");
        waitFor(a, "Voicemail Restored");
        tap(a, "View Inbox");
        waitFor(a, "Alex Kim");
    }

    @Test public void spamSettingSurvivesReopening() {
        signedIn("tok-casey");
        MainActivity a = main();
        a.spamProtection();
        waitFor(a, "Likely spam calls");
        assertTrue(find(root(a), "Balanced").isSelected());
        tap(a, "High");
        until(() -> find(root(a), "High").isSelected());
        find(root(a), "Smart spam protection").performClick();
        waitFor(a, "Spam protection is off.");

        // A second activity must load the same sensitivity and switch state, so the choices were
        // stored and not just held by the first screen.
        MainActivity again = main();
        again.spamProtection();
        waitFor(again, "Spam protection is off.");
        assertTrue(find(root(again), "High").isSelected());
        assertFalse(((Switch) find(root(again), "Smart spam protection")).isChecked());
    }

    @Test public void voicemailPushNotifiesItsRecipientAndReadClearsIt() {
        signedIn("tok-casey");
        Context context = context();
        TeltetecMessagingService service = Robolectric.setupService(TeltetecMessagingService.class);
        // Registering a device token makes the app store the account's push recipient id. The test
        // waits for rcp-casey in the teltetec preferences before it sends any push.
        service.onNewToken("fcm-device-1");
        until(() -> "rcp-casey".equals(context.getSharedPreferences("teltetec", Context.MODE_PRIVATE).getString("push_recipient", "")));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String id = "0b6f2c1e-4d7a-4e0b-9a51-3c2d1e0f9a77";

        // A push addressed to another recipient shows nothing.
        service.onMessageReceived(push("rcp-owner", id));
        assertNull(shadowOf(manager).getNotification(TeltetecReminder.NOTIFICATION_ID));
        // The matching push posts the notification, titled with the caller_name from its data.
        service.onMessageReceived(push("rcp-casey", id));
        Notification notification = shadowOf(manager).getNotification(TeltetecReminder.NOTIFICATION_ID);
        assertNotNull(notification);
        assertEquals("Dr. Patel's Office", notification.extras.getString(Notification.EXTRA_TITLE));

        // The notification's content intent carries the read action, and opening MainActivity with
        // it clears the notification.
        Intent read = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("read", read.getStringExtra("teltetec_voicemail_action"));
        MainActivity a = main(read);
        assertNull(shadowOf(manager).getNotification(TeltetecReminder.NOTIFICATION_ID));
        // The pushed id is not in the seeded inbox, so the voicemail page says the message is
        // gone.
        waitFor(a, "This voicemail is no longer in your inbox.");
    }

    @Test public void listenActionStreamsTheVoicemailAudio() {
        signedIn("tok-casey");
        // The recipient id is written directly here rather than through token registration.
        context().getSharedPreferences("teltetec", Context.MODE_PRIVATE).edit().putString("push_recipient", "rcp-casey").commit();
        // Robolectric's shadow player plays only sources registered beforehand. This one is the
        // voicemail's audio URL, 21000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MainActivity.API + "/api/voicemails/5eed0000-0000-4000-8000-000000001002/audio"), new ShadowMediaPlayer.MediaInfo(21000, 0));
        // The activity starts from the intent saved in the listen action's PendingIntent, as a
        // notification tap would deliver it.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                shadowOf(TeltetecReminder.messageAction(context(), "5eed0000-0000-4000-8000-000000001002", "listen")).getSavedIntent()).setup();
        MainActivity a = app.get();
        waitFor(a, "❚❚ Pause");
        assertTrue(shows(a, "just checking in"));
        // Rebuilding the same page (entitlements arriving) keeps playing; leaving it stops.
        String before = a.currentScreen;
        // The screen value must change while the transcript stays shown, which proves the same
        // page was rebuilt.
        a.refreshEntitlements();
        until(() -> !before.equals(a.currentScreen) && shows(a, "just checking in"));
        assertTrue(shows(a, "❚❚ Pause"));
        a.showFullVoicemailInbox();
        waitFor(a, "Mom");
        tap(a, "Mom");
        waitFor(a, "▶ Play");
        // The app going to the background from the page stops it too.
        tap(a, "▶ Play");
        waitFor(a, "❚❚ Pause");
        // Pausing and then stopping the activity, as moving to the background does, must turn the
        // control back to Play.
        app.pause().stop();
        assertTrue(shows(a, "▶ Play"));
    }

    @Test public void openingAnAiMessageMarksItReadAndOffersNoPlay() {
        signedIn("tok-casey");
        MainActivity a = main();
        tap(a, "Voicemail inbox");
        waitFor(a, "4 voicemails · 2 unread");
        tap(a, "● Jamie");
        waitFor(a, "Saturday's game");
        assertFalse(shows(a, "Play"));
        settle();
        // Going back from the opened message returns to the inbox with one fewer unread, 2 down to
        // 1, and Jamie's ● gone. The home list agrees.
        a.onBackPressed();
        waitFor(a, "4 voicemails · 1 unread");
        assertFalse(shows(a, "● Jamie"));
        a.home();
        waitFor(a, "Jamie");
        assertFalse(shows(a, "● Jamie"));
    }

    private static RemoteMessage push(String recipient, String id) {
        // This is a data-only message, and every value is a string as FCM data maps require, so
        // the duration is "34".
        return new RemoteMessage.Builder("teltetec@push").setData(Map.of("type", "new_voicemail", "recipient_id", recipient,
                "voicemail_id", id, "caller", "+15558675309", "caller_name", "Dr. Patel's Office",
                "preview", "Confirming your appointment", "duration_seconds", "34")).build();
    }
}
