/*
 * AiCallsExample: TeltetecAiCallsApi used as its caller would, against the stand-in; not one of the tests (Surefire's
 * default includes do not match its name). It signs in as the seeded customer, hands the client a TokenProvider with the
 * account's token, and prints each request's status and body as it comes back, once with a call id the account lacks:
 *   mvn -q test -Dtest=AiCallsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.teltetec.app;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;

public class AiCallsExample {
    @Test public void run() throws Exception {
        AppTest.backend();
        HttpURLConnection login = (HttpURLConnection) new URL("https://api.example/api/auth/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = login.getOutputStream()) {
            out.write("{\"email\":\"casey@example.com\",\"password\":\"casey-pass\"}".getBytes(StandardCharsets.UTF_8));
        }
        String token = new JSONObject(new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("token");

        TeltetecAiCallsApi api = new TeltetecAiCallsApi("https://api.example", () -> token);
        JSONObject settings = print("getSettings", api::getSettings);
        JSONObject change = new JSONObject().put("settings", new JSONObject().put("voice", "polly.Matthew")).put("version", settings.getInt("version"));
        print("saveSettings " + change, done -> api.saveSettings(change, done));
        JSONObject call = print("listCalls", api::listCalls).getJSONArray("calls").getJSONObject(0);
        String id = call.getString("call_id");
        int version = call.getInt("version");
        print("getCall " + id, done -> api.getCall(id, done));
        print("getCall no-such-call", done -> api.getCall("no-such-call", done));
        print("requestHandoff " + id + " takeover, version " + version, done -> api.requestHandoff(id, "takeover", version, done));
        api.close();
    }

    /** Makes one request and prints its status and body when the client's callback hands them over; returns the body. */
    private static JSONObject print(String request, Consumer<TeltetecAiCallsApi.Callback> send) throws InterruptedException {
        BlockingQueue<JSONObject> result = new ArrayBlockingQueue<>(1);
        send.accept((status, body) -> {
            System.out.println(request + "\n  -> " + status + " " + body);
            result.add(body);
        });
        JSONObject body = result.poll(30, TimeUnit.SECONDS);
        if (body == null) throw new AssertionError(request + " had no answer");
        return body;
    }
}
