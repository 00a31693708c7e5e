package com.teltetec.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TeltetecReminder extends BroadcastReceiver {
    static final String PREF = "teltetec_notifications";
    static final String CHANNEL = "teltetec_voicemail_alerts_v67";
    static final int NOTIFICATION_ID = 7102;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static int reminderSeconds(Context context) {
        return prefs(context).getInt(
                "reminder_seconds",
                prefs(context).getInt("minutes", 5) * 60
        );
    }

    static int alertSeconds(Context context) {
        return prefs(context).getInt("alert_seconds", 0);
    }

    static String duration(int seconds) {
        if (seconds == 0) return "Immediately";
        if (seconds % 3600 == 0) return (seconds / 3600)
                + " hour" + (seconds != 3600 ? "s" : "");
        if (seconds % 60 == 0) return (seconds / 60)
                + " minute" + (seconds != 60 ? "s" : "");
        return seconds + " seconds";
    }

    static boolean muted(Context context) {
        return prefs(context).getBoolean("muted", false);
    }

    static int count(Context context) {
        return prefs(context).getInt("unread", 0);
    }

    static boolean remindersEnabled(Context context) {
        return prefs(context).getBoolean("reminders_enabled", true);
    }

    static boolean clearOnOpen(Context context) {
        return prefs(context).getBoolean("clear_on_open", true);
    }

    static int reminderLimit(Context context) {
        return prefs(context).getInt("reminder_limit", 6);
    }

    static void setOptions(
            Context context,
            boolean reminders,
            boolean clearOnOpen,
            int limit
    ) {
        prefs(context).edit()
                .putBoolean("reminders_enabled", reminders)
                .putBoolean("clear_on_open", clearOnOpen)
                .putInt("reminder_limit", limit)
                .apply();

        schedule(context);
    }

    /**
     * Clears only the voicemail opened by the user. Once no pending messages remain,
     * removes the notification and cancels repeating reminders.
     */
    static void opened(
            Context context,
            String id
    ) {
        if (!clearOnOpen(context) || id == null || id.isEmpty()) return;

        SharedPreferences preferences = prefs(context);
        LinkedHashSet<String> pending = new LinkedHashSet<>(
                Arrays.asList(preferences.getString("pending_ids", "").split(","))
        );

        if (!pending.remove(id)) return;
        pending.remove("");

        preferences.edit()
                .remove("message:" + id)
                .putString("pending_ids", TextUtils.join(",", pending))
                .putInt("unread", pending.size())
                .putInt("reminder_count", 0)
                .apply();

        if (pending.isEmpty()) {
            cancel(context);
            return;
        }

        selectLatest(context);
        show(context, false, false);
        schedule(context);
    }

    static String safe(String value, int max) {
        return VoicemailNotificationText.clean(value, max);
    }

    static void storeMessage(
            Context context,
            String id,
            String caller,
            String person,
            String business,
            String source,
            String preview,
            int duration
    ) {
        try {
            JSONObject data = new JSONObject()
                    .put("caller", safe(caller, 40))
                    .put("person", safe(person, 80))
                    .put("business", safe(business, 90))
                    .put("source", safe(source, 40))
                    .put("preview", safe(preview, 400))
                    .put("duration", Math.max(0, duration));

            prefs(context).edit()
                    .putString("message:" + id, data.toString())
                    .apply();
        } catch (JSONException ignored) {
        }
    }

    static void selectLatest(Context context) {
        String[] ids = prefs(context)
                .getString("pending_ids", "")
                .split(",");

        if (ids.length > 0) {
            prefs(context).edit()
                    .putString("last_id", ids[ids.length - 1])
                    .apply();
        }
    }

    /**
     * Updates the stored details of a still pending message. Silently refreshes
     * the notification when it shows this message.
     */
    static void updateVoicemail(
            Context context,
            String id,
            String caller,
            String person,
            String source,
            String preview
    ) {
        updateVoicemail(context, id, caller, person, null, source, preview, 0);
    }

    static void updateVoicemail(
            Context context,
            String id,
            String caller,
            String person,
            String business,
            String source,
            String preview,
            int duration
    ) {
        if (
                id == null ||
                        !Arrays.asList(prefs(context)
                                .getString("pending_ids", "")
                                .split(","))
                                .contains(id)
        ) return;

        storeMessage(
                context,
                id,
                caller,
                person,
                business,
                source,
                preview,
                duration
        );

        if (
                id.equals(prefs(context).getString("last_id", "")) &&
                        !muted(context)
        ) {
            show(context, false, false);
        }
    }

    static void onNewVoicemail(
            Context context,
            String id,
            String caller
    ) {
        onNewVoicemail(
                context,
                id,
                caller,
                null,
                null,
                null
        );
    }

    static void onNewVoicemail(
            Context context,
            String id,
            String caller,
            String person,
            String source,
            String preview
    ) {
        onNewVoicemail(
                context,
                id,
                caller,
                person,
                null,
                source,
                preview,
                0
        );
    }

    static void onNewVoicemail(
            Context context,
            String id,
            String caller,
            String person,
            String business,
            String source,
            String preview,
            int duration
    ) {
        if (
                id == null ||
                        !id.matches("[0-9a-fA-F-]{36}")
        ) return;

        SharedPreferences preferences = prefs(context);
        String currentSeen = preferences.getString("seen", "");

        if (Arrays.asList(currentSeen.split(",")).contains(id)) {
            updateVoicemail(
                    context,
                    id,
                    caller,
                    person,
                    business,
                    source,
                    preview,
                    duration
            );
            return;
        }

        String seen = currentSeen.isEmpty()
                ? id
                : currentSeen + "," + id;

        if (seen.length() > 3700) {
            seen = seen.substring(
                    seen.indexOf(',',
                            seen.length() - 3700) + 1
            );
        }

        String currentPending = preferences.getString("pending_ids", "");
        String pending = currentPending.isEmpty()
                ? id
                : currentPending + "," + id;

        storeMessage(
                context,
                id,
                caller,
                person,
                business,
                source,
                preview,
                duration
        );

        preferences.edit()
                .putString("seen", seen)
                .putString("pending_ids", pending)
                .putInt("unread",
                        Math.min(999,
                                preferences.getInt("unread", 0) + 1))
                .putInt("reminder_count", 0)
                .putString("last_id", id)
                .apply();

        if (!muted(context)) {
            if (alertSeconds(context) == 0) {
                show(context, false);
                schedule(context);
            } else {
                scheduleInitial(context);
            }
        }
    }

    static void clear(Context context) {
        SharedPreferences preferences = prefs(context);
        SharedPreferences.Editor editor = preferences.edit()
                .putInt("unread", 0)
                .putString("pending_ids", "")
                .putString("last_id", "")
                .putString("caller", "")
                .putString("preview", "")
                .putInt("reminder_count", 0);

        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("message:")) {
                editor.remove(key);
            }
        }

        editor.apply();

        cancel(context);
    }

    static void configure(
            Context context,
            int initial,
            int followUp,
            boolean muted
    ) {
        prefs(context).edit()
                .putInt("alert_seconds", initial)
                .putInt("reminder_seconds", followUp)
                .putBoolean("muted", muted)
                .apply();

        if (muted) {
            cancel(context);
        } else if (count(context) > 0) {
            show(context, false);
            schedule(context);
        }
    }

    static PendingIntent alarm(Context context) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, TeltetecReminder.class)
                        .setAction("teltetec.reminder"),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE
        );
    }

    static PendingIntent initialAlarm(Context context) {
        return PendingIntent.getBroadcast(
                context,
                1,
                new Intent(context, TeltetecReminder.class)
                        .setAction("teltetec.initial"),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE
        );
    }

    static void setAlarm(
            AlarmManager manager,
            long time,
            PendingIntent intent
    ) {
        manager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                time,
                intent
        );
    }

    static void scheduleInitial(Context context) {
        AlarmManager manager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);

        if (manager == null) return;

        manager.cancel(initialAlarm(context));
        setAlarm(
                manager,
                System.currentTimeMillis()
                        + alertSeconds(context) * 1000L,
                initialAlarm(context)
        );
    }

    static void schedule(Context context) {
        AlarmManager manager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);

        if (manager == null) return;

        manager.cancel(alarm(context));

        if (
                count(context) == 0 ||
                        muted(context) ||
                        !remindersEnabled(context) ||
                        prefs(context).getInt("reminder_count", 0)
                                >= reminderLimit(context)
        ) return;

        setAlarm(
                manager,
                System.currentTimeMillis()
                        + reminderSeconds(context) * 1000L,
                alarm(context)
        );
    }

    static void cancel(Context context) {
        AlarmManager manager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);

        if (manager != null) {
            manager.cancel(alarm(context));
            manager.cancel(initialAlarm(context));
        }

        NotificationManager notifications =
                (NotificationManager)
                        context.getSystemService(
                                Context.NOTIFICATION_SERVICE
                        );

        if (notifications != null) {
            notifications.cancel(NOTIFICATION_ID);
        }
    }

    static boolean quietNow(Context context) {
        int mode = prefs(context).getInt("quiet_hours", 0);

        if (mode == 0) return false;

        int hour = Calendar.getInstance()
                .get(Calendar.HOUR_OF_DAY);

        if (mode == 1) {
            return hour >= 22 || hour < 7;
        }

        if (mode == 2) {
            return hour >= 23 || hour < 8;
        }

        return hour < 7;
    }

    static PendingIntent messageAction(
            Context context,
            String id,
            String action
    ) {
        String recipient = context
                .getSharedPreferences("teltetec", Context.MODE_PRIVATE)
                .getString("push_recipient", "");

        return PendingIntent.getActivity(
                context,
                0,
                new Intent(
                        context,
                        MainActivity.class
                )
                        .setAction(
                                "com.teltetec.app.VOICEMAIL_ACTION"
                        )
                        .setData(
                                Uri.parse(
                                        "teltetec://voicemail/"
                                                + Uri.encode(recipient)
                                                + "/" + Uri.encode(id)
                                                + "/" + action
                                )
                        )
                        .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        .putExtra("teltetec_voicemail_action", action)
                        .putExtra("voicemail_id", id)
                        .putExtra(
                                "teltetec_voicemail_recipient",
                                recipient
                        ),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE
        );
    }

    static String contactName(
            Context context,
            String number
    ) {
        if (
                number.isEmpty() ||
                        context.checkSelfPermission(
                                android.Manifest.permission.READ_CONTACTS
                        ) != PackageManager.PERMISSION_GRANTED
        ) return "";

        android.net.Uri uri =
                android.net.Uri.withAppendedPath(
                        android.provider.ContactsContract
                                .PhoneLookup
                                .CONTENT_FILTER_URI,
                        android.net.Uri.encode(number)
                );

        try (
                android.database.Cursor cursor =
                        context.getContentResolver().query(
                                uri,
                                new String[]{
                                        android.provider
                                                .ContactsContract
                                                .PhoneLookup
                                                .DISPLAY_NAME
                                },
                                null,
                                null,
                                null
                        )
        ) {
            if (
                    cursor != null &&
                            cursor.moveToFirst()
            ) {
                return safe(
                        cursor.getString(0),
                        80
                );
            }
        } catch (RuntimeException ignored) {
        }

        return "";
    }

    static Bitmap avatar(
            Context context,
            String caller
    ) {
        int size = Math.round(
                64 * context.getResources().getDisplayMetrics().density
        );

        Bitmap bitmap = Bitmap.createBitmap(
                size,
                size,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(0xFFEEE4FC);
        canvas.drawCircle(
                size / 2f,
                size / 2f,
                size / 2f,
                paint
        );

        paint.setColor(0xFF7028DB);
        paint.setTypeface(
                Typeface.create(
                        "sans-serif-medium",
                        Typeface.BOLD
                )
        );
        paint.setTextSize(size * 0.34f);
        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(
                VoicemailNotificationText.initials(caller),
                size / 2f,
                size / 2f
                        - (paint.ascent() + paint.descent()) / 2f,
                paint
        );

        return bitmap;
    }

    static void show(Context context, boolean reminder) {
        show(context, reminder, true);
    }

    static void show(
            Context context,
            boolean reminder,
            boolean alert
    ) {
        if (
                count(context) == 0 ||
                        muted(context) ||
                        quietNow(context)
        ) return;

        NotificationManager notifications =
                context.getSystemService(
                        NotificationManager.class
                );

        if (notifications == null) return;

        NotificationChannel channel =
                new NotificationChannel(
                        CHANNEL,
                        "Voicemail alerts and reminders",
                        NotificationManager.IMPORTANCE_HIGH
                );

        channel.setDescription(
                "Voicemail caller details, transcript previews "
                        + "and unread reminders"
        );
        channel.setShowBadge(true);

        notifications.createNotificationChannel(channel);

        SharedPreferences preferences = prefs(context);
        String id = preferences.getString("last_id", "");

        JSONObject data;

        try {
            data = new JSONObject(
                    prefs(context).getString(
                            "message:" + id,
                            "{}"
                    )
            );
        } catch (Exception ignored) {
            data = new JSONObject();
        }

        String rawCaller =
                safe(data.optString("caller"), 40);
        String callerName =
                safe(data.optString("person"), 80);
        String businessName =
                safe(data.optString("business"), 90);
        String source =
                safe(data.optString("source"), 40);
        String preview =
                safe(data.optString("preview"), 400);
        boolean privateAi =
                "signalwire_ai_message".equals(source);

        String resolvedContact =
                contactName(
                        context,
                        rawCaller
                );

        if (!resolvedContact.isEmpty()) {
            if (
                    source.equals("spoken_unverified")
                            && !businessName.isEmpty()
            ) {
                businessName =
                        "Caller stated business: "
                                + businessName;
            }

            callerName = resolvedContact;
            source = "contact";
        }

        String phone = PhoneNumberUtils.formatNumber(
                rawCaller,
                java.util.Locale.getDefault().getCountry()
        );

        if (phone == null) phone = rawCaller;

        String title = VoicemailNotificationText.title(
                callerName,
                businessName,
                phone
        );

        String identity = VoicemailNotificationText.identity(
                callerName,
                businessName,
                phone,
                source
        );

        String body = VoicemailNotificationText.metadata(
                data.optInt("duration"),
                count(context),
                reminder,
                privateAi
        );

        String full =
                (identity.isEmpty()
                        ? ""
                        : identity + "\n")
                        + body
                        + "\n\n"
                        + (preview.isEmpty()
                        ? "Open Teltetec to view this message."
                        : "“" + preview + "”");

        PendingIntent openIntent =
                messageAction(
                        context,
                        id,
                        "read"
                );

        Notification publicNotification =
                new Notification.Builder(
                        context,
                        CHANNEL
                )
                        .setSmallIcon(
                                R.drawable
                                        .teltetec_notification_icon
                        )
                        .setContentTitle("Teltetec")
                        .setContentText(
                                "New voicemail"
                                        + " · Unlock to view"
                        )
                        .build();

        Notification.Builder notification =
                new Notification.Builder(
                        context,
                        CHANNEL
                )
                        .setSmallIcon(
                                R.drawable
                                        .teltetec_notification_icon
                        )
                        .setLargeIcon(
                                avatar(
                                        context,
                                        title
                                )
                        )
                        .setColor(0xFF7028DB)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSubText(
                                identity.isEmpty()
                                        ? "Voicemail"
                                        : identity
                        )
                        .setStyle(
                                new Notification
                                        .BigTextStyle()
                                        .bigText(full)
                        )
                        .setCategory(
                                Notification.CATEGORY_MESSAGE
                        )
                        .setVisibility(
                                Notification.VISIBILITY_PRIVATE
                        )
                        .setPublicVersion(
                                publicNotification
                        )
                        .setNumber(
                                count(context)
                        )
                        .setContentIntent(openIntent)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(!alert)
                        .setWhen(
                                System
                                        .currentTimeMillis()
                        )
                        .setShowWhen(true);

        if (!privateAi) {
            notification.addAction(
                    new Notification.Action
                            .Builder(
                            android.R.drawable
                                    .ic_media_play,
                            "Listen",
                            messageAction(
                                    context,
                                    id,
                                    "listen"
                            )
                    )
                            .build()
            );
        }

        notification.addAction(
                new Notification.Action
                        .Builder(
                        android.R.drawable
                                .ic_menu_view,
                        "Read transcript",
                        openIntent
                )
                        .build()
        );

        if (
                rawCaller.matches(
                        "\\+?[0-9 ()-]{7,25}"
                )
        ) {
            notification.addAction(
                    new Notification.Action
                            .Builder(
                            android.R.drawable
                                    .sym_action_call,
                            "Call back",
                            messageAction(
                                    context,
                                    id,
                                    "callback"
                            )
                    )
                            .build()
            );
        }

        try {
            notifications.notify(
                    NOTIFICATION_ID,
                    notification.build()
            );
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void onReceive(
            Context context,
            Intent intent
    ) {
        if (
                intent != null &&
                        "teltetec.mute_reminders"
                                .equals(intent.getAction())
        ) {
            prefs(context)
                    .edit()
                    .putBoolean(
                            "reminders_enabled",
                            false
                    )
                    .apply();

            cancel(context);
            return;
        }

        if (
                count(context) <= 0 ||
                        muted(context)
        ) return;

        if (
                intent != null &&
                        "teltetec.initial"
                                .equals(intent.getAction())
        ) {
            show(context, false);
            schedule(context);
            return;
        }

        if (
                !remindersEnabled(context) ||
                        prefs(context).getInt(
                                "reminder_count",
                                0
                        ) >= reminderLimit(context)
        ) return;

        // During quiet hours nothing is shown, so the reminder is not counted.
        if (quietNow(context)) {
            schedule(context);
            return;
        }

        show(context, true);

        prefs(context)
                .edit()
                .putInt(
                        "reminder_count",
                        prefs(context).getInt(
                                "reminder_count",
                                0
                        ) + 1
                )
                .apply();

        schedule(context);
    }
}
