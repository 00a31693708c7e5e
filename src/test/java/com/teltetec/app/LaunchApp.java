/*
 * LaunchApp: runs the app as a device would, for a person to watch; not one of the tests (Surefire's
 * default includes do not match its name). It starts the stand-in backend, launches an activity, applies
 * the steps in -Dapp.steps and prints each screen and the notifications posted. Screens are drawn with
 * Robolectric's native graphics so that -Dapp.png can save them. README.md lists the properties:
 *   mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false -Dapp.token=tok-casey -Dapp.steps='tap:Voicemail inbox'
 */
package com.teltetec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class LaunchApp {
    private final Application app = (Application) AppTest.context();
    private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private String toast;
    private int shots;

    @Test public void run() throws Exception {
        AppTest.backend();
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
        switch (name) {
            case "type": {
                View root = dialog != null ? dialog.getWindow().getDecorView() : AppTest.root(top());
                View field = AppTest.find(root, arg.substring(0, arg.indexOf('=')));
                if (!(field instanceof EditText)) throw new AssertionError("no field " + arg + " in " + AppTest.texts(root));
                ((EditText) field).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            }
            case "tap":
                if (dialog == null) AppTest.tap(top(), arg);
                else tapIn(dialog, arg);
                break;
            case "back":
                if (dialog != null) dialog.onBackPressed();
                else top().onBackPressed();
                break;
            case "wait":
                long end = System.currentTimeMillis() + (arg.isEmpty() ? 0 : Long.parseLong(arg));
                while (System.currentTimeMillis() < end) AppTest.settle();
                break;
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
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
        follow();
    }

    /** Taps a view in the dialog: a list entry through its list, anything else through its clickable parent. */
    private void tapIn(Dialog dialog, String text) {
        View view = AppTest.find(dialog.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("nothing shows " + text + " in " + AppTest.texts(dialog.getWindow().getDecorView()));
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view == null) throw new AssertionError(text + " cannot be tapped");
        view.performClick();
    }

    /** The intent of the posted notification whose title or text shows part, or of its action named part. */
    private PendingIntent notification(String part) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ((title(n) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(part)) return n.contentIntent;
            if (n.actions != null) for (Notification.Action action : n.actions) if (part.contentEquals(action.title)) return action.actionIntent;
        }
        throw new AssertionError("no notification shows " + part);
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
            if (!stack.isEmpty()) stack.peek().restart().resume();
            settle();
        }
    }

    /** A single-task activity already open gets the intent; any other intent opens a new activity on top. */
    private void open(Intent intent) {
        for (ActivityController<? extends Activity> open : stack) {
            if (open.get().getClass().getName().equals(intent.getComponent().getClassName()) && open.get() instanceof MainActivity) {
                while (stack.peek() != open) stack.pop().pause().stop().destroy();
                open.newIntent(intent);
                settle();
                return;
            }
        }
        if (!stack.isEmpty()) stack.peek().pause().stop();
        try {
            stack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        follow();
    }

    /** Lets background work finish: runs the looper until MainActivity's io is idle and the screen stops changing (at most 15 s). */
    private void settle() {
        String last = null;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            AppTest.settle();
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
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  -- dialog --");
            for (String text : AppTest.texts(dialog.getWindow().getDecorView())) System.out.println("  " + text.replace("\n", "\n  "));
        }
        String latest = ShadowToast.getTextOfLatestToast();
        if (latest != null && !latest.equals(toast)) System.out.println("  toast: " + latest);
        toast = latest;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("  notification: " + title(n) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** "key=value,key=value" as a map; a value runs to the next comma. */
    private static Map<String, String> pairs(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split(",")) if (pair.contains("=")) map.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1));
        return map;
    }
}
