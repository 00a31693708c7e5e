/*
 * Offers to deflect a ringing cellular call to a number supplied by the calls API, so AI can
 * answer it. Checks on the calling thread come first: API level P or later, a ringing call that
 * supports deflection, a stored account token and a readable SIM line number. A background thread
 * then fetches the route and requires the SIM number to match the account's subscriber number.
 * Back on the UI thread, a confirmation dialog is shown, and the call state and account are
 * rechecked both before showing it and when the user confirms.
 */
package com.teltetec.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class TeltetecNativeAi {
  /**
   * callStillEligible is the caller's own test of whether this call should still be offered. It is
   * evaluated only on the UI thread, before the dialog and again on confirm.
   */
  static void request(Activity activity, Call call, BooleanSupplier callStillEligible) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || call.getState() != Call.STATE_RINGING
        || call.getDetails() == null || !call.getDetails().can(Call.Details.CAPABILITY_SUPPORT_DEFLECT)) {
      explain(activity, "Your carrier has not provided redirection for this call. AI can answer calls forwarded to Teltetec; an active cellular call cannot be handed to AI through this phone screen.");
      return;
    }
    SharedPreferences prefs = activity.getSharedPreferences("teltetec", Context.MODE_PRIVATE);
    String token = prefs.getString("token", null);
    // Without a signed-in account the request ends silently, with no explanation dialog.
    if (token == null) return;
    String subscriberNumber;
    try {
      TelecomManager telecom = activity.getSystemService(TelecomManager.class);
      // Follows the call's account handle to its PhoneAccount and takes the scheme-specific part
      // of the subscription address, meaning the number without the "tel:" prefix. A
      // SecurityException from this lookup leads to the explanation below.
      PhoneAccount account = telecom == null ? null
          : telecom.getPhoneAccount(call.getDetails().getAccountHandle());
      Uri subscriberUri = account == null ? null : account.getSubscriptionAddress();
      subscriberNumber = subscriberUri == null ? null : subscriberUri.getSchemeSpecificPart();
    } catch (SecurityException ignored) {
      explain(activity, "Android could not verify the calling SIM for your Teltetec account. Your call stays available.");
      return;
    }
    if (subscriberNumber == null || subscriberNumber.isEmpty()) {
      explain(activity, "Your SIM does not expose a verifiable line number. Use verified call forwarding for AI answering. Your call has not been redirected.");
      return;
    }
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL("https://calls-api.example/api/ai/native-route").openConnection();
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // A non-200 status becomes an IOException, so it shares the single failure dialog with
        // parse and mismatch errors.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("route_unavailable");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
          byte[] chunk = new byte[1024]; int count;
          while ((count = input.read(chunk)) != -1) {
            // Caps the body at 8192 bytes: with 7500 bytes buffered, a full 1024-byte chunk
            // reaches 8524 and aborts the request.
            if (body.size() + count > 8192) throw new IOException("response_too_large");
            body.write(chunk, 0, count);
          }
        }
        JSONObject route = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
        // optString returns "" for a missing key, so a missing target or subscriber fails the
        // checks below rather than throwing here.
        String target = route.optString("target_number");
        String subscriberE164 = route.optString("subscriber_e164");
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The account's number is parsed with region "ZZ", so it must be in + form, and its region
        // is then used to read the SIM number. A SIM that reports only national digits is
        // therefore read as a number in the account's own country.
        Phonenumber.PhoneNumber subscriber = phoneUtil.parse(subscriberNumber,
            phoneUtil.getRegionCodeForNumber(phoneUtil.parse(subscriberE164, "ZZ")));
        // The route is accepted only if the SIM number formats to exactly the account's E.164
        // string and the target is "+", a non-zero digit and then 7 to 14 further digits. That is
        // 9 to 16 characters in all.
        if (!phoneUtil.format(subscriber, PhoneNumberUtil.PhoneNumberFormat.E164).equals(subscriberE164)
            || !target.matches("\\+[1-9]\\d{7,14}")) throw new IOException("line_mismatch");
        activity.runOnUiThread(() -> {
          // The call may have been answered or ended, or the account changed, while the request
          // ran. In those cases the dialog is skipped without any message.
          if (activity.isFinishing() || activity.isDestroyed() || !callStillEligible.getAsBoolean()
              || !token.equals(activity.getSharedPreferences("teltetec", Context.MODE_PRIVATE).getString("token", null))
              || call.getState() != Call.STATE_RINGING) return;
          new AlertDialog.Builder(activity)
              .setTitle("Send this ringing call to Teltetec AI?")
              .setMessage("This uses your AI minutes if the carrier redirects the call and Teltetec accepts it. The app will not claim AI is connected before the provider confirms the call.")
              .setPositiveButton("Request redirection", (dialog, which) -> {
                // Rechecked on tap, because the dialog can stay open after the call stops ringing
                // or the user signs out.
                if (!callStillEligible.getAsBoolean() || call.getState() != Call.STATE_RINGING
                    || !token.equals(activity.getSharedPreferences("teltetec", Context.MODE_PRIVATE).getString("token", null))) return;
                try {
                  // Deflection goes to a tel: URI built from the validated target. A
                  // RuntimeException from the carrier path is reported, and the call stays with
                  // the phone.
                  call.deflect(Uri.fromParts("tel", target, null));
                } catch (RuntimeException ignored) {
                  explain(activity, "The carrier could not redirect this call. Use the normal phone controls.");
                }
              })
              .setNegativeButton("Keep call", null)
              .show();
        });
      } catch (Exception ignored) {
        // Every failure above reaches this single message. The message is skipped if the activity
        // is closing or the account changed during the request.
        activity.runOnUiThread(() -> {
          if (activity.isFinishing() || activity.isDestroyed()
              || !token.equals(activity.getSharedPreferences("teltetec", Context.MODE_PRIVATE).getString("token", null))) return;
          explain(activity, "AI redirection is unavailable. Check that AI answering is enabled and your forwarding line is verified. Your call has not been changed.");
        });
      } finally {
        if (connection != null) connection.disconnect();
      }
    }, "TeltetecAiRoute").start();
  }

  /**
   * The dialog lets the user open MainActivity with open_live_connection set, or dismiss it with
   * "Keep call", which leaves the call untouched.
   */
  private static void explain(Activity activity, String message) {
    new AlertDialog.Builder(activity)
        .setTitle("AI call connection")
        .setMessage(message)
        .setPositiveButton("View active AI calls", (dialog, which) -> activity.startActivity(
            new Intent(activity, MainActivity.class).putExtra("open_live_connection", true)))
        .setNegativeButton("Keep call", null)
        .show();
  }
}
