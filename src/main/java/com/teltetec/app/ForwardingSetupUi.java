/* PLACEHOLDER: the call forwarding set-up flow (issue 9) replaces this file. */
package com.teltetec.app;

final class ForwardingSetupUi {
    private ForwardingSetupUi() {}
    static void open(MainActivity a) { a.setup("Call forwarding", true); }
}
