/*
 * Test helpers for starting TeltetecBackend, storing a session, building telecom calls and
 * contacts, and launching and driving MainActivity under Robolectric. backend() must run first so
 * requests reach a freshly seeded backend that also accepts PATCH. The view helpers walk the decor
 * view depth first and skip invisible subtrees. tap climbs from a matching view to the nearest
 * ancestor with a click listener, so a label inside a clickable card taps the card. settle and
 * until run the main looper against wall-clock time so that results from background threads get
 * posted.
 */
package com.teltetec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;
import com.teltetec.stubs.TeltetecBackend;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Shared by the tests and the launcher: the stand-in backend, the device's part, and the screen. */
final class AppTest {
    private AppTest() {}

    /** Starts the stand-in with its seed state and lets the JVM's HttpURLConnection send PATCH, as Android's does. */
    static void backend() {
        // The backend is reset after starting so each test begins from the seed state, whether or
        // not an earlier test already started it.
        TeltetecBackend.start();
        TeltetecBackend.reset();
        try {
            // HttpURLConnection keeps its allowed methods in the static "methods" array, and
            // setRequestMethod rejects any method not in it.
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            // PATCH takes the TRACE slot in place. The contains check makes repeat calls a no-op;
            // without it a second call would find no TRACE and index -1.
            if (!Arrays.asList(methods).contains("PATCH")) methods[Arrays.asList(methods).indexOf("TRACE")] = "PATCH";
        } catch (ReflectiveOperationException e) {
            // Reflection failures surface as an unchecked error that fails the test.
            throw new IllegalStateException(e);
        }
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** Stores a seeded session as a finished sign-in would. */
    static void signedIn(String token) {
        // commit writes synchronously, so the token is stored before the next statement runs. It
        // uses the "teltetec" file and the "token" key.
        context().getSharedPreferences("teltetec", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    /** A telecom call as the system hands it over; its adapter records what the app asks telecom to do. */
    static Call call(int state, List<String> telecom) {
        // The proxy appends each adapter method's name and returns null, so answering records
        // "answerCall" and declining records "rejectCall".
        IInCallAdapter adapter = (IInCallAdapter) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> { telecom.add(method.getName()); return null; });
        // Call's constructor is hidden, so it is invoked reflectively. It gets a null Phone, the
        // id "TC@1", the recording adapter, the given state and this package's name.
        return ReflectionHelpers.callConstructor(Call.class, ClassParameter.from(android.telecom.Phone.class, null),
                ClassParameter.from(String.class, "TC@1"), ClassParameter.from(InCallAdapter.class, new InCallAdapter(adapter)),
                ClassParameter.from(int.class, state), ClassParameter.from(String.class, context().getPackageName()), ClassParameter.from(int.class, 35));
    }

    /** Adds a contact with one phone number to the device's contacts, as the Contacts app would. */
    static void contact(String name, String number) {
        // The provider is registered once per application. Later contacts go into the same
        // instance, so rows accumulate within a test.
        if (context().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY) == null)
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContentValues row = new ContentValues();
        row.put(Phone.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        context().getContentResolver().insert(Phone.CONTENT_URI, row);
    }

    /** The device's contacts provider: the phone rows added, by name, in the columns asked for. */
    public static class Contacts extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * The uri, selection, arguments and sort order are ignored. Every row is returned, with
         * the requested columns in the order asked, and a column a row lacks comes back as null.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Rows are re-sorted by display name on every insert, so queries return them in name
            // order.
            rows.sort(Comparator.comparing(row -> row.getAsString(Phone.DISPLAY_NAME)));
            return uri;
        }
        /**
         * Deletes and updates change nothing and report 0 rows.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    static MainActivity main() { return main(new Intent(context(), MainActivity.class)); }

    static MainActivity main(Intent intent) {
        // setup() takes the activity through create, start and resume. settle then lets its first
        // background requests post their results.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Runs the main looper until background work has had time to post its results. */
    static void settle() {
        // The looper runs for 400 ms of wall-clock time in 20 ms steps, because io threads post
        // back in real time. The last idle runs anything posted after the final step.
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void until(BooleanSupplier condition) {
        // The condition is checked before each idle. The final idle runs anything posted together
        // with whatever made the condition true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /** Every visible TextView's text (EditTexts as their text or hint), in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /**
     * Returning on a non-visible view also skips all of its children. TextViews with empty text
     * are left out, while an empty EditText appears as its hint in brackets, such as "[Search]".
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.add(field.getText().length() > 0 ? field.getText().toString() : "[" + field.getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static boolean shows(Activity activity, String part) { return find(root(activity), part) != null; }

    /**
     * A timeout is rethrown with every text on screen, so the failure message shows what did
     * appear.
     */
    static void waitFor(Activity activity, String part) {
        try {
            until(() -> shows(activity, part));
        } catch (AssertionError e) {
            throw new AssertionError("\"" + part + "\" never showed in " + texts(root(activity)));
        }
    }

    /** The first visible view whose text, hint or content description contains part. */
    static View find(View view, String part) {
        List<View> found = new ArrayList<>();
        matches(view, part, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Matching is by substring. Because views are visited in pre-order, a parent is listed before
     * its children.
     */
    static void matches(View view, String part, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence description = view.getContentDescription();
        boolean text = view instanceof TextView && (((TextView) view).getText().toString().contains(part)
                || (((TextView) view).getHint() != null && ((TextView) view).getHint().toString().contains(part)));
        if (text || (description != null && description.toString().contains(part))) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) matches(((ViewGroup) view).getChildAt(i), part, out);
    }

    /** Taps the first view showing part that is clickable or inside a clickable parent, then lets its work finish. */
    static void tap(Activity activity, String part) {
        // Each match is tried in order. The first one with a clickable ancestor, or that is
        // clickable itself, is clicked once and settled. Matches with no clickable ancestor are
        // skipped.
        List<View> found = new ArrayList<>();
        matches(root(activity), part, found);
        for (View view : found) {
            while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
            if (view == null) continue;
            view.performClick();
            settle();
            return;
        }
        throw new AssertionError("nothing to tap shows \"" + part + "\" in " + texts(root(activity)));
    }

    static void type(Activity activity, String hint, String value) {
        // The field can be found by its hint or by its current text, but it must be an EditText.
        View view = find(root(activity), hint);
        if (!(view instanceof EditText)) throw new AssertionError("no field \"" + hint + "\" in " + texts(root(activity)));
        ((EditText) view).setText(value);
    }
}
