/* PLACEHOLDER: the owner workspace (issue 8) replaces this file. */
package com.teltetec.app;

import org.json.JSONObject;

final class OwnerWorkspaceUi {
    private OwnerWorkspaceUi() {}
    static void dashboard(MainActivity a) { a.setup("Owner Dashboard", true); }
    static void unlocked(MainActivity a) { a.setup("Owner Dashboard", true); }
    static void userAccounts(MainActivity a) { a.setup("Users", true); }
    static void userDetails(MainActivity a, JSONObject user) { a.setup("User", true); }
    static void editUser(MainActivity a, JSONObject user) { a.setup("Edit user", true); }
    static void signupInfo(MainActivity a) { a.setup("Sign-up", true); }
    static void configuration(MainActivity a) { a.setup("Settings", true); }
    static void administrators(MainActivity a) { a.setup("Admin Team", true); }
    static void report(MainActivity a, JSONObject stats, boolean logs) { a.setup("Reports", true); }
}
