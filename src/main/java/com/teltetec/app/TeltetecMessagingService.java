/*
 * Handles push messages for the signed-in account and registers this device's push token with the
 * calls API, storing the returned recipient id. Every alert path, and the account clearing in
 * clearAccountAlerts, runs under ALERT_ACCOUNT_LOCK, so a push cannot be posted between a
 * sign-out's clearing steps. A push is shown only if its recipient_id equals the stored
 * push_recipient and an account token is still stored. AI-call, credit, support and screening
 * pushes become notifications, and voicemail pushes are handed to TeltetecReminder.
 */
package com.teltetec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class TeltetecMessagingService extends FirebaseMessagingService {
  /**
   * Shared by register, clearAccountAlerts and every branch of onMessageReceived, so checking the
   * stored token and recipient and then acting on them happens as one step against a concurrent
   * sign-out.
   */
  private static final Object ALERT_ACCOUNT_LOCK = new Object();

  /**
   * The account token is read when the push token arrives and passed to the thread, and register
   * then drops the call if that account has since been replaced or cleared. The network work runs
   * on a new thread rather than on the service's callback thread.
   */
  @Override public void onNewToken(String token) {
    super.onNewToken(token);
    SharedPreferences prefs = accountPrefs(this);
    String accountToken = prefs.getString("token", null);
    new Thread(() -> register(this, accountToken, token)).start();
  }

  private static SharedPreferences accountPrefs(Context context) {
    return context.getSharedPreferences("teltetec", MODE_PRIVATE);
  }

  /**
   * Class-level synchronized, so overlapping registrations from several threads run one at a time.
   * The POST body is {"token": fcmToken}, and only an HTTP 200 reply is read for recipient_id.
   */
  static synchronized void register(Context context, String accountToken, String fcmToken) {
    SharedPreferences prefs = accountPrefs(context);
    // Skips registration when no account is signed in, or when the token captured by the caller no
    // longer matches the stored one.
    if (accountToken == null || !accountToken.equals(prefs.getString("token", null))) return;
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL("https://calls-api.example/api/push/token").openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      conn.setRequestProperty("Authorization", "Bearer " + accountToken);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(new JSONObject().put("token", fcmToken).toString().getBytes(StandardCharsets.UTF_8));
      }
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        String recipient;
        try (InputStream inputStream = conn.getInputStream()) {
          ByteArrayOutputStream response = new ByteArrayOutputStream();
          byte[] chunk = new byte[256];
          int count;
          while ((count = inputStream.read(chunk)) != -1) {
            // Caps the reply at 4096 bytes: if 4000 bytes are buffered and a 256-byte chunk
            // arrives, 4256 exceeds the cap and the method returns without storing a recipient.
            if (response.size() + count > 4096) return;
            response.write(chunk, 0, count);
          }
          // A reply without recipient_id yields an empty string, which the check below treats as
          // nothing to store.
          recipient = new JSONObject(response.toString("UTF-8")).optString("recipient_id", "");
        }
        synchronized (ALERT_ACCOUNT_LOCK) {
          // The token is checked again under the lock because clearAccountAlerts may have removed
          // it while the request was in flight. Without this check, a signed-out device could get
          // its recipient back.
          if (!recipient.isEmpty() && accountToken.equals(prefs.getString("token", null))) {
            prefs.edit().putString("push_recipient", recipient).apply();
          }
        }
      }
    } catch (Exception e) {
      // Network, JSON and HTTP failures are only logged. No retry is made here, and any previously
      // stored recipient is left as it was.
      Log.w("TeltetecPush", "FCM token registration failed", e);
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Takes the alert lock so that no push handler can pass its recipient check halfway through the
   * clearing. Removing token and push_recipient makes every later push fail that check.
   */
  static void clearAccountAlerts(Context context) {
    synchronized (ALERT_ACCOUNT_LOCK) {
      context.stopService(new Intent(context, TeltetecAiCallService.class));
      accountPrefs(context).edit().remove("token").remove("push_recipient").apply();
      TeltetecReminder.clear(context);
      SupportChatUi.clearVisibility();
      SupportChatUi.clearNotifications(context, null);
      NotificationManager manager =
          (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
      if (manager != null) {
        // AI-call notifications are posted under id 8132 with a per-call tag, and a cancel by id
        // alone cannot reach tagged ones. Each active 8132 entry is therefore cancelled with its
        // own tag.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
          if (notification.getId() == 8132) {
            manager.cancel(notification.getTag(), 8132);
          }
        }
        // Screening (8101) and credit-level (8128–8130) notifications are posted without a tag, so
        // cancelling by id removes them.
        manager.cancel(7101);
        manager.cancel(8101);
        manager.cancel(8128);
        manager.cancel(8129);
        manager.cancel(8130);
      }
    }
  }

  /**
   * Creating the channel each time keeps the call simple, because Android updates an existing
   * channel rather than duplicating it. A missing caller falls back to "Unknown caller" in both
   * the intent extra and the text.
   */
  private void showScreeningNotification(RemoteMessage message) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel("teltetec_call_screening",
        "Incoming Teltetec Screening", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Forwarded calls reaching Teltetec screening");
    channel.enableVibration(true);
    manager.createNotificationChannel(channel);
    String caller = message.getData().get("caller");
    String callId = message.getData().get("call_id");
    Intent intent = new Intent(this, MainActivity.class);
    intent.setAction("com.teltetec.app.SCREENING_CALL");
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("teltetec_open_screening", true);
    intent.putExtra("teltetec_screening_caller", caller == null ? "Unknown caller" : caller);
    intent.putExtra("teltetec_screening_call_id", callId);
    // Request code 8101 and FLAG_UPDATE_CURRENT reuse a single PendingIntent and replace its
    // extras. Together with notify id 8101, a new screening push replaces the previous one, so
    // only the latest caller is shown.
    PendingIntent open = PendingIntent.getActivity(this, 8101, intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder = new Notification.Builder(this, "teltetec_call_screening");
    builder.setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle("Teltetec • Call being screened")
        .setContentText(caller == null ? "Unknown caller" : caller)
        .setCategory(Notification.CATEGORY_CALL)
        .setPriority(Notification.PRIORITY_HIGH)
        .setAutoCancel(true).setContentIntent(open);
    manager.notify(8101, builder.build());
  }

  /**
   * Dispatches on the data field "type". Types that match no branch fall through to the final
   * block, where anything other than screening and voicemail types is ignored.
   */
  @Override public void onMessageReceived(RemoteMessage message) {
    if ("ai_call_started".equals(message.getData().get("type"))) {
      synchronized (ALERT_ACCOUNT_LOCK) {
        SharedPreferences prefs = accountPrefs(this);
        String recipient = message.getData().get("recipient_id");
        String callId = message.getData().get("call_id");
        // Rejects pushes for another account's recipient, pushes that arrive while signed out, and
        // call ids that are not exactly 36 characters of lowercase hex digits and hyphens. That
        // pattern bounds what is placed into the deep-link URI below.
        if (recipient == null || !recipient.equals(prefs.getString("push_recipient", null))
            || prefs.getString("token", null) == null || callId == null
            || !callId.matches("[0-9a-f-]{36}")) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("teltetec_ai_calls",
            "AI answering calls", NotificationManager.IMPORTANCE_HIGH));
      PendingIntent open = PendingIntent.getActivity(this, 8132,
          new Intent(this, TeltetecAiLiveActivity.class)
              .setData(android.net.Uri.parse("teltetec://ai/" + callId))
              .putExtra("call_id", callId),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // setTimeoutAfter(660000) removes the notification automatically after 660000 ms, which is
      // 11 minutes.
      Notification notification = new Notification.Builder(this, "teltetec_ai_calls")
          .setSmallIcon(R.drawable.teltetec_notification_icon).setContentTitle("Teltetec AI is answering")
          .setContentText("Tap to listen or take over your call").setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(open)
          .setAutoCancel(true).setTimeoutAfter(660000).build();
      // The tag "ai:" + callId gives each call its own notification under id 8132. A
      // SecurityException from notify is dropped, so the push handler returns without posting.
      try { manager.notify("ai:" + callId, 8132, notification); }
      catch (SecurityException ignored) { }
      }
    } else if ("ai_credit_low".equals(message.getData().get("type"))) {
      synchronized (ALERT_ACCOUNT_LOCK) {
        SharedPreferences prefs = accountPrefs(this);
        String recipient = message.getData().get("recipient_id");
        if (recipient == null || !recipient.equals(prefs.getString("push_recipient", null))
            || prefs.getString("token", null) == null) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel("teltetec_ai_balance",
            "AI minute alerts", NotificationManager.IMPORTANCE_DEFAULT));
        String level = message.getData().get("level");
        // Maps the level to one notification id per level: "empty" gives 8130, "two_minutes" gives
        // 8129, and any other value, including null, gives 8128. A repeated level replaces its own
        // notification, and setOnlyAlertOnce keeps that update silent.
        int notificationId = "empty".equals(level) ? 8130 : "two_minutes".equals(level) ? 8129 : 8128;
        // The request code equals the notification id, so each level keeps a separate
        // PendingIntent to the AI settings screen.
        PendingIntent open = PendingIntent.getActivity(this, notificationId,
            new Intent(this, MainActivity.class).putExtra("open_ai_settings", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "teltetec_ai_balance")
            .setSmallIcon(R.drawable.teltetec_brand_icon)
            .setContentTitle("Teltetec AI minutes")
            .setContentText("empty".equals(level)
                ? "Your AI minutes are used or reserved. Open Teltetec to check your balance."
                : "Your available AI minutes are low. Open Teltetec to view your balance.")
            .setVisibility(Notification.VISIBILITY_PRIVATE).setOnlyAlertOnce(true).setAutoCancel(true)
            .setContentIntent(open).build();
        try { manager.notify(notificationId, notification); }
        catch (SecurityException ignored) { }
      }
    } else if ("support_message".equals(message.getData().get("type"))) {
      synchronized (ALERT_ACCOUNT_LOCK) {
      SharedPreferences prefs = accountPrefs(this);
      String recipient = message.getData().get("recipient_id");
      if (recipient == null || recipient.isEmpty() || prefs.getString("token", null) == null
          || !recipient.equals(prefs.getString("push_recipient", null))) return;
      boolean admin = "admin".equals(message.getData().get("role"));
      String userId = message.getData().get("conversation_user_id");
      // For an admin reply with no conversation_user_id, the recipient itself becomes the
      // conversation key. For a customer it becomes "", which gives the tag "support:".
      if (userId == null || userId.isEmpty()) userId = admin ? recipient : "";
      // No notification is posted while that same conversation is open on screen.
      if (SupportChatUi.isViewing(recipient, userId)) return;
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (manager == null) return;
      NotificationChannel channel = new NotificationChannel("teltetec_support",
          "Teltetec Live Chat", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Support messages while you are away from the conversation");
      channel.enableVibration(true);
      manager.createNotificationChannel(channel);
      Intent intent = new Intent(this, MainActivity.class)
          .setAction("com.teltetec.app.SUPPORT_MESSAGE");
      // Both parts are URI-encoded into the data, so the shared request code 71 still yields a
      // distinct PendingIntent per conversation.
      intent.setData(Uri.parse("teltetec://support/" + Uri.encode(recipient)
          + "/" + Uri.encode(userId)));
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("teltetec_open_support", true)
          .putExtra("teltetec_support_recipient", recipient)
          .putExtra("teltetec_support_user_id", userId);
      PendingIntent open = PendingIntent.getActivity(this, 71, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      String customerName = message.getData().get("sender_name");
      // A blank sender name falls back by role, and it only affects the title when the sender is
      // not an admin.
      if (customerName == null || customerName.trim().isEmpty())
        customerName = admin ? "Teltetec Support" : "Customer";
      Bundle support = new Bundle();
      support.putString("support_message_id", message.getData().get("message_id"));
      Notification notification = new Notification.Builder(this, "teltetec_support")
          .setExtras(support)
          .setSmallIcon(R.drawable.teltetec_notification_icon)
          .setContentTitle(admin ? "Teltetec Support replied" : customerName + " sent a message")
          .setContentText("Tap to open your live conversation")
          .setCategory(Notification.CATEGORY_MESSAGE)
          .setPriority(Notification.PRIORITY_HIGH)
          .setVisibility(Notification.VISIBILITY_PRIVATE)
          .setAutoCancel(true).setContentIntent(open).build();
      // Tagging by conversation user keeps one notification per conversation, and a newer message
      // replaces the older one.
      try { manager.notify("support:" + userId, 7101, notification); }
      catch (SecurityException ignored) { }
      }
    } else {
    String eventType = message.getData().get("type");
    if ("screening_started".equals(eventType)
        || "new_voicemail".equals(eventType)
        || "voicemail_updated".equals(eventType)) {
      synchronized (ALERT_ACCOUNT_LOCK) {
        SharedPreferences prefs = accountPrefs(this);
        String recipient = message.getData().get("recipient_id");
        if (recipient == null || recipient.isEmpty()
            || prefs.getString("token", null) == null
            || !recipient.equals(prefs.getString("push_recipient", null))) return;
        // Screening pushes pass the same recipient and token checks as voicemail pushes, then post
        // a notification instead of going through TeltetecReminder.
        if ("screening_started".equals(eventType)) {
          showScreeningNotification(message);
          return;
        }
        String voicemailId = message.getData().get("voicemail_id");
        String caller = message.getData().get("caller");
        String callerName = message.getData().get("caller_name");
        String nameSource = message.getData().get("name_source");
        String businessName = message.getData().get("business_name");
        int duration = 0;
        try {
          // A missing or non-numeric duration_seconds makes parseInt throw and leaves 0, while a
          // negative value such as "-5" is clamped to 0.
          duration = Math.max(0, Integer.parseInt(message.getData().get("duration_seconds")));
        } catch (Exception ignored) { }
        String transcript = message.getData().get("preview");
        // The same fields go to TeltetecReminder, and voicemail_updated is routed to the update
        // path rather than treated as a new voicemail.
        if ("voicemail_updated".equals(eventType)) {
          TeltetecReminder.updateVoicemail(this, voicemailId, caller, callerName, businessName, nameSource, transcript, duration);
        } else {
          TeltetecReminder.onNewVoicemail(this, voicemailId, caller, callerName, businessName, nameSource, transcript, duration);
        }
      }
    }
    }
  }
}
