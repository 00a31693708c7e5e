/*
 * The call screens MainActivity hosts: the live connection (a TeltetecLiveCallView released when
 * its page leaves the window), the Teltetec Phone Screen settings (default Phone app role) and the
 * screen a screening push opens, each with a way to the active AI calls.
 */
package com.teltetec.app;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

final class CallScreensUi {
    private CallScreensUi() {}

    static void liveConnection(MainActivity a) {
        a.tab = "Call";
        a.setup("Live connection", true);
        a.rememberScreen(() -> liveConnection(a));
        a.info("Receive Teltetec calls on this phone while this screen is open.");
        TeltetecLiveCallView view = new TeltetecLiveCallView(a, "https://teltetec-api.example", a.token);
        // The screen is left when its page is replaced or the activity goes: release the receiver then.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) { view.stopReceiver(); }
        });
        a.body.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(420)));
        a.button("Active AI calls", () -> activeCalls(a, null));
    }

    static void phoneScreen(MainActivity a) {
        a.tab = "Profile";
        a.setup("Teltetec Phone Screen", true);
        a.rememberScreen(() -> phoneScreen(a));
        boolean held = TeltetecPhoneRole.held(a);
        a.card(held ? "Teltetec is your Phone app" : "Teltetec is not your Phone app",
                held ? "Calls ring on the Teltetec call screen, where AI can answer them."
                        : "Make Teltetec your default Phone app to answer calls on the Teltetec call screen.", null);
        if (!held) a.button("Make Teltetec your Phone app", () -> TeltetecPhoneRole.request(a));
    }

    static void screening(MainActivity a, String caller, String callId) {
        a.tab = "Call";
        a.setup("Call screening", true);
        a.rememberScreen(() -> screening(a, caller, callId));
        a.card("Teltetec is screening a call", caller == null || caller.isEmpty() ? "Unknown caller" : caller, null);
        a.info("Teltetec AI is answering this forwarded call. Open your active AI calls to listen or take over.");
        a.button("Active AI calls", () -> activeCalls(a, callId));
    }

    private static void activeCalls(MainActivity a, String callId) {
        Intent intent = new Intent(a, TeltetecAiLiveActivity.class);
        if (callId != null) intent.putExtra("call_id", callId);
        a.startActivity(intent);
    }
}
