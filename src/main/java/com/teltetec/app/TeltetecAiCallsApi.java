/*
 * Asynchronous JSON client for the AI settings and call endpoints. Each public method validates
 * its arguments on the caller's thread and passes a method, path and optional body to request.
 * Requests run one at a time, in submission order, on a single worker thread. A fresh token is
 * fetched from the TokenProvider for every request. The Callback receives the HTTP status and a
 * parsed body on that worker thread. Failures never throw; they arrive as a body holding an error
 * field. After close, the executor accepts no new work.
 */
package com.teltetec.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class TeltetecAiCallsApi {
    public interface TokenProvider { String getToken() throws Exception; }
    /**
     * status is 0 when the request failed before a response code was read.
     */
    public interface Callback { void onResult(int status, JSONObject body); }

    private final String baseUrl;
    private final TokenProvider tokens;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public TeltetecAiCallsApi(String apiBaseUrl, TokenProvider tokenProvider) {
        if (apiBaseUrl == null || !apiBaseUrl.startsWith("https://")) throw new IllegalArgumentException("HTTPS required");
        baseUrl = apiBaseUrl.replaceAll("/+$", "");
        tokens = tokenProvider;
    }

    public void getSettings(Callback callback) { request("GET", "/v1/ai/settings", null, callback); }
    public void saveSettings(JSONObject settings, Callback callback) { request("PUT", "/v1/ai/settings", settings, callback); }
    public void listCalls(Callback callback) { request("GET", "/v1/calls", null, callback); }
    public void getCall(String id, Callback callback) { request("GET", "/v1/calls/" + safeId(id), null, callback); }
    public void requestHandoff(String id, String action, int version, Callback callback) {
        // Only these six actions are accepted. Anything else throws immediately, so no request is
        // queued.
        if (!"takeover".equals(action) && !"return_to_ai".equals(action) && !"listen".equals(action)
                && !"stop_listening".equals(action) && !"voicemail".equals(action) && !"end".equals(action)) {
            throw new IllegalArgumentException("Unsupported action");
        }
        JSONObject body = new JSONObject();
        // JSONObject.put declares a checked JSONException, which is rethrown unchecked here.
        try { body.put("action", action); body.put("version", version); } catch (Exception e) { throw new IllegalStateException(e); }
        request("POST", "/v1/calls/" + safeId(id) + "/actions", body, callback);
    }

    private static String safeId(String id) {
        // Accepts 1 to 100 letters, digits, underscores or hyphens, so the id cannot add slashes,
        // dots or query characters to the path.
        if (id == null || !id.matches("[a-zA-Z0-9_-]{1,100}")) throw new IllegalArgumentException("Invalid call ID");
        return id;
    }

    private void request(String method, String path, JSONObject body, Callback callback) {
        executor.execute(() -> {
            HttpURLConnection connection = null;
            int status = 0;
            JSONObject result;
            try {
                String token = tokens.getToken();
                // A missing or empty token jumps to the catch block before any connection opens,
                // so the callback gets status 0.
                if (token == null || token.isEmpty()) throw new IllegalStateException("Missing authenticated token");
                connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = connection.getResponseCode();
                // From status 400 upward the body comes from the error stream, which may be null;
                // in that case the body stays empty.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                StringBuilder text = new StringBuilder();
                if (stream != null) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                        for (String line; (line = reader.readLine()) != null;) {
                            // The size check runs before each append, so the text can pass 256 KiB
                            // by at most one line before the request fails. readLine drops line
                            // breaks, which JSON parsing does not need.
                            if (text.length() > 256 * 1024) throw new IllegalStateException("Response too large");
                            text.append(line);
                        }
                    }
                }
                // An empty body becomes an empty JSONObject rather than a parse failure.
                result = new JSONObject(text.length() == 0 ? "{}" : text.toString());
            } catch (Exception ignored) {
                // Covers token, network, oversize and non-JSON failures alike. status keeps the
                // real code if the failure came after getResponseCode, otherwise 0.
                result = new JSONObject();
                try { result.put("error", "network_or_auth_error"); } catch (Exception shouldNotHappen) { }
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Runs on the executor thread, so UI work must be posted to the main thread by the
            // callback.
            if (callback != null) callback.onResult(status, result);
        });
    }

    public void close() { executor.shutdown(); }
}
