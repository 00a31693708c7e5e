/* Calls through the program: dialer, in-call screen, return bar, recordings, live connection, AI calls, call pushes. */
package com.teltetec.app;

import static com.teltetec.app.AppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * This is the id of the AI call the backend seeds. The takeover and push tests expect it on
     * the started service and on intents.
     */
    private static final String LIVE_CALL = "7001c0de-5a1e-4c0d-9e11-00000000d5a1";
    private final Application app = (Application) context();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * The backend is reset before each test, so earlier changes do not leak into it.
     */
    @Before public void start() { backend(); }

    @After public void clear() {
        // The services hold their current instance in static fields. Clearing them stops one
        // test's service from being seen by the next.
        TeltetecInCallService.current = null;
        TeltetecOutgoingCallService.current = null;
        TeltetecAiCallService.current = null;
    }

    /**
     * This advances the paused main looper's clock, running posts that fall due within that time.
     */
    private void later(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Opens the page's message channel as a loaded page would, returning the page's end. */
    private static RoboWebMessagePort page(TeltetecLiveCallView view) {
        // Firing onPageFinished makes the view open its message channel. getCreatedPorts lists
        // port pairs, and index 1 of the first pair is the end handed to the page.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        return shadowOf(view).getCreatedPorts().get(0)[1];
    }

    /** Posts one page message and waits for the view's reply. */
    private static JSONObject ask(RoboWebMessagePort page, String message) throws Exception {
        // The reply is taken as the first message after the current count. With 2 messages already
        // received, it waits for a third and reads index 2.
        int before = page.getReceivedMessages().size();
        page.postMessage(new WebMessage(message));
        until(() -> page.getReceivedMessages().size() > before);
        return new JSONObject(page.getReceivedMessages().get(before));
    }

    /**
     * This is a depth-first search that includes the root and returns the first view of the
     * requested type.
     */
    private static <T extends View> T view(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = view(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Walks the dialer's refusals in order: signed out, an emergency number and a malformed number
     * each start no service. A valid number then starts the outgoing call service, whose page runs
     * a full call with recording and ends it.
     */
    @Test public void dialerStartsValidCallsAndRefusesEmergencyInvalidAndSignedOut() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TeltetecDialerActivity dialer = Robolectric.buildActivity(TeltetecDialerActivity.class,
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:(415) 555-0100"))).setup().get();
        tap(dialer, "Call with Teltetec");
        assertEquals("Sign in to Teltetec before calling.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        signedIn("tok-casey");
        // The field is found by its text because the dialer prefills it from the tel: URI.
        EditText number = (EditText) find(root(dialer), "(415) 555-0100");
        number.setText("911");
        tap(dialer, "Call with Teltetec");
        assertEquals("For emergency calls, use your phone's emergency dialer.", number.getError().toString());
        number.setText("12345");
        tap(dialer, "Call with Teltetec");
        assertEquals("Enter a phone number, including country code", number.getError().toString());
        assertNull(shadowOf(app).getNextStartedService());

        number.setText("(415) 555-0100");
        tap(dialer, "Call with Teltetec");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TeltetecOutgoingCallService.class.getName(), started.getComponent().getClassName());
        // The entered "(415) 555-0100" is expected to reach the service in E.164 form.
        assertEquals("+14155550100", started.getStringExtra("destination"));
        // Robolectric only records the start, so the service is built and started by hand from the
        // captured intent.
        TeltetecOutgoingCallService service = Robolectric.buildService(TeltetecOutgoingCallService.class, started).create().startCommand(0, 1).get();
        later(200);
        // The service's view must be attached to the dialer's own window.
        assertSame(root(dialer), service.view.getRootView());
        assertTrue(shows(dialer, "Back to Teltetec"));
        assertEquals("https://teltetec-api.example/app/live-test/index.html", shadowOf(service.view).getLastLoadedUrl());
        RoboWebMessagePort page = page(service.view);
        assertEquals("+14155550100", ask(page, "{\"id\":1,\"action\":\"context\"}").getJSONObject("body").getString("destination"));
        // The page has the server call the destination and records part of the call; hanging up ends the service.
        String lease = ask(page, "{\"id\":2,\"action\":\"start\"}").getJSONObject("body").getString("lease");
        // This is the shared tail for messages about the call, carrying the lease from start and
        // the peer number.
        String call = ",\"lease\":\"" + lease + "\",\"peer\":\"+14155550100\"}";
        assertEquals(200, ask(page, "{\"id\":3,\"action\":\"control\",\"mode\":\"outgoing\"" + call).getInt("status"));
        assertEquals(200, ask(page, "{\"id\":4,\"action\":\"record\"" + call).getInt("status"));
        assertEquals(200, ask(page, "{\"id\":5,\"action\":\"stop_record\"" + call).getInt("status"));
        assertEquals(200, ask(page, "{\"id\":6,\"action\":\"stop\",\"lease\":\"" + lease + "\"}").getInt("status"));
        // "finished" is what stops the service, as the next assertion checks.
        assertEquals(200, ask(page, "{\"id\":7,\"action\":\"finished\"}").getInt("status"));
        assertEquals(TeltetecOutgoingCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A freshly opened recordings screen must list the call just made.
        waitFor(Robolectric.buildActivity(TeltetecRecordingsActivity.class).setup().get(), "Call with +14155550100");
    }

    @Test public void favoritesToggleFromContacts() {
        contact("Ada Lovelace", "+14155550123");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        TeltetecDialerActivity dialer = Robolectric.buildActivity(TeltetecDialerActivity.class,
                new Intent().putExtra("section", "Contacts")).setup().get();
        waitFor(dialer, "Ada Lovelace");
        ((View) find(root(dialer), "Ada Lovelace").getParent().getParent()).performLongClick();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        tap(dialer, "Favorites");
        waitFor(dialer, "Ada Lovelace");
        ((View) find(root(dialer), "Ada Lovelace").getParent().getParent()).performLongClick();
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        // Once the only favorite is removed, the favorites section shows its empty hint instead of
        // the contact.
        waitFor(dialer, "Long-press a contact or recent call to add a favorite.");
        assertFalse(shows(dialer, "Ada Lovelace"));
    }

    @Test public void incomingCallOpensCallScreenAndItsNotificationActionsReachTelecom() throws Exception {
        List<String> telecom = new ArrayList<>();
        TeltetecInCallService service = Robolectric.buildService(TeltetecInCallService.class).create().get();
        Call call = call(Call.STATE_RINGING, telecom);
        // Adding a ringing call must launch the call screen and post the notification with id 288.
        service.onCallAdded(call);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(TeltetecPhoneCallActivity.class.getName(), shown.getComponent().getClassName());
        TeltetecPhoneCallActivity screen = Robolectric.buildActivity(TeltetecPhoneCallActivity.class, shown).setup().get();
        assertTrue(shows(screen, "Incoming call") && shows(screen, "Answer as audio") && shows(screen, "Decline"));

        Notification notification = shadowOf(notifications).getNotification(288);
        assertEquals("Incoming call", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Actions are keyed by title so they can be sent by name.
        Map<String, Notification.Action> actions = new java.util.HashMap<>();
        for (Notification.Action action : notification.actions) actions.put(action.title.toString(), action);
        actions.get("Answer").actionIntent.send();
        // Each action's broadcast runs within the short clock advance. Answer also brings the call
        // screen back.
        later(10);
        assertEquals(List.of("answerCall"), telecom);
        assertEquals(TeltetecPhoneCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        actions.get("Decline").actionIntent.send();
        later(10);
        assertEquals(List.of("answerCall", "rejectCall"), telecom);

        // Telecom then removes the declined call: the notification goes and the screen closes.
        service.onCallRemoved(call);
        // Removing the call must cancel notification 288 and finish the screen that was opened.
        assertNull(shadowOf(notifications).getNotification(288));
        assertTrue(screen.isFinishing());
    }

    @Test public void returnBarShowsWhileACallIsActive() {
        signedIn("tok-casey");
        TeltetecInCallService service = Robolectric.buildService(TeltetecInCallService.class).create().get();
        MainActivity main = main();
        assertFalse(shows(main, "Return to call"));
        Call call = call(Call.STATE_ACTIVE, new ArrayList<>());
        service.onCallAdded(call);
        // The launch caused by onCallAdded is cleared, so the next started activity can only come
        // from tapping the bar.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(shows(main, "Return to call · Private caller · Connected"));
        tap(main, "Return to call");
        assertEquals(TeltetecPhoneCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.onCallRemoved(call);
        // The bar disappears as soon as telecom removes the call.
        assertFalse(shows(main, "Return to call"));
    }

    @Test public void recordingsRenameRefuseEmptyNameDeleteAndShare() throws Exception {
        signedIn("tok-casey");
        Activity screen = Robolectric.buildActivity(TeltetecRecordingsActivity.class).setup().get();
        // The seeded recordings show with their status; "Supplier call" must not be listed.
        waitFor(screen, "Call with Dr. Patel");
        assertTrue(shows(screen, "Landlord lease renewal") && shows(screen, "Status: processing"));
        assertFalse(shows(screen, "Supplier call"));
        // Paused playback keeps saying so while the clock runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://api.example/api/calling/recordings/rec-501/audio"), new ShadowMediaPlayer.MediaInfo(312000, 0));
        tap(screen, "▶ Play recording");
        tap(screen, "Pause");
        // Two seconds pass on the clock, and the screen must still show the paused state rather
        // than progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shows(screen, "Paused") && shows(screen, "▶ Resume"));

        tap(screen, "Rename");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Use a name from 1 to 100 characters.", ShadowToast.getTextOfLatestToast());
        tap(screen, "Rename");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Patel follow-up");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(screen, "Patel follow-up");
        assertFalse(shows(screen, "Call with Dr. Patel"));

        tap(screen, "Share");
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream must come from the app's file provider.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.teltetec.app.fileprovider", shared.getAuthority());
        // The shared file is read from the cache directory by the URI's last path segment, and
        // must begin with a RIFF header.
        byte[] audio = java.nio.file.Files.readAllBytes(new java.io.File(app.getCacheDir(), shared.getLastPathSegment()).toPath());
        assertEquals("RIFF", new String(audio, 0, 4, StandardCharsets.US_ASCII));

        tap(screen, "Delete");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting after confirmation removes the renamed recording while the other one stays.
        until(() -> !shows(screen, "Patel follow-up") && shows(screen, "Landlord lease renewal"));
    }

    /**
     * Opens the seeded AI call, takes it over, and drives the audio service's page through
     * context, start and takeover until the screen shows the user connected.
     */
    @Test public void aiLiveListsTheSeededCallAndTakeoverMovesItToHuman() throws Exception {
        signedIn("tok-casey");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity screen = Robolectric.buildActivity(TeltetecAiLiveActivity.class).setup().get();
        waitFor(screen, "Dana Smith • Open call");
        tap(screen, "Dana Smith • Open call");
        waitFor(screen, "Teltetec AI is answering");
        tap(screen, "Take over this call");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LIVE_CALL, started.getStringExtra("call_id"));
        // A takeover starts the service to talk, not only to listen.
        assertFalse(started.getBooleanExtra("listen", true));
        TeltetecAiCallService audio = Robolectric.buildService(TeltetecAiCallService.class, started).create().startCommand(0, 1).get();
        // The page it loads starts the receiver and takes the call over with its lease.
        RoboWebMessagePort page = page(audio.view);
        assertEquals(LIVE_CALL, ask(page, "{\"id\":1,\"action\":\"context\"}").getJSONObject("body").getString("call_id"));
        assertEquals(200, ask(page, "{\"id\":2,\"action\":\"start\"}").getInt("status"));
        assertEquals(200, ask(page, "{\"id\":3,\"action\":\"takeover\"}").getInt("status"));
        // The clock is advanced so delayed work posted after the takeover can run before waiting
        // for the screen.
        later(3000);
        waitFor(screen, "You are connected");
        assertTrue(shows(screen, "Return call to AI") && shows(screen, "Leave call (disconnects your audio)"));
        assertSame(root(screen), audio.view.getRootView());
    }

    private static RemoteMessage push(String type, String recipient, String... data) {
        // Extra data arrives as key/value pairs, so push("t", "r", "a", "1") also adds a = 1. An
        // odd count runs past the end of the array.
        RemoteMessage.Builder message = new RemoteMessage.Builder("teltetec@fcm").addData("type", type).addData("recipient_id", recipient);
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        return message.build();
    }

    @Test public void callPushesNotifyOnlyTheirRecipientAndScreeningLeadsToActiveCalls() {
        signedIn("tok-casey");
        TeltetecMessagingService service = Robolectric.buildService(TeltetecMessagingService.class).create().get();
        service.onNewToken("fcm-device-1");
        // The test waits until the token registration has stored this account's push recipient id.
        until(() -> "rcp-casey".equals(app.getSharedPreferences("teltetec", 0).getString("push_recipient", null)));

        service.onMessageReceived(push("ai_call_started", "rcp-owner", "call_id", LIVE_CALL));
        service.onMessageReceived(push("ai_credit_low", "rcp-owner", "level", "empty"));
        service.onMessageReceived(push("screening_started", "rcp-owner", "caller", "Dana Smith"));
        // Pushes addressed to another recipient must post nothing.
        assertEquals(0, shadowOf(notifications).size());

        service.onMessageReceived(push("ai_call_started", "rcp-casey", "call_id", LIVE_CALL));
        // The started-call notification is tagged with the call id and opens the live AI screen
        // for that call.
        Notification started = shadowOf(notifications).getNotification("ai:" + LIVE_CALL, 8132);
        assertEquals("Teltetec AI is answering", started.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(started.contentIntent).getSavedIntent();
        assertEquals(TeltetecAiLiveActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(LIVE_CALL, open.getStringExtra("call_id"));
        service.onMessageReceived(push("ai_credit_low", "rcp-casey", "level", "empty"));
        assertNotNull(shadowOf(notifications).getNotification(8130));

        service.onMessageReceived(push("screening_started", "rcp-casey", "caller", "Dana Smith", "call_id", LIVE_CALL));
        // MainActivity is launched with the screening notification's own intent, as tapping it
        // would.
        MainActivity main = main(shadowOf(shadowOf(notifications).getNotification(8101).contentIntent).getSavedIntent());
        assertTrue(shows(main, "Teltetec is screening a call") && shows(main, "Dana Smith"));
        tap(main, "Active AI calls");
        Intent calls = shadowOf(app).getNextStartedActivity();
        assertEquals(TeltetecAiLiveActivity.class.getName(), calls.getComponent().getClassName());
        assertEquals(LIVE_CALL, calls.getStringExtra("call_id"));
    }

    /**
     * A minimal GET request that counts as a main-frame load only for .html URLs, handed to the
     * view's client to serve.
     */
    private static WebResourceResponse serve(TeltetecLiveCallView view, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return url.endsWith(".html"); }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);
    }

    @Test public void liveConnectionServesItsLocalPageAndReleasesItsLeaseWhenLeft() throws Exception {
        signedIn("tok-casey");
        // The extra opens the live connection page in MainActivity. The test then waits for the
        // profile to load, shown by a non-empty displayName.
        MainActivity main = main(new Intent(app, MainActivity.class).putExtra("open_live_connection", true));
        until(() -> !main.displayName.isEmpty());
        TeltetecLiveCallView view = view(main.body, TeltetecLiveCallView.class);
        String base = "https://teltetec-api.example/app/live-test/";
        assertEquals(base + "index.html", shadowOf(view).getLastLoadedUrl());
        // Each local file must be served with status 200. The pages must reference the local
        // assets, and the script must define the receiver names the view relies on.
        for (String name : new String[]{"index.html", "listen.html", "assets/live.js", "assets/live.css"}) {
            WebResourceResponse response = serve(view, base + name);
            assertEquals(name, 200, response.getStatusCode());
            String text = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
            if (name.endsWith(".html")) assertTrue(text.contains("src=\"assets/live.js\"") && text.contains("href=\"assets/live.css\""));
            if (name.endsWith(".js")) assertTrue(text.contains("teltetec-receiver-api") && text.contains("window.teltetecStopReceiver"));
        }

        RoboWebMessagePort page = page(view);
        String lease = ask(page, "{\"id\":1,\"action\":\"start\"}").getJSONObject("body").getString("lease");
        String beat = "{\"id\":2,\"action\":\"heartbeat\",\"ready\":true,\"lease\":\"" + lease + "\"}";
        assertEquals(200, ask(page, beat).getInt("status"));
        // Opening the live AI calls screen from here must start that activity while this page
        // stays loaded.
        tap(main, "Active AI calls");
        assertEquals(TeltetecAiLiveActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        // Going back must call the page's stop function.
        assertEquals("window.teltetecStopReceiver?.()", shadowOf(view).getLastEvaluatedJavascript());
        JSONObject heartbeat = new JSONObject().put("action", "heartbeat").put("ready", true).put("lease", lease);
        // The test polls the backend until a heartbeat with the old lease fails with
        // "receiver_expired", which shows the lease was released.
        until(() -> {
            try { main.request("POST", "/api/calling/live-test", heartbeat, main.token); return false; }
            catch (Exception e) { return "receiver_expired".equals(e.getMessage()); }
        });
        later(300);
        // The view is destroyed shortly after it is left.
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    /**
     * Offers the dialer role, asks for it with request code 288, then grants it. Delivering
     * RESULT_OK must redraw the screen to show that the role is held, without the request button.
     */
    @Test public void phoneScreenAsksForThePhoneRoleAndShowsItOnceHeld() {
        signedIn("tok-casey");
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_DIALER);
        MainActivity main = main();
        main.phoneScreenSettings();
        assertTrue(shows(main, "Teltetec is not your Phone app"));
        tap(main, "Make Teltetec your Phone app");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(288, asked.requestCode);
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(shows(main, "Teltetec is your Phone app"));
        assertFalse(shows(main, "Make Teltetec your Phone app"));
    }
}
