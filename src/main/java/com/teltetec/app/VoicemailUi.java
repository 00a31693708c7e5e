/* PLACEHOLDER: the voicemail screens (issue 4) replace this file. */
package com.teltetec.app;

final class VoicemailUi {
    private VoicemailUi() {}
    static void inbox(MainActivity a) { a.setup("Voicemail", true); }
    static void open(MainActivity a, String id, String action) { a.setup("Voicemail", true); }
    static void trash(MainActivity a) { a.setup("Trash", true); }
    static void cloud(MainActivity a) { a.setup("Cloud voicemails", true); }
    static void storage(MainActivity a) { a.setup("Data & storage", true); }
    static void spam(MainActivity a) { a.setup("Spam protection", true); }
}
