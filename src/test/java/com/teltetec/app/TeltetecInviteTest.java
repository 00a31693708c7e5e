// Rules of TeltetecInvite: invitation codes, share links and codes read back from incoming links.
package com.teltetec.app;

import static org.junit.Assert.*;

import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeltetecInviteTest {
    static final String CODE = "VOX-0123456789ABCDEF01";

    @Test public void normalizeAndUrl() {
        // Spaces are trimmed and hex digits upper-cased, and a bare 18-digit code gains the VOX-
        // prefix.
        assertEquals(CODE, TeltetecInvite.normalize(" 0123456789abcdef01 "));
        assertEquals(CODE, TeltetecInvite.normalize("vox-0123456789abcdef01"));
        // Every invalid input, null included, gives an empty string rather than an exception.
        // Seventeen digits, a non-hex G and a foreign prefix all fail.
        assertEquals("", TeltetecInvite.normalize("0123456789ABCDEF0"));
        assertEquals("", TeltetecInvite.normalize("VOX-0123456789ABCDEF0G"));
        assertEquals("", TeltetecInvite.normalize("REF-0123456789ABCDEF01"));
        assertEquals("", TeltetecInvite.normalize(null));
        // The link carries only the 18 digits, upper-cased and without the prefix, and an invalid
        // code yields no link at all.
        assertEquals("https://invite-host.example/invite/0123456789ABCDEF01", TeltetecInvite.url("vox-0123456789abcdef01"));
        assertEquals("", TeltetecInvite.url("nope"));
    }

    @Test public void codeFromIncomingLinks() {
        assertEquals(CODE, TeltetecInvite.from(Uri.parse(TeltetecInvite.url(CODE))));
        // The letter case of scheme and host is ignored, and lower-case digits in the path come
        // back upper-cased.
        assertEquals(CODE, TeltetecInvite.from(Uri.parse("HTTPS://Invite-Host.example/invite/0123456789abcdef01")));
        assertEquals(CODE, TeltetecInvite.from(Uri.parse("teltetec://invite/0123456789abcdef01")));
        // Each rejected link differs from an accepted one in a single detail: plain http, another
        // host, a port, user info, a query, a fragment, the prefix written in the path, another
        // path, a short code, or another custom-scheme host.
        String[] rejected = {
            "http://invite-host.example/invite/0123456789ABCDEF01",
            "https://other.example/invite/0123456789ABCDEF01",
            "https://invite-host.example:8443/invite/0123456789ABCDEF01",
            "https://user@invite-host.example/invite/0123456789ABCDEF01",
            "https://invite-host.example/invite/0123456789ABCDEF01?ref=x",
            "https://invite-host.example/invite/0123456789ABCDEF01#x",
            "https://invite-host.example/invite/VOX-0123456789ABCDEF01",
            "https://invite-host.example/join/0123456789ABCDEF01",
            "teltetec://invite/0123456789ABCDEF0",
            "teltetec://other/0123456789ABCDEF01"};
        for (String link : rejected) assertEquals(link, "", TeltetecInvite.from(Uri.parse(link)));
        assertEquals("", TeltetecInvite.from(null));
    }
}
