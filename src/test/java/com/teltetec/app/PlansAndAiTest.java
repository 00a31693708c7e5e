/* Plans, purchases and the AI answering account, run through the app against the stand-in backend. */
package com.teltetec.app;

import static com.teltetec.app.AppTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives MainActivity through the AppTest helpers against the backend that start() launches before
 * each test. Google Play billing cannot be reached in these runs, so every purchase path is
 * expected to end in the unavailable message.
 */
@RunWith(RobolectricTestRunner.class)
public class PlansAndAiTest {
    /**
     * The exact wording the app shows as a toast and as screen text when Play billing cannot be
     * reached. Both the waitFor calls and the toast checks compare against it.
     */
    private static final String UNAVAILABLE = "Google Play is unavailable. Try again.";

    /**
     * A fresh backend for each test keeps account changes made by one test, such as saved AI
     * settings or handoffs, out of the others.
     */
    @Before public void start() { backend(); }

    /**
     * Signs in with the given token and opens the AI answering screen. It waits for the usage
     * entry, so every caller starts from a loaded AI overview.
     */
    private static MainActivity ai(String token) {
        signedIn(token);
        MainActivity activity = main();
        tap(activity, "AI answering");
        waitFor(activity, "AI Usage & Balance");
        return activity;
    }

    /** Taps a purchase action and expects it to end in Play's unavailable message, once per toast it raises. */
    private static void endsUnavailable(MainActivity activity, String action, int toasts) {
        // The count is taken before the tap so that until waits for exactly the expected number of
        // new toasts. Checking only the latest toast text could match a toast raised earlier.
        int before = ShadowToast.shownToastCount();
        tap(activity, action);
        until(() -> ShadowToast.shownToastCount() == before + toasts);
        assertEquals(UNAVAILABLE, ShadowToast.getTextOfLatestToast());
    }

    @Test public void plansOverviewTierAndCompare() {
        signedIn("tok-casey");
        MainActivity a = main();
        tap(a, "Plans");
        // Waiting for the Play message and then the trial line ensures that both the store query
        // and the plan data have finished before the texts are read.
        waitFor(a, UNAVAILABLE);
        waitFor(a, "Trial active until ");
        List<String> shown = texts(root(a));
        // texts() returns the labels in view order, so the current plan's name and usage are the
        // two entries right after this header.
        int current = shown.indexOf("YOUR CURRENT PLAN");
        // Casey pays for Plus, and the active Premium trial makes Premium the current plan until it ends.
        assertEquals("Premium", shown.get(current + 1));
        // The usage text must give both minute counts with one decimal place against a 150-minute
        // limit, followed by at least one further line.
        assertTrue(shown.get(current + 2), shown.get(current + 2).matches("Recording: \\d+\\.\\d / 150 min\nTranscription: \\d+\\.\\d / 150 min\n.*"));
        // Without store prices the list prices stay, marked for the footnote.
        assertTrue(shown.containsAll(List.of("$4.99/mo*", "$7.99/mo*", "$12.99/mo*")));
        // Plans, AI minutes and storage plans are each restored.
        endsUnavailable(a, "Restore purchases", 3);

        // The Premium detail page queries Play again on its own. Its Check again button retries
        // the query, and the retry ends the same way.
        tap(a, "Premium plan. See all features");
        waitFor(a, UNAVAILABLE);
        assertTrue(shows(a, "Advanced voicemail experience") && shows(a, "Check again"));
        tap(a, "Check again");
        waitFor(a, UNAVAILABLE);
        // settle lets the queued view changes run after Back, before the screen is checked.
        a.onBackPressed();
        settle();
        assertTrue(shows(a, "Choose your plan"));

        // The compare page is shown without a store query, so it can be checked right after the
        // tap. The asterisk points to a footnote on that page.
        tap(a, "Compare all features");
        assertTrue(shows(a, "Every plan, clearly explained") && shows(a, "90-day recovery for eligible backups*"));
        a.onBackPressed();
        settle();
        assertTrue(shows(a, "Choose your plan"));
    }

    @Test public void myPlanRowsForCustomerAndOwner() {
        signedIn("tok-casey");
        MainActivity a = main();
        tap(a, "Plans");
        // The page is read only after the Features heading appears, because the rows depend on the
        // loaded account.
        tap(a, "View my plan & usage");
        waitFor(a, "Features");
        // The active Premium trial includes call recording, which Casey's paid Plus plan does not.
        assertTrue(texts(root(a)).containsAll(List.of("Premium", "Google Play subscription", "✓  Visual voicemail inbox",
                "✓  Call recording", "◷  Call screening  •  In development",
                "＋  AI answering and assistance  •  Separate AI minutes", "Manage subscription")));

        // Signing in again with the owner token and opening a new activity shows owner access.
        // There is no Play subscription behind it, so the manage button must be absent.
        signedIn("tok-owner");
        MainActivity o = main();
        tap(o, "Plans");
        tap(o, "View my plan & usage");
        waitFor(o, "Features");
        List<String> shown = texts(root(o));
        assertTrue(shown.containsAll(List.of("Ultimate Owner", "Owner access included", "✓  Call recording",
                "✓  AI answering and assistance  •  Unlimited owner allowance")));
        assertFalse(shown.contains("Manage subscription"));
    }

    @Test public void aiSettingsSavedAndTooLongRefused() {
        // The AI-minutes-low notification's extra opens the settings.
        signedIn("tok-casey");
        // Starting with this extra skips the overview and opens the settings form directly.
        MainActivity a = main(new Intent(context(), MainActivity.class).putExtra("open_ai_settings", true));
        waitFor(a, "Save AI Settings");
        // The field is found by its hint text. 1501 characters is over the limit, and the refusal
        // appears at once, with no wait for a server answer.
        type(a, "Example: Ask for", "x".repeat(1501));
        tap(a, "Save AI Settings");
        assertTrue(shows(a, "Shorten your instructions before saving."));

        // The trailing spaces are removed on save, which the reload below confirms.
        type(a, "Example: Ask for", "Ask whether the call is urgent.  ");
        // The voice choice is a radio button found by its label.
        find(root(a), "Matthew").performClick();
        tap(a, "Save AI Settings");
        waitFor(a, "Saved to your account.");

        // Leaving and reopening the form reloads it from the account, so the checks below see the
        // saved values and not the text still in the field.
        tap(a, "Back to AI Overview");
        tap(a, "AI Settings, Voice & Instructions");
        waitFor(a, "Save AI Settings");
        assertEquals("Ask whether the call is urgent.", ((EditText) find(root(a), "Example: Ask for")).getText().toString());
        assertTrue(((RadioButton) find(root(a), "Matthew")).isChecked());
        assertFalse(((RadioButton) find(root(a), "Joanna")).isChecked());
    }

    @Test public void aiUsageForOwnerAndCustomer() {
        MainActivity owner = ai("tok-owner");
        assertTrue(shows(owner, "Unlimited owner AI minutes"));
        tap(owner, "AI Usage & Balance");
        waitFor(owner, "Owner AI allowance");
        assertTrue(shows(owner, "Unlimited AI minutes") && shows(owner, "No top-up purchase is required."));

        MainActivity casey = ai("tok-casey");
        tap(casey, "AI Usage & Balance");
        // 1800 s is 30.0 minutes purchased, and 240 s used is 4.0 minutes, which leaves the 26.0
        // shown. The included balance is zero.
        waitFor(casey, "Available AI minutes");
        // 1800 purchased seconds less 240 used.
        assertTrue(shows(casey, "26.0 minutes") && shows(casey, "Included balance: 0.0 min\nPurchased balance: 30.0 min"));
    }

    @Test public void topUpsAndStoragePlansEndInPlayUnavailable() {
        MainActivity a = ai("tok-casey");
        tap(a, "AI Minutes & Top-ups");
        waitFor(a, UNAVAILABLE);
        // With no store prices, the fixed reference pack prices are shown instead.
        assertTrue(shows(a, "US reference packs: 10 min $4.99 · 25 min $9.99 · 60 min $24.99"));
        // Checking pending purchases raises one toast, unlike the plans page's restore, which
        // raised one for each of its three purchase kinds.
        endsUnavailable(a, "Check Pending Purchases", 1);
        a.onBackPressed();
        waitFor(a, "AI Usage & Balance");

        MainActivity b = main();
        tap(b, "Plans");
        // The storage page shows usage from the account first and the Play result after it, so it
        // waits for both before tapping.
        tap(b, "Cloud storage · Separate add-on");
        waitFor(b, "used of 1.0 GB");
        waitFor(b, UNAVAILABLE);
        endsUnavailable(b, "5 GB storage", 1);
        endsUnavailable(b, "Restore purchases", 1);
    }

    @Test public void aiCallsApiSettingsCallsAndHandoff() throws Exception {
        // Collects each callback's status and body, so the test can wait for every answer with a
        // timeout. poll returns null on a timeout, and the indexing that follows then fails the
        // test.
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        TeltetecAiCallsApi.Callback callback = (status, body) -> results.add(new Object[]{status, body});
        // The constructor refuses a plain http base address. The https address, even with a
        // trailing slash, is accepted.
        assertThrows(IllegalArgumentException.class, () -> new TeltetecAiCallsApi("http://calls-api.example", () -> "tok-casey"));
        TeltetecAiCallsApi api = new TeltetecAiCallsApi("https://calls-api.example/", () -> "tok-casey");

        api.getSettings(callback);
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertEquals(200, result[0]);
        assertEquals("polly.Joanna", ((JSONObject) result[1]).getJSONObject("settings").getString("voice"));

        api.listCalls(callback);
        result = results.poll(10, TimeUnit.SECONDS);
        JSONObject call = ((JSONObject) result[1]).getJSONArray("calls").getJSONObject(0);
        String id = call.getString("call_id");
        // The version read from the list is sent with the handoff. After a successful handoff,
        // that old version gets a 409 answer.
        int version = call.getInt("version");

        api.requestHandoff(id, "takeover", version, callback);
        result = results.poll(10, TimeUnit.SECONDS);
        assertEquals(200, result[0]);
        assertEquals("human", ((JSONObject) result[1]).getJSONObject("call").getString("phase"));
        // The version has moved on, so the same version again is stale.
        api.requestHandoff(id, "return_to_ai", version, callback);
        assertEquals(409, results.poll(10, TimeUnit.SECONDS)[0]);

        // An action outside the known set and a call id with path characters both throw before any
        // request is made.
        assertThrows(IllegalArgumentException.class, () -> api.requestHandoff(id, "transfer", version + 1, callback));
        assertThrows(IllegalArgumentException.class, () -> api.getCall("../admin", callback));
        // Neither refused call reached the callback, so the queue stays empty for half a second.
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
        api.close();
    }
}
