/*
 * Hosts a WebView that loads a listen or index page under the API origin, serves only whitelisted
 * page and asset files from the app's bundled assets, and relays JSON requests that the page posts
 * on a message channel to the backend. The constructor configures and loads the page;
 * onPageFinished opens the channel once; each page message runs on one background thread in
 * handlePageRequest, which checks the stored token, routes by action and answers through reply on
 * the main thread. Leases from the backend live in fields until stopReceiver releases them,
 * restores the audio state captured by the first "speaker" action and destroys the view after a
 * short delay.
 */
package com.teltetec.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Serves the live-test page from local assets and talks to it over a per-view message port.
final class TeltetecLiveCallView extends WebView {
    /**
     * PATH is both the prefix of the loaded URL and the only prefix intercepted; whatever follows
     * it maps onto the same name under ASSETS.
     */
    private static final String PATH = "/app/live-test/";
    private static final String ASSETS = "teltetec-live-test/";
    private static final String RECEIVER_API = "/api/calling/live-test";

    /**
     * A single thread runs page requests one at a time in arrival order, so a lease written by
     * "start" or cleared by "stop" is seen by later requests and by the release task that
     * stopReceiver queues behind them.
     */
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String token;
    private final String callId;
    private final boolean listening;
    private final String destination;
    private final String apiOrigin;
    /**
     * Read on the request thread and set by stopReceiver; once true, new page messages, replies
     * and permission requests are all dropped.
     */
    private volatile boolean closed;
    /**
     * Set only by a 200 answer to "start", cleared by a 200 "stop" or by stopReceiver; lease-bound
     * actions must echo exactly this value.
     */
    private String lease;
    private String listenLease;
    private WebMessagePort pagePort;
    /**
     * Null means audio state has not been captured yet; the first "speaker" action saves mode and
     * speaker state, and later ones keep that original so stopReceiver restores the state from
     * before the page.
     */
    private Integer previousAudioMode;
    private boolean previousSpeaker;

    /**
     * Body is an empty object when the response has no stream or is not JSON, so callers never see
     * null.
     */
    private static final class ApiResult {
        final int status;
        final JSONObject body;
        ApiResult(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    TeltetecLiveCallView(Context context, String origin, String token) {
        this(context, origin, token, null, false);
    }

    TeltetecLiveCallView(Context context, String origin, String token, String callId, boolean listening) {
        this(context, origin, token, callId, listening, null);
    }

    /**
     * origin is expected as scheme and authority only, since PATH is appended to it directly for
     * the page URL and request paths are appended for API calls.
     */
    TeltetecLiveCallView(Context context, String origin, String token, String callId, boolean listening, String destination) {
        super(context);
        this.destination = destination;
        this.callId = callId;
        this.listening = listening;
        this.token = token;
        apiOrigin = origin;
        Uri originUri = Uri.parse(origin);
        String url = origin + PATH + (listening ? "listen.html" : "index.html");
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // With file and content access off, page content comes only from the intercepted HTTPS
        // responses below or from the network.
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        // Lets the page start remote audio without a tap.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setBackgroundColor(0xff11061d);
        setKeepScreenOn(true);
        setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String path = uri.getEncodedPath();
                // Returning null hands anything outside this origin and PATH to the WebView's
                // normal network loading.
                if (!sameOrigin(originUri, uri) || path == null || !path.startsWith(PATH)) return null;
                String name = path.substring(PATH.length());
                // Only the two pages and flat asset names pass; "assets/main-1.js" is served from
                // "teltetec-live-test/assets/main-1.js", while "assets/../x.js" fails because '/'
                // is outside the character class, and encoded escapes fail because '%' is too.
                if (!"index.html".equals(name) && !"listen.html".equals(name)
                        && !name.matches("assets/[A-Za-z0-9_.-]+\\.(js|css)")) return missing();
                String type = name.endsWith(".js") ? "text/javascript"
                    : name.endsWith(".css") ? "text/css" : "text/html";
                try {
                    return new WebResourceResponse(type, "UTF-8", 200, "OK",
                        Collections.singletonMap("Cache-Control", "no-store"),
                        context.getAssets().open(ASSETS + name));
                } catch (IOException e) {
                    // A missing asset file yields a 404 rather than falling back to the network.
                    return missing();
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation except the exact starting URL.
                return !url.equals(request.getUrl().toString());
            }
            @Override public void onPageFinished(WebView view, String loadedUrl) {
                // The pagePort check makes the channel get created at most once per view, and only
                // for the starting URL.
                if (!closed && pagePort == null && url.equals(loadedUrl)) connectPage(originUri);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                String[] resources = request.getResources();
                // Microphone access is granted only to the same HTTPS origin, only while the app
                // holds RECORD_AUDIO, and only for a request of exactly one resource that is audio
                // capture; camera or combined requests are denied.
                if (closed || !sameOrigin(originUri, request.getOrigin())
                        || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        || resources.length != 1 || !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0])) {
                    request.deny();
                } else request.grant(resources);
            }
        });
        loadUrl(url);
    }

    private static boolean sameOrigin(Uri expected, Uri actual) {
        // The expected URI's scheme is not checked; authority includes the port, so "host" and
        // "host:443" do not match.
        return "https".equals(actual.getScheme()) && expected.getAuthority().equals(actual.getAuthority());
    }
    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
            Collections.emptyMap(), null);
    }

    /**
     * Keeps ports[0] for the app and transfers ports[1] to the page; the target origin limits
     * delivery to a frame with that origin.
     */
    private void connectPage(Uri originUri) {
        WebMessagePort[] ports = createWebMessageChannel();
        pagePort = ports[0];
        pagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                String data = message.getData();
                // Messages over 1024 characters are ignored without reply; accepted ones move to
                // the request thread so network calls never block the main thread.
                if (closed || data == null || data.length() > 1024) return;
                requests.execute(() -> handlePageRequest(port, data));
            }
        }, main);
        postWebMessage(new WebMessage("teltetec-receiver-api", new WebMessagePort[]{ports[1]}), originUri);
    }

    private void handlePageRequest(WebMessagePort port, String message) {
        if (closed) return;
        // Stays 0 if parsing fails, so the error reply then carries id 0.
        int id = 0;
        try {
            JSONObject request = new JSONObject(message);
            id = request.getInt("id");
            String action = request.getString("action");
            // The token is re-read per request; if another account was stored or the token was
            // removed, the catch below answers status 0.
            if (!token.equals(getContext().getSharedPreferences("teltetec", Context.MODE_PRIVATE).getString("token", null))) {
                throw new IOException("account_changed");
            }
            if ("context".equals(action)) {
                reply(port, id, 200, new JSONObject()
                    .put("call_id", callId == null ? "" : callId)
                    .put("destination", destination == null ? "" : destination));
                return;
            }
            // Without a callId these actions fall through and end as 400 invalid_action; takeover
            // posts the receiver lease to the control endpoint, and org.json drops the key when
            // lease is null.
            if (callId != null && ("listen".equals(action) || "takeover".equals(action))) {
                JSONObject body = new JSONObject();
                String path = "listen";
                if ("takeover".equals(action)) {
                    path = "control";
                    body.put("action", "takeover").put("lease", lease);
                }
                ApiResult listen = requestApi("/api/ai/live/" + callId + "/" + path, body);
                if (listen.status == HttpURLConnection.HTTP_OK && "listen".equals(action)) {
                    // optString gives an empty string when the response lacks a lease.
                    listenLease = listen.body.optString("lease");
                }
                reply(port, id, listen.status, listen.body);
                return;
            }
            if ("speaker".equals(action)) {
                boolean enabled = request.optBoolean("enabled");
                // Copied because id is reassigned inside the try and so cannot be captured by the
                // lambda.
                int replyId = id;
                main.post(() -> {
                    if (closed) return;
                    try {
                        AudioManager audio = getContext().getSystemService(AudioManager.class);
                        if (audio != null) {
                            // Refused with 503 while TeltetecInCallService.current reports any ids,
                            // so page audio never changes routing during that state.
                            if (TeltetecInCallService.current != null && !TeltetecInCallService.current.ids().isEmpty()) {
                                throw new IllegalStateException("cellular_call_active");
                            }
                            if (previousAudioMode == null) {
                                previousAudioMode = audio.getMode();
                                previousSpeaker = audio.isSpeakerphoneOn();
                            }
                            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            audio.setSpeakerphoneOn(enabled);
                        }
                        reply(port, replyId, 200, new JSONObject());
                    } catch (Exception e) { reply(port, replyId, 503, new JSONObject()); }
                });
                return;
            }
            if ("finished".equals(action) && destination != null) {
                // The stop is posted to the main thread, and the 200 reply goes out without
                // waiting for it.
                main.post(() -> getContext().stopService(new Intent(getContext(), TeltetecOutgoingCallService.class)));
                reply(port, id, 200, new JSONObject());
                return;
            }
            // The page can only open the app's own dialer; it never supplies the intent.
            if ("dialer".equals(action)) {
                main.post(() -> getContext().startActivity(new Intent(getContext(), TeltetecDialerActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
                reply(port, id, 200, new JSONObject());
                return;
            }
            // Lease-bound actions must present the lease handed out by "start".
            JSONObject body = new JSONObject().put("action", action);
            // A missing lease makes getString throw and yields status 0; a stale one gets 409 with
            // no network call, e.g. after "stop" set lease to null no value can match.
            if ("heartbeat".equals(action) || "stop".equals(action) || "control".equals(action)
                    || "record".equals(action) || "stop_record".equals(action)) {
                String request_lease = request.getString("lease");
                if (!request_lease.equals(lease)) {
                    reply(port, id, 409, new JSONObject().put("error", "receiver_expired"));
                    return;
                }
                body.put("lease", request_lease);
                if ("heartbeat".equals(action)) body.put("ready", request.getBoolean("ready"));
                if ("control".equals(action)) body.put("mode", request.getString("mode"));
                // peer is forwarded for every lease-bound action except "stop".
                if (!"stop".equals(action) && request.has("peer")) {
                    body.put("peer", request.getString("peer"));
                }
            } else if (!"start".equals(action)) {
                reply(port, id, 400, new JSONObject().put("error", "invalid_action"));
                return;
            }
            ApiResult receiver = requestReceiver(body);
            // A 200 "start" without a lease field makes getString throw, so the page then gets
            // status 0 instead of 200.
            if (receiver.status == HttpURLConnection.HTTP_OK && "start".equals(action)) lease = receiver.body.getString("lease");
            if (receiver.status == HttpURLConnection.HTTP_OK && "stop".equals(action)) lease = null;
            reply(port, id, receiver.status, receiver.body);
        } catch (Exception e) {
            JSONObject body = new JSONObject();
            try {
                body.put("error", "receiver_network_unavailable");
            } catch (Exception ignored) { }
            // Status 0 tells the page that no usable HTTP answer exists, whether the cause was
            // parsing, the token check or the network.
            reply(port, id, 0, body);
        }
    }

    private void reply(WebMessagePort port, int id, int status, JSONObject body) {
        main.post(() -> {
            // Replies are dropped after close or when the port is no longer the current channel;
            // the page receives {"id","status","body"} as a string.
            if (closed || pagePort != port) return;
            try { port.postMessage(new WebMessage(
                new JSONObject().put("id", id).put("status", status).put("body", body).toString())); }
            catch (Exception ignored) { }
        });
    }

    private ApiResult requestReceiver(JSONObject body) throws Exception {
        return requestApi(RECEIVER_API, body);
    }

    // POSTs JSON with the session token; redirects are not followed and responses are capped at 32 KiB.
    private ApiResult requestApi(String relative, JSONObject body) throws Exception {
        // Checked again here because stopReceiver calls this method directly, outside
        // handlePageRequest.
        if (!token.equals(getContext().getSharedPreferences("teltetec", Context.MODE_PRIVATE).getString("token", null))) {
            throw new IOException("account_changed");
        }
        HttpURLConnection connection =
                (HttpURLConnection) new URL(apiOrigin + relative).openConnection();
        try {
            connection.setRequestMethod("POST");
            // A 3xx answer is returned to the page as its own status instead of being followed.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which can be null and then yields
            // an empty body.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) return new ApiResult(status, new JSONObject());
            try (stream; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    // The check runs before writing: with 32000 bytes buffered, a 2048-byte read
                    // gives 34048 and fails, while exactly 32768 bytes total is accepted.
                    if (buffer.size() + read > 32768) throw new IOException("Invalid receiver response");
                    buffer.write(chunk, 0, read);
                }
                JSONObject response;
                try {
                    response = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                } catch (Exception ignored) { response = new JSONObject(); }
                return new ApiResult(status, response);
            }
        } finally {
            connection.disconnect();
        }
    }

    // Restores audio, releases the leases in the background, then destroys the view.
    void stopReceiver() {
        // Repeat calls do nothing, so leases are released and the view destroyed only once.
        if (closed) return;
        closed = true;
        if (previousAudioMode != null) {
            try {
                AudioManager audio = getContext().getSystemService(AudioManager.class);
                // Audio is left as it is while TeltetecInCallService.current reports ids, but the
                // saved state is still discarded.
                if (audio != null && (TeltetecInCallService.current == null
                        || TeltetecInCallService.current.ids().isEmpty())) {
                    audio.setSpeakerphoneOn(previousSpeaker);
                    audio.setMode(previousAudioMode);
                }
            } catch (RuntimeException ignored) { }
            previousAudioMode = null;
        }
        setKeepScreenOn(false);
        // Asks the page to stop its own receiver; the optional call skips pages that define no
        // such function.
        evaluateJavascript("window.teltetecStopReceiver?.()", null);
        // Queued behind pending requests, so a "start" already in flight sets its lease before
        // this task releases it; the listen lease goes first, then the receiver stop.
        requests.execute(() -> {
            if (listenLease != null && callId != null) {
                try {
                    requestApi("/api/ai/live/" + callId + "/stop-listening",
                        new JSONObject().put("lease", listenLease));
                } catch (Exception ignored) { }
                listenLease = null;
            }
            if (lease == null) return;
            try {
                requestReceiver(new JSONObject().put("action", "stop").put("lease", lease));
            } catch (Exception ignored) { }
            finally { lease = null; }
        });
        // Tasks already queued still run; any later submission is rejected.
        requests.shutdown();
        // The 300 ms delay gives the page's stop script time to run before the port closes and the
        // view is destroyed; it does not wait for the release requests.
        main.postDelayed(() -> {
            if (pagePort != null) pagePort.close();
            stopLoading();
            destroy();
        }, 300);
    }
}
