/* PLACEHOLDER: the live connection, phone screen and screening screens (issue 6) replace this file. */
package com.teltetec.app;

final class CallScreensUi {
    private CallScreensUi() {}
    static void liveConnection(MainActivity a) { a.setup("Live connection", true); }
    static void phoneScreen(MainActivity a) { a.setup("Teltetec Phone Screen", true); }
    static void screening(MainActivity a, String caller, String callId) { a.setup("Call screening", true); }
}
