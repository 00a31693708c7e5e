/*
 * Sends one authenticated JSON request to the live-call API and returns the parsed body. The token
 * must equal the stored one both before connecting and after the response, otherwise the call
 * throws IOException("account_changed"), so a reply meant for a previous account is never
 * returned. Redirects and caches are off, and bodies over 32768 bytes throw. An error status
 * throws IOException carrying the server's error field or "http_" plus the status. Callers compare
 * these message strings.
 */
package com.teltetec.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class TeltetecAiLiveApi {
  static JSONObject request(Context context, String token, String method, String path, JSONObject body) throws Exception {
    if (token == null || !token.equals(context.getSharedPreferences("teltetec", Context.MODE_PRIVATE).getString("token", null))) throw new IOException("account_changed");
    HttpURLConnection connection = (HttpURLConnection) new URL("https://live-api.example" + path).openConnection();
    try {
      connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
      connection.setRequestMethod(method); connection.setRequestProperty("Authorization", "Bearer " + token); connection.setUseCaches(false);
      if (body != null) { connection.setRequestProperty("Content-Type", "application/json"); connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
      int status = connection.getResponseCode();
      try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream(); ByteArrayOutputStream value = new ByteArrayOutputStream()) {
        // The limit is checked before each write, so the buffer never holds more than 32768 bytes.
        if (input != null) { byte[] buffer = new byte[2048]; int read; while ((read = input.read(buffer)) != -1) { if (value.size() + read > 32768) throw new IOException("response_too_large"); value.write(buffer, 0, read); } }
        // A body that is not a JSON object, including an empty one, throws JSONException here;
        // with an error status it throws IOException "http_" plus the status instead.
        JSONObject payload;
        try { payload = new JSONObject(value.toString(StandardCharsets.UTF_8.name())); }
        catch (JSONException e) { if (status >= 400) throw new IOException("http_" + status); throw e; }
        if (status >= 400) throw new IOException(payload.optString("error", "http_" + status));
        if (!token.equals(context.getSharedPreferences("teltetec", Context.MODE_PRIVATE).getString("token", null))) throw new IOException("account_changed");
        return payload;
      }
    } finally { connection.disconnect(); }
  }
}
