// Rules of voicemail alerts: VoicemailNotificationText's wording and TeltetecReminder's posting,
// clearing on open, reminder limits and quiet hours, as the alarm manager and notification shade see them.
package com.teltetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class VoicemailNotificationTest {
    static final String ONE = "11111111-1111-1111-1111-111111111111", TWO = "22222222-2222-2222-2222-222222222222";
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowNotificationManager shade = shadowOf(app.getSystemService(NotificationManager.class));
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    Notification shown() {
        return shade.getNotification(TeltetecReminder.NOTIFICATION_ID);
    }

    static String text(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    static String actions(Notification n) {
        StringBuilder names = new StringBuilder();
        if (n.actions != null) for (Notification.Action action : n.actions) names.append(action.title).append(';');
        return names.toString();
    }

    /** Fires the next alarm as the system would and delivers its broadcast. */
    void fireNextAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void textRules() {
        assertEquals("Ann L", VoicemailNotificationText.clean("  Ann\n\nLee ", 5));
        assertEquals("Ann Lee", VoicemailNotificationText.clean("Ann\u202E\u2066Lee\u0007", 80));
        assertEquals("", VoicemailNotificationText.clean(" NULL ", 80));
        assertEquals("Front Desk", VoicemailNotificationText.title(null, "Front Desk", "555"));
        assertEquals("555", VoicemailNotificationText.title("null", " ", "555"));
        assertEquals("Unknown caller", VoicemailNotificationText.title(null, null, null));
        assertEquals("Unverified identity · 555", VoicemailNotificationText.identity("", "Front Desk", "555", ""));
        assertEquals("Caller stated · Front Desk · 555", VoicemailNotificationText.identity("Ann", "Front Desk", "555", "spoken_unverified"));
        assertEquals("Front Desk · 555", VoicemailNotificationText.identity("Ann", "Front Desk", "555", "verified_business"));
        assertEquals("", VoicemailNotificationText.identity("", "", "555", "weird"));
        assertEquals("AI message · 2:05 · 3 unread", VoicemailNotificationText.metadata(125, 3, true, true));
        assertEquals("Voicemail reminder", VoicemailNotificationText.metadata(0, 1, true, false));
        assertEquals("New voicemail · 0:09", VoicemailNotificationText.metadata(9, 1, false, false));
        assertEquals("VD", VoicemailNotificationText.initials("van der Berg"));
        assertEquals("V", VoicemailNotificationText.initials("+1 555"));
    }

    @Test public void newVoicemailsPostAndOpeningClearsThem() {
        TeltetecReminder.onNewVoicemail(app, ONE, "+15551234567", "", "Front Desk", "", "Call me\nback", 125);
        Notification first = shown();
        assertEquals("Front Desk", text(first, Notification.EXTRA_TITLE));
        assertEquals("New voicemail · 2:05", text(first, Notification.EXTRA_TEXT));
        assertTrue(text(first, Notification.EXTRA_BIG_TEXT).startsWith("Unverified identity · "));
        assertTrue(text(first, Notification.EXTRA_BIG_TEXT).endsWith("“Call me back”"));
        assertEquals("Listen;Read transcript;Call back;", actions(first));

        TeltetecReminder.onNewVoicemail(app, "not-a-uuid", "+15550000000");
        TeltetecReminder.onNewVoicemail(app, TWO, "unknown", "Ann Lee", null, "signalwire_ai_message", null, 0);
        // A repeated push updates the stored message instead of counting again.
        TeltetecReminder.onNewVoicemail(app, TWO, "unknown", "Ann Lee", null, "signalwire_ai_message", "Transcript ready", 0);
        Notification second = shown();
        assertEquals(2, TeltetecReminder.count(app));
        assertEquals("Ann Lee", text(second, Notification.EXTRA_TITLE));
        assertEquals("AI message · 2 unread", text(second, Notification.EXTRA_TEXT));
        assertTrue(text(second, Notification.EXTRA_BIG_TEXT).endsWith("“Transcript ready”"));
        assertEquals("Read transcript;", actions(second));

        app.getSystemService(NotificationManager.class).cancelAll();
        TeltetecReminder.opened(app, "33333333-3333-3333-3333-333333333333");
        assertEquals(2, TeltetecReminder.count(app));
        assertNull(shown());
        TeltetecReminder.opened(app, TWO);
        assertEquals(1, TeltetecReminder.count(app));
        assertEquals("Front Desk", text(shown(), Notification.EXTRA_TITLE));
        assertEquals("New voicemail · 2:05", text(shown(), Notification.EXTRA_TEXT));
        TeltetecReminder.opened(app, ONE);
        assertEquals(0, TeltetecReminder.count(app));
        assertNull(shown());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void remindersStopAtTheLimitAndMutingSilences() {
        TeltetecReminder.setOptions(app, true, true, 2);
        TeltetecReminder.configure(app, 60, 300, false);
        TeltetecReminder.onNewVoicemail(app, ONE, "+15551234567");
        assertNull(shown());
        assertEquals(1, alarms.getScheduledAlarms().size()); // reminders follow the first alert
        fireNextAlarm();
        assertEquals("New voicemail", text(shown(), Notification.EXTRA_TEXT));
        // A reminder due in quiet hours (10 pm to 7 am) shows nothing and does not count toward the limit.
        TeltetecReminder.prefs(app).edit().putInt("quiet_hours", 1).commit();
        TimeZone zone = TimeZone.getDefault();
        long offset = Math.floorMod(3 * 3_600_000L - Calendar.getInstance().getTimeInMillis(), 86_400_000L);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43_200_000L ? offset - 86_400_000L : offset), "03:00 now"));
        try {
            app.getSystemService(NotificationManager.class).cancelAll();
            fireNextAlarm();
            assertNull(shown());
        } finally { TimeZone.setDefault(zone); }
        TeltetecReminder.prefs(app).edit().putInt("quiet_hours", 0).commit();
        for (int i = 0; i < 2; i++) {
            app.getSystemService(NotificationManager.class).cancelAll();
            fireNextAlarm();
            assertEquals("Voicemail reminder", text(shown(), Notification.EXTRA_TEXT));
        }
        assertNull(alarms.peekNextScheduledAlarm());
        app.getSystemService(NotificationManager.class).cancelAll();
        app.sendBroadcast(new android.content.Intent(app, TeltetecReminder.class).setAction("teltetec.reminder"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown());

        TeltetecReminder.configure(app, 0, 300, true);
        TeltetecReminder.onNewVoicemail(app, TWO, "+15551234567");
        assertEquals(2, TeltetecReminder.count(app));
        assertNull(shown());
        assertNull(alarms.peekNextScheduledAlarm());
        TeltetecReminder.configure(app, 0, 300, false);
        assertEquals("New voicemail · 2 unread", text(shown(), Notification.EXTRA_TEXT));
    }
}
