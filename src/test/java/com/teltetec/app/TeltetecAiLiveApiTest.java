// Rules of TeltetecAiLiveApi against the stand-in: the stored-token check, answers and error codes.
package com.teltetec.app;

import static org.junit.Assert.*;

import android.content.Context;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls TeltetecAiLiveApi.request directly. Each test signs in first, because the token passed in
 * is compared with the stored one.
 */
@RunWith(RobolectricTestRunner.class)
public class TeltetecAiLiveApiTest {
    final Context context = AppTest.context();

    /**
     * Returns the thrown message. If the request succeeds instead, it throws AssertionError, so an
     * error that never comes fails the test.
     */
    static String error(Context context, String token, String method, String path, JSONObject body) {
        try { TeltetecAiLiveApi.request(context, token, method, path, body); }
        catch (Exception e) { return e.getMessage(); }
        throw new AssertionError("no error for " + method + " " + path);
    }

    @Test public void requestsForTheStoredAccount() throws Exception {
        AppTest.backend();
        AppTest.signedIn("tok-casey");
        JSONObject calls = TeltetecAiLiveApi.request(context, "tok-casey", "GET", "/api/ai/live", null);
        assertEquals("7001c0de-5a1e-4c0d-9e11-00000000d5a1", calls.getJSONArray("calls").getJSONObject(0).getString("call_id"));
        JSONObject takeover = new JSONObject().put("action", "takeover");

        // A token that is no longer the stored one is refused before anything is sent.
        AppTest.signedIn("tok-owner");
        assertEquals("account_changed", error(context, "tok-casey", "POST", "/api/ai/live/7001c0de-5a1e-4c0d-9e11-00000000d5a1/control", takeover));
        // A null token is refused the same way.
        assertEquals("account_changed", error(context, null, "GET", "/api/ai/live", null));
        AppTest.signedIn("tok-casey");
        assertEquals("ai", TeltetecAiLiveApi.request(context, "tok-casey", "GET", "/api/ai/live/7001c0de-5a1e-4c0d-9e11-00000000d5a1", null).getString("phase"));

        assertEquals("human", TeltetecAiLiveApi.request(context, "tok-casey", "POST", "/api/ai/live/7001c0de-5a1e-4c0d-9e11-00000000d5a1/control", takeover).getString("phase"));
        // The first takeover moved the call to human, so a second takeover is refused.
        assertEquals("invalid_phase", error(context, "tok-casey", "POST", "/api/ai/live/7001c0de-5a1e-4c0d-9e11-00000000d5a1/control", takeover));
        assertEquals("not_found", error(context, "tok-casey", "GET", "/api/ai/live/call-0000", null));
        // An error answer without a JSON body (a HEAD answer has none) gives the status.
        assertEquals("http_404", error(context, "tok-casey", "HEAD", "/api/ai/live/call-0000", null));
        // This token matches the stored one and passes the local check. The server does not know
        // it, so the server refuses it.
        AppTest.signedIn("tok-unknown");
        assertEquals("unauthorized", error(context, "tok-unknown", "GET", "/api/ai/live", null));
    }
}
