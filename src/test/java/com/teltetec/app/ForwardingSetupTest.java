/* Call forwarding set-up, run through MainActivity against the stand-in backend. */
package com.teltetec.app;

import static com.teltetec.app.AppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForwardingSetupTest {
    /**
     * Starts the backend through AppTest before each test, so every sign-in and request in the
     * flow goes to it.
     */
    @Before public void start() { backend(); }

    /**
     * The SIM operator name is set before the flow is opened, because the flow takes its first
     * carrier from the SIM. An empty name leaves the carrier to be typed in.
     */
    private static MainActivity openFlow(String token, String sim) {
        signedIn(token);
        MainActivity a = main();
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName(sim);
        waitFor(a, "Call forwarding set-up");
        tap(a, "Call forwarding set-up");
        waitFor(a, "Forwarding number");
        return a;
    }

    private static void verifyCarrier(MainActivity a, String name) {
        type(a, "Carrier name", name);
        tap(a, "Verify carrier");
    }

    /**
     * Reads the text that follows the "Carrier" label in the screen's text order. If the label is
     * absent, indexOf gives -1 and this returns the first text instead.
     */
    private static String carrierShown(MainActivity a) {
        List<String> texts = texts(root(a));
        return texts.get(texts.indexOf("Carrier") + 1);
    }

    @Test public void seededLineGoesFromVerifyCarrierToComplete() {
        MainActivity a = openFlow("tok-casey", "T-Mobile");
        assertTrue(texts(root(a)).containsAll(List.of("T-Mobile", "+15557770100")));
        assertTrue(shows(a, "Verify Carrier, in progress"));
        tap(a, "Verify carrier");
        assertTrue(shows(a, "Dial Code, in progress"));
        // Every code embeds the seeded line +15557770100 as 15557770100. Each tap must open the
        // system dialer with '#' percent-encoded, so "##004#" is expected as "tel:%23%23004%23".
        String[][] dials = {{"Dial Unanswered calls", "**61*15557770100#"}, {"Dial Unreachable phone", "**62*15557770100#"},
                {"Dial Busy line", "**67*15557770100#"}, {"Dial All calls", "**21*15557770100#"}, {"Dial reset code", "##004#"}};
        for (String[] dial : dials) {
            assertTrue(dial[1], texts(root(a)).contains(dial[1]));
            tap(a, dial[0]);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, started.getAction());
            assertEquals("tel:" + dial[1].replace("#", "%23"), started.getData().toString());
        }
        // The dial step counts as complete only after all five codes above have been tapped, and
        // only then does confirmation become the step in progress.
        assertTrue(shows(a, "Dial Code, complete"));
        assertTrue(shows(a, "Confirm Activation, in progress"));
        tap(a, "Confirm activation");
        waitFor(a, "Complete, complete");
        assertTrue(shows(a, "Forwarding confirmed"));
        // Once forwarding is confirmed, the dial codes are no longer shown.
        assertFalse(shows(a, "**61*"));
        // The server now holds the line as verified with its carrier, so opening the flow again shows it complete,
        // with that carrier even where the SIM reports none.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("");
        ForwardingSetupUi.open(a);
        waitFor(a, "Call forwarding is on");
        assertTrue(shows(a, "Complete, complete"));
        assertEquals("T-Mobile", carrierShown(a));
    }

    /**
     * Casey's line runs on T-Mobile. Mint runs on that network, so it is accepted with T-Mobile's
     * codes but without a reset, since its reset is empty. Verizon is refused and does not replace
     * the shown carrier. An unknown name falls back to manual set-up with no codes and no help
     * link. Google Fi is accepted but has only its help page.
     */
    @Test public void carrierIsCheckedAgainstTheHostNetwork() {
        MainActivity a = openFlow("tok-casey", "");
        verifyCarrier(a, "mint");
        assertTrue(shows(a, "Mint Mobile help page"));
        assertTrue(texts(root(a)).contains("**61*15557770100#"));
        assertFalse(shows(a, "##004#"));
        tap(a, "Change carrier");
        verifyCarrier(a, "Verizon Wireless");
        assertTrue(shows(a, "Verizon does not run on your line's network (T-Mobile)"));
        assertFalse(carrierShown(a).startsWith("Verizon"));
        assertTrue(shows(a, "Verify Carrier, in progress"));
        verifyCarrier(a, "Acme Wireless");
        assertTrue(shows(a, "Teltetec has no dial codes for Acme Wireless"));
        assertTrue(shows(a, "Manual set-up"));
        assertFalse(shows(a, "Dial Unanswered"));
        assertFalse(shows(a, "help page"));
        tap(a, "Change carrier");
        verifyCarrier(a, "Google Fi");
        assertTrue(shows(a, "Teltetec has no dial codes for Google Fi Wireless"));
        tap(a, "Google Fi Wireless help page");
        assertEquals("https://support.google.com/fi/answer/6201380", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /**
     * A newly created account has no line number. Confirming without dialing therefore fails with
     * the server's phone_number_required error, and the flow stays on the confirm step with its
     * dial buttons still shown.
     */
    @Test public void failedConfirmationKeepsTheCodes() {
        MainActivity a = main();
        tap(a, "Create account");
        type(a, "Display name", "Drew New");
        type(a, "Email", "drew@example.com");
        type(a, "Password", "drew-pass-1");
        tap(a, "Create account");
        waitFor(a, "Call forwarding set-up");
        tap(a, "Call forwarding set-up");
        waitFor(a, "Forwarding number");
        verifyCarrier(a, "T-Mobile");
        tap(a, "Confirm activation");
        waitFor(a, "Not confirmed yet");
        assertTrue(shows(a, "phone_number_required"));
        assertTrue(shows(a, "Confirm Activation, in progress"));
        assertTrue(shows(a, "Dial Unanswered calls"));
        assertTrue(shows(a, "Confirm activation"));
    }
}
