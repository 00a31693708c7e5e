/* PLACEHOLDER: my plan and cloud storage add-ons (issue 5) replace this file. */
package com.teltetec.app;

final class PlanAccountUi {
    private PlanAccountUi() {}
    static void myPlan(MainActivity a) { a.setup("My plan", true); }
    static void cloudAddons(MainActivity a) { a.setup("Cloud storage", true); }
}
