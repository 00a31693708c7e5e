package com.teltetec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Update checks; this build defers updates to Google Play. */
public final class TeltetecUpdates {
    /**
     * Only parseRelease builds this, after every field passes its checks.
     */
    static final class ReleaseInfo {
        final int code;
        final String version;
        final String url;
        final String notes;
        ReleaseInfo(int code, String version, String url, String notes) {
            this.code = code; this.version = version; this.url = url; this.notes = notes;
        }
    }

    /**
     * In both check and the failure path of runCheck, available false comes with empty version and
     * URL strings.
     */
    public interface Result {
        void done(boolean available, String version, String downloadUrl, String message);
    }

    /**
     * One preferences file holds both "auto" and "notified_version", so clearing it resets both.
     */
    private static final String PREF = "teltetec_updates";
    private static final String CHANNEL = "teltetec_app_updates";

    /**
     * Returns true when the flag has never been written.
     */
    static boolean enabled(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("auto", true);
    }

    static void setEnabled(Context c, boolean on) {
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("auto", on).apply();
        schedule(c);
    }

    static int versionCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // From API 28 the long code is cast to int, which keeps only its low 32 bits. Any
            // lookup failure returns 0, so every positive feed code would then count as newer.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    static String versionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Ignores the context and userInitiated, and calls the callback synchronously on the caller's
     * thread.
     */
    static void check(Context c, boolean userInitiated, Result result) {
        if (result != null) result.done(false, "", "", "Google Play manages updates for this build.");
    }

    private static final String API = "https://release-feed.example/app-update.json";

    private static void runCheck(Context c, Result result) {
        boolean available = false;
        // The message starts as the failure text, so every path that does not reach the success
        // assignment reports it.
        String version = "", url = "", message = "Unable to check for updates. Check your connection and try again.";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(API).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Teltetec-Android-Updater/0.327.0");
            // Redirects are not followed, so a 3xx response fails the status test below and ends
            // with the generic failure message.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new java.io.IOException("The website release feed is unavailable");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                int count;
                // The cap is 16 * 1024 = 16384 bytes; with 14000 bytes buffered, a 4096-byte read
                // gives 18096 and throws before the write.
                while ((count = stream.read(chunk)) != -1) {
                    // Reject unexpectedly large responses before buffering them in full.
                    if (buffer.size() + count > 16 * 1024) throw new java.io.IOException("Update response too large");
                    buffer.write(chunk, 0, count);
                }
            }
            // The body is decoded as UTF-8. JSON errors and the IllegalArgumentException from
            // parseRelease both land in the catch.
            ReleaseInfo release = parseRelease(new org.json.JSONObject(buffer.toString(StandardCharsets.UTF_8.name())));
            int latest = release.code;
            version = release.version;
            url = release.url;
            // The comparison is strict: with a feed code of 42, an installed 41 is reported as
            // available, while an installed 42 gets the up-to-date message.
            available = latest > versionCode(c);
            message = available ? release.notes
                    : "You're using the latest available Teltetec version.";
            if (available) notifyUpdate(c, latest, version);
        } catch (Exception ignored) {
            // Any failure reports the generic connection message.
            message = "Unable to check for updates. Check your connection and try again.";
        } finally {
            if (connection != null) connection.disconnect();
        }
        // This runs after the finally block, on the thread that called runCheck, once per call.
        if (result != null) result.done(available, version, url, message);
    }

    static ReleaseInfo parseRelease(org.json.JSONObject manifest) {
        int code = manifest.optInt("versionCode", 0);
        String name = manifest.optString("versionName", "");
        String url = manifest.optString("apkUrl", "");
        // Needs a positive code, a non-blank name of at most 60 chars, the exact package name, a
        // 64-hex sha256 (only its format is checked here) and a URL that passes safeDownloadUrl.
        // The path must also carry the same code: with code 42 it must start
        // "/downloads/Teltetec-v42-", so "/downloads/Teltetec-v41-x.apk" is rejected. URI.create is
        // reached only after safeDownloadUrl has parsed the URL.
        if (code <= 0 || name.isBlank() || name.length() > 60 || !"com.teltetec.app".equals(manifest.optString("packageName"))
                || !manifest.optString("sha256").matches("[a-fA-F0-9]{64}") || !safeDownloadUrl(url)
                || !java.net.URI.create(url).getPath().startsWith("/downloads/Teltetec-v" + code + "-")) {
            throw new IllegalArgumentException("Invalid website release information");
        }
        // When releaseNotes is missing, the fixed default text is used.
        return new ReleaseInfo(code, name, url, manifest.optString("releaseNotes",
                "A new signed Teltetec update is available."));
    }

    static boolean safeDownloadUrl(String value) {
        try {
            java.net.URI uri = new java.net.URI(value);
            // Accepts only https to that host on the default port, with no user info, query or
            // fragment. Requiring the raw path to equal the decoded path rejects any
            // percent-encoded character. A null or malformed value throws inside the try and
            // returns false.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "release-feed.example".equalsIgnoreCase(uri.getHost())
                    && uri.getPort() == -1
                    && uri.getUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && uri.getPath() != null
                    && uri.getRawPath().equals(uri.getPath())
                    && uri.getPath().matches("/downloads/Teltetec-v[0-9]+-[A-Za-z0-9-]+\\.apk");
        } catch (Exception ignored) { return false; }
    }

    static void openPlayStore(Context c) {
        String pkg = c.getPackageName();
        String marketParams = "details?id=" + pkg;
        try {
            // Both links use the same details?id query. An ActivityNotFoundException on the market
            // link falls back to the web link.
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + marketParams)));
        } catch (ActivityNotFoundException e) {
            try {
                c.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/" + marketParams)));
            } catch (ActivityNotFoundException e2) {
                // Reached only when neither link has a handler.
                android.widget.Toast.makeText(c, "Google Play unavailable", android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Opens the Play Store listing; the given URL is ignored. */
    static void openDownload(Context c, String url) {
        openPlayStore(c);
    }

    private static void notifyUpdate(Context c, int latest, String version) {
        SharedPreferences prefs = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Notify once per version, and only when notifications are permitted.
        if (prefs.getInt("notified_version", 0) < latest && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || c.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
            NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Creating a channel with an existing id leaves it in place, so repeating this
                // call on each notification is harmless.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, "App updates",
                        NotificationManager.IMPORTANCE_DEFAULT));
                // Request code 7500 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                // refreshes its extras. CLEAR_TOP brings an existing MainActivity to the front.
                PendingIntent open = PendingIntent.getActivity(c, 7500,
                        new Intent(c, MainActivity.class).putExtra("teltetec_open_updates", true)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder builder = new Notification.Builder(c, CHANNEL);
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle("Teltetec update available")
                        .setContentText("Version " + version + " is ready. Open Teltetec \u2192 Settings \u2192 App Updates.")
                        .setContentIntent(open).setAutoCancel(true);
                try {
                    manager.notify(7500, builder.build());
                    // The version is recorded only after notify succeeds, so a SecurityException
                    // leaves it unchanged and a later check tries again.
                    prefs.edit().putInt("notified_version", latest).apply();
                } catch (SecurityException ignored) {
                }
            }
        }
    }

    static void schedule(Context c) {
    }

    /** Worker that runs a single update check. */
    public static final class BackgroundCheck extends androidx.work.Worker {
        public BackgroundCheck(android.content.Context c, androidx.work.WorkerParameters p) {
            super(c, p);
        }

        @Override
        public androidx.work.ListenableWorker.Result doWork() {
            // The latch lets doWork block its worker thread until the callback fires.
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            // Because check calls back synchronously, the latch is already at zero when await
            // runs, so the wait returns at once.
            TeltetecUpdates.check(getApplicationContext(), false, (available, version, url, message) -> done.countDown());
            try {
                // Wait up to 25 seconds for the check to report back.
                done.await(25, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and asks WorkManager to run the work again later.
                Thread.currentThread().interrupt();
                return androidx.work.ListenableWorker.Result.retry();
            }
            // Returns success even if the wait timed out, because the boolean returned by await is
            // ignored.
            return androidx.work.ListenableWorker.Result.success();
        }
    }

}
