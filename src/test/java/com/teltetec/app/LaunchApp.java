/*
 * LaunchApp: runs the app as a device would, for a person to watch; not one of the tests (Surefire's
 * default includes do not match its name). It starts the stand-in backend, launches an activity, applies
 * the steps in -Dapp.steps and prints each screen and the notifications posted. It plays the rest of the phone too:
 * the system's permission and role dialogs, telecom's calls, the contacts provider, the services the app starts,
 * the media player, window focus and the alarms the app sets.
 * Screens are drawn with Robolectric's native graphics so that -Dapp.png can save them. README.md lists the properties:
 *   mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false -Dapp.token=tok-casey -Dapp.steps='tap:Voicemail inbox'
 */
package com.teltetec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.ParcelableCall;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class LaunchApp {
    private final Application app = (Application) AppTest.context();
    private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The phone's SIM, on which calls ring. */
    private static final PhoneAccountHandle SIM = new PhoneAccountHandle(new ComponentName("com.android.phone", "TelephonyConnectionService"), "sim1");
    /** Telecom's calls held by the app's in-call service, each with what the app asked telecom to do with it. */
    private final Map<Call, List<String>> calls = new LinkedHashMap<>();
    private TeltetecInCallService inCall;
    /** The app's started services, one instance per class, as the system runs them. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The phone's media players, as the app creates them. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** How far the device's clock has run ahead of the machine's through later: steps, and when each alarm the app set falls due on it. */
    private long ahead;
    private final Map<ShadowAlarmManager.ScheduledAlarm, Long> due = new IdentityHashMap<>();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private ShadowActivity.PermissionsRequest answered;
    private String toast;
    private int shots;

    @Test public void run() throws Exception {
        AppTest.backend();
        // A phone has the Phone role available, and a SIM whose line number is -Dapp.line (none readable without it).
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_DIALER);
        String line = System.getProperty("app.line", "");
        app.getSystemService(TelecomManager.class).registerPhoneAccount(PhoneAccount.builder(SIM, "SIM")
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                .setSubscriptionAddress(line.isEmpty() ? null : Uri.fromParts("tel", line, null)).build());
        // The phone's media player streams a source from the stand-in with the signed-in account's token: it plays for as
        // long as the audio it is given runs, and a source that is refused fails while preparing, as the player reports it.
        ShadowMediaPlayer.setMediaInfoProvider(this::media);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String token = System.getProperty("app.token", "");
        if (!token.isEmpty()) {
            AppTest.signedIn(token);
            step("fcm-token");
        }
        Intent intent = new Intent(app, Class.forName("com.teltetec.app." + System.getProperty("app.activity", "MainActivity")));
        for (Map.Entry<String, String> extra : pairs(System.getProperty("app.extras", "")).entrySet()) {
            String value = extra.getValue();
            if (value.equals("true") || value.equals("false")) intent.putExtra(extra.getKey(), Boolean.parseBoolean(value));
            else intent.putExtra(extra.getKey(), value);
        }
        String data = System.getProperty("app.data", "");
        if (!data.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        open(intent);
        show("start");
        for (String step : System.getProperty("app.steps", "").split(";")) {
            if (step.isBlank()) continue;
            step(step.trim());
            if (stack.isEmpty()) { System.out.println("\n== " + step.trim() + ": the app closed"); return; }
            show(step.trim());
        }
    }

    private void step(String step) throws Exception {
        String name = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(name.length()).replaceFirst("^:", "");
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : stack.isEmpty() ? null : AppTest.root(top());
        switch (name) {
            case "type": {
                View field = AppTest.find(root, arg.substring(0, arg.indexOf('=')));
                if (!(field instanceof EditText)) throw new AssertionError("no field " + arg + " in " + AppTest.texts(root));
                ((EditText) field).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            }
            case "tap":
            case "long-press":
                touch(root, arg, name.equals("long-press"));
                break;
            case "back":
                if (dialog != null) dialog.onBackPressed();
                else top().onBackPressed();
                break;
            case "wait":
                long end = System.currentTimeMillis() + (arg.isEmpty() ? 0 : Long.parseLong(arg));
                while (System.currentTimeMillis() < end) pass();
                break;
            case "later": {
                // MINUTES pass on the device at once, as while it lies idle: each alarm that falls due goes off at its time, in order.
                long start = System.currentTimeMillis() + ahead, until = start + Long.parseLong(arg) * 60000;
                for (ShadowAlarmManager.ScheduledAlarm next; (next = nextAlarm()) != null && due.get(next) <= until; ) {
                    long at = due.get(next);
                    ahead = Math.max(ahead, at - System.currentTimeMillis());
                    settle();
                    System.out.println("\n-- " + Math.round((at - start) / 60000.0) + " min later, an alarm goes off");
                    notifications();
                }
                ahead = Math.max(ahead, until - System.currentTimeMillis());
                break;
            }
            case "push":
                // Firebase's host calls the service with the message's data, as here.
                Robolectric.setupService(TeltetecMessagingService.class).onMessageReceived(new RemoteMessage.Builder("teltetec@fcm.googleapis.com").setData(pairs(arg)).build());
                break;
            case "fcm-token":
                // Firebase's host hands the device's push token to the service; it registers it while signed in.
                Robolectric.setupService(TeltetecMessagingService.class).onNewToken(arg.isEmpty() ? "fcm-launcher" : arg);
                AppTest.until(() -> app.getSharedPreferences("teltetec", 0).getString("push_recipient", null) != null);
                break;
            case "notification":
                notification(arg).send();
                break;
            case "allow":
            case "deny": {
                // The user allows or refuses what the system dialog asks for; the system hands the activity the result as
                // the answer to its request, after which it may ask again.
                ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
                if (asked == null || asked == answered) throw new AssertionError("the system asks for no permission");
                answered = asked;
                int[] results = new int[asked.requestedPermissions.length];
                if (name.equals("allow")) shadowOf(app).grantPermissions(asked.requestedPermissions);
                else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                shadowOf(top()).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                        new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            }
            case "allow-role": {
                ShadowActivity.IntentForResult asked;
                do asked = shadowOf(top()).getNextStartedActivityForResult();
                while (asked != null && !RoleManager.ACTION_REQUEST_ROLE.equals(asked.intent.getAction()));
                if (asked == null) throw new AssertionError("the system asks for no role");
                // Holding the Phone role makes the app telecom's default dialer.
                shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(asked.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
                shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
                shadowOf(top()).receiveResult(asked.intent, Activity.RESULT_OK, null);
                break;
            }
            case "incoming-call": {
                // Telecom binds the in-call service and adds the ringing call on the SIM, from the caller's number and name.
                if (inCall == null) inCall = Robolectric.buildService(TeltetecInCallService.class).create().get();
                List<String> asked = new ArrayList<>();
                Call call = AppTest.call(Call.STATE_RINGING, asked);
                calls.put(call, asked);
                String[] caller = arg.split("=", 2);
                update(call, Call.STATE_RINGING, Uri.fromParts("tel", caller[0], null), caller.length > 1 ? caller[1] : null);
                inCall.onCallAdded(call);
                break;
            }
            case "caller-hangs-up":
                if (calls.isEmpty()) throw new AssertionError("no call to hang up");
                end(new ArrayList<>(calls.keySet()).get(calls.size() - 1));
                break;
            case "contact":
                AppTest.contact(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
        follow();
    }

    /**
     * Taps or long-presses the first view showing text that takes it, one showing exactly text before one containing it:
     * a list entry through its list, a switch, box or radio button by toggling it, anything else through its clickable parent.
     */
    private static void touch(View root, String text, boolean longPress) {
        List<View> found = new ArrayList<>();
        AppTest.matches(root, text, found);
        found.sort(Comparator.comparing(view -> !(text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString()))));
        for (View view : found) {
            for (View child = view; !longPress && child.getParent() instanceof View; child = (View) child.getParent()) {
                if (child.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) child.getParent();
                    int position = list.getPositionForView(child);
                    list.performItemClick(child, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
            while (view != null && !(longPress ? view.hasOnLongClickListeners() : view.hasOnClickListeners() || view instanceof CompoundButton))
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            if (view == null) continue;
            if (longPress) view.performLongClick();
            else view.performClick();
            return;
        }
        throw new AssertionError("nothing to " + (longPress ? "long-press" : "tap") + " shows " + text + " in " + AppTest.texts(root));
    }

    /** The intent of the posted notification whose title or text shows part, or of its action named part. */
    private PendingIntent notification(String part) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ((title(n) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(part)) return n.contentIntent;
            if (n.actions != null) for (Notification.Action action : n.actions) if (part.contentEquals(action.title)) return action.actionIntent;
        }
        throw new AssertionError("no notification shows " + part);
    }

    /** Telecom's update of a call, as it sends on each change: its state, the caller, the SIM and the carrier's capabilities. */
    private static void update(Call call, int state, Uri number, String name) {
        Call.Details details = call.getDetails();
        long connected = details != null && details.getConnectTimeMillis() > 0 ? details.getConnectTimeMillis()
                : state == Call.STATE_ACTIVE ? System.currentTimeMillis() : 0;
        ParcelableCall update = new ParcelableCall.ParcelableCallBuilder().setId("TC@1").setState(state).setAccountHandle(SIM)
                .setHandle(number).setHandlePresentation(TelecomManager.PRESENTATION_ALLOWED)
                .setCallerDisplayName(name).setCallerDisplayNamePresentation(TelecomManager.PRESENTATION_ALLOWED)
                .setCapabilities(Call.Details.CAPABILITY_SUPPORT_DEFLECT | Call.Details.CAPABILITY_SUPPORT_HOLD | Call.Details.CAPABILITY_HOLD | Call.Details.CAPABILITY_MUTE)
                .setConnectTimeMillis(connected).setChildCallIds(List.of()).setConferenceableCallIds(List.of()).createParcelableCall();
        ReflectionHelpers.callInstanceMethod(call, "internalUpdate", ClassParameter.from(ParcelableCall.class, update), ClassParameter.from(Map.class, Map.of()));
    }

    private static void update(Call call, int state) { update(call, state, call.getDetails().getHandle(), call.getDetails().getCallerDisplayName()); }

    /** Telecom carries out what the app asked of each call: answer or resume it, hold it, or end it (reject, disconnect, deflect). */
    private void telecom() {
        for (Call call : new ArrayList<>(calls.keySet())) {
            List<String> asked = new ArrayList<>(calls.get(call));
            calls.get(call).clear();
            for (String request : asked) {
                if (request.equals("answerCall") || request.equals("unholdCall")) update(call, Call.STATE_ACTIVE);
                else if (request.equals("holdCall")) update(call, Call.STATE_HOLDING);
                else if (List.of("rejectCall", "disconnectCall", "deflectCall").contains(request)) { end(call); break; }
            }
        }
    }

    /** The call ends: telecom marks it disconnected and removes it from the in-call service. */
    private void end(Call call) {
        shadowOf(call).setState(Call.STATE_DISCONNECTED);
        inCall.onCallRemoved(call);
        calls.remove(call);
    }

    /** Brings up the app's own activities that were started, and drops the finished ones. */
    private void follow() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null || !app.getPackageName().equals(target.activityInfo.packageName)) {
                System.out.println("\n-> outside the app: " + intent + (intent.getData() == null ? "" : " " + intent.getData()));
                continue;
            }
            open(intent.setClassName(app, target.activityInfo.name));
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume().windowFocusChanged(true);
            settle();
        }
    }

    /**
     * A single-task activity already open, or one on top or reached by CLEAR_TOP for a SINGLE_TOP intent, gets the
     * intent; any other intent opens a new activity on top. The activity in front has window focus.
     */
    private void open(Intent intent) {
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        for (ActivityController<? extends Activity> open : stack) {
            if (open.get().getClass().getName().equals(intent.getComponent().getClassName()) && (open.get() instanceof MainActivity
                    || singleTop && (open == stack.peek() || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0))) {
                while (stack.peek() != open) stack.pop().pause().stop().destroy();
                open.newIntent(intent).windowFocusChanged(true);
                settle();
                return;
            }
        }
        if (!stack.isEmpty()) stack.peek().windowFocusChanged(false).pause().stop();
        try {
            stack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().windowFocusChanged(true));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        follow();
    }

    /** Runs the main looper for 400 ms as time passes on the device, so that its timers fire. */
    private static void pass() {
        for (long end = System.currentTimeMillis() + 400; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Runs the services the app starts, as the system does: the running instance of the class gets each start; a stopped one is destroyed. */
    private void services() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            if (services.containsKey(intent.getComponent().getClassName())) services.remove(intent.getComponent().getClassName()).destroy();
        }
        for (String name : new ArrayList<>(services.keySet())) if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
    }

    /** The alarm the app has set that falls due first on the device's clock, noting when each new one does (the app sets them by the machine's clock). */
    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        due.keySet().retainAll(set);
        for (ShadowAlarmManager.ScheduledAlarm alarm : set) due.putIfAbsent(alarm, alarm.triggerAtTime + ahead);
        return set.stream().min(Comparator.comparing(due::get)).orElse(null);
    }

    /** The player loads a source from the stand-in: a WAV file gives its length (its data's bytes at 40 over its byte rate at 28). */
    private ShadowMediaPlayer.MediaInfo media(DataSource source) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ReflectionHelpers.getField(source, "dataSource")).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + app.getSharedPreferences("teltetec", 0).getString("token", ""));
            if (connection.getResponseCode() == 200) {
                ByteBuffer wav = ByteBuffer.wrap(connection.getInputStream().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return new ShadowMediaPlayer.MediaInfo(0, -1); // refused: it never prepares, and the player reports an error
    }

    /**
     * Lets background work finish: runs the looper, telecom, services, the players and due alarms until MainActivity's io
     * is idle and the screen stops changing (at most 15 s).
     */
    private void settle() {
        String last = null;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            telecom();
            try { services(); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
            for (ShadowMediaPlayer player : new ArrayList<>(players)) {
                if (player.getState() == ShadowMediaPlayer.State.END) players.remove(player);
                else if (player.getState() == ShadowMediaPlayer.State.PREPARING && player.getMediaInfo().getPreparationDelay() < 0)
                    player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
            if (alarm != null && due.get(alarm) <= System.currentTimeMillis() + ahead) alarms.fireAlarm(alarm);
            pass();
            if (stack.isEmpty()) return;
            String now = AppTest.texts(AppTest.root(top())).toString();
            boolean busy = top() instanceof MainActivity && ((ThreadPoolExecutor) ((MainActivity) top()).io).getActiveCount() > 0;
            if (!busy && now.equals(last)) return;
            last = now;
        }
    }

    private Activity top() { return stack.peek().get(); }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }

    /** Prints the screen, any dialog, a new toast and the notifications; with -Dapp.png=DIR also saves the screen as DIR/NN.png. */
    private void show(String step) throws Exception {
        String png = System.getProperty("app.png", "");
        if (!png.isEmpty()) {
            View root = AppTest.root(top());
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File(png).mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(png, String.format("%02d.png", shots++)))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("\n== " + step + ": " + top().getClass().getSimpleName());
        for (String text : AppTest.texts(AppTest.root(top()))) System.out.println("  " + text.replace("\n", "\n  "));
        List<View> views = new ArrayList<>();
        AppTest.matches(AppTest.root(top()), "", views); // every visible view showing text
        StringBuilder checked = new StringBuilder();
        for (View view : views) if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) checked.append(" [").append(((CompoundButton) view).getText()).append(']');
        if (checked.length() > 0) System.out.println("  checked:" + checked);
        StringBuilder bars = new StringBuilder();
        seekBars(AppTest.root(top()), bars);
        if (bars.length() > 0) System.out.println("  seek bars:" + bars);
        ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        if (asked != null && asked != answered) System.out.println("  -- the system asks to allow " + String.join(", ", asked.requestedPermissions) + " --");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  -- dialog --");
            for (String text : AppTest.texts(dialog.getWindow().getDecorView())) System.out.println("  " + text.replace("\n", "\n  "));
        }
        String latest = ShadowToast.getTextOfLatestToast();
        if (latest != null && !latest.equals(toast)) System.out.println("  toast: " + latest);
        toast = latest;
        notifications();
    }

    private void notifications() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            StringBuilder actions = new StringBuilder();
            if (n.actions != null) for (Notification.Action action : n.actions) actions.append(" [").append(action.title).append(']');
            System.out.println("  notification: " + title(n) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
        }
    }

    /** Each visible seek bar's progress of its maximum. */
    private static void seekBars(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof SeekBar) out.append(" [").append(((SeekBar) view).getProgress()).append(" of ").append(((SeekBar) view).getMax()).append(']');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) seekBars(((ViewGroup) view).getChildAt(i), out);
    }

    /** "key=value,key=value" as a map; a value runs to the next comma. */
    private static Map<String, String> pairs(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split(",")) if (pair.contains("=")) map.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1));
        return map;
    }
}
