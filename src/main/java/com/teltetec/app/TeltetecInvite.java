/*
 * Validates invitation codes made of "VOX-" plus 18 hex digits, turns them into share links and
 * pulls them back out of incoming links. Every method returns an empty string, never null, for
 * rejected input, so callers test isEmpty().
 */
package com.teltetec.app;

import android.net.Uri;

import java.util.Locale;

final class TeltetecInvite {
    static String normalize(String value) {
        if (value == null) return "";
        // With upper-casing, " 0123456789abcdef01 " becomes "VOX-0123456789ABCDEF01" through the
        // second match.
        String code = value.trim().toUpperCase(Locale.US);
        if (code.matches("VOX-[0-9A-F]{18}")) return code;
        if (code.matches("[0-9A-F]{18}")) return "VOX-" + code;
        return "";
    }

    static String url(String value) {
        String code = normalize(value);
        // substring(4) drops the "VOX-" prefix, so the link carries only the 18 digits.
        return code.isEmpty() ? "" : "https://invite-host.example/invite/" + code.substring(4);
    }

    static String from(Uri data) {
        try {
            // Any user info, explicit port, query or fragment rejects the link outright, and
            // exceptions while reading it also yield "".
            if (data == null || data.getUserInfo() != null || data.getPort() != -1
                || data.getQuery() != null || data.getFragment() != null) return "";
            String path = data.getPath();
            if ("https".equalsIgnoreCase(data.getScheme())
                && "invite-host.example".equalsIgnoreCase(data.getHost())
                && path != null && path.matches("/invite/[0-9A-Fa-f]{18}")) {
                // substring(8) skips "/invite/"; normalize then adds the prefix and upper-cases.
                return normalize(path.substring(8));
            }
            if ("teltetec".equalsIgnoreCase(data.getScheme())
                && "invite".equalsIgnoreCase(data.getHost())
                && path != null && path.matches("/[0-9A-Fa-f]{18}")) {
                return normalize(path.substring(1));
            }
        } catch (Exception ignored) {}
        return "";
    }
}
