// Rules of TeltetecUpdates: which release feed entries and download links are accepted.
package com.teltetec.app;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeltetecUpdatesTest {
    /**
     * Its v42 matches the manifest's versionCode 42, and an apkUrl naming v41 is rejected below.
     */
    static final String URL = "https://release-feed.example/downloads/Teltetec-v42-release.apk";

    /**
     * A fresh manifest that passes every check on each call. Each bad case changes one field,
     * because put replaces the existing value.
     */
    static JSONObject release() throws Exception {
        return new JSONObject().put("versionCode", 42).put("versionName", "0.42.0").put("apkUrl", URL)
            .put("packageName", "com.teltetec.app").put("sha256", "ab".repeat(32));
    }

    @Test public void parseReleaseChecksEveryField() throws Exception {
        TeltetecUpdates.ReleaseInfo info = TeltetecUpdates.parseRelease(release().put("releaseNotes", "Fixes"));
        assertEquals(42, info.code);
        assertEquals("0.42.0", info.version);
        assertEquals(URL, info.url);
        assertEquals("Fixes", info.notes);
        // Without releaseNotes, notes falls back to a fixed sentence.
        assertEquals("A new signed Teltetec update is available.", TeltetecUpdates.parseRelease(release()).notes);
        // Each manifest breaks one rule: versionCode 0, a blank name, a 61-character name, another
        // package, a 62-digit or non-hex digest, a file name for another version, or plain http.
        JSONObject[] bad = {
            release().put("versionCode", 0), release().put("versionName", "  "),
            release().put("versionName", "x".repeat(61)), release().put("packageName", "com.other.app"),
            release().put("sha256", "ab".repeat(31)), release().put("sha256", "zz".repeat(32)),
            release().put("apkUrl", "https://release-feed.example/downloads/Teltetec-v41-release.apk"),
            release().put("apkUrl", "http://release-feed.example/downloads/Teltetec-v42-release.apk")};
        for (JSONObject manifest : bad) {
            // fail runs only when parseRelease returns normally, and an exception of any other
            // type also fails the test.
            try { TeltetecUpdates.parseRelease(manifest); fail(manifest.toString()); }
            catch (IllegalArgumentException expected) {}
        }
    }

    @Test public void safeDownloadUrl() {
        assertTrue(TeltetecUpdates.safeDownloadUrl(URL));
        // The letter case of scheme and host is ignored, and after the version the file name may
        // carry hyphenated letters and digits.
        assertTrue(TeltetecUpdates.safeDownloadUrl("HTTPS://Release-Feed.example/downloads/Teltetec-v7-a-B-9.apk"));
        // Even the default port written out is refused. So are user info, a query, a fragment,
        // percent-escapes, another host, extension or folder, a non-numeric version, another
        // scheme, unparsable text and null.
        String[] rejected = {
            "https://release-feed.example:443/downloads/Teltetec-v42-release.apk",
            "https://user@release-feed.example/downloads/Teltetec-v42-release.apk",
            "https://release-feed.example/downloads/Teltetec-v42-release.apk?x=1",
            "https://release-feed.example/downloads/Teltetec-v42-release.apk#x",
            "https://release-feed.example/downloads/Teltetec-v42-r%65lease.apk",
            "https://other.example/downloads/Teltetec-v42-release.apk",
            "https://release-feed.example/downloads/Teltetec-v42-release.zip",
            "https://release-feed.example/files/Teltetec-v42-release.apk",
            "https://release-feed.example/downloads/Teltetec-vX-release.apk",
            "ftp://release-feed.example/downloads/Teltetec-v42-release.apk", "not a url", null};
        for (String url : rejected) assertFalse(url, TeltetecUpdates.safeDownloadUrl(url));
    }
}
