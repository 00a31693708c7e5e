/*
 * An in-app dialer screen that rebuilds its whole view tree in render() from a few fields: tab,
 * draft, onlyMissed. The keypad edits a phone field, and dial() checks the number before starting
 * TeltetecOutgoingCallService. The Favorites and Contacts lists load on a single background thread
 * and post their rows back to the main thread. A generation counter lets the main thread drop
 * results that arrive after a rebuild. While the activity is resumed, a 500 ms poll swaps the live
 * call view back to the dialer once the service no longer has a current instance.
 */
package com.teltetec.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** In-app dialer with keypad, contacts, favorites and recent calls, placing calls through Teltetec. */
public final class TeltetecDialerActivity extends Activity {
    /**
     * The selected tab; readIntent() forces any value other than Keypad, Contacts or Favorites
     * back to Keypad.
     */
    private String tab = "Keypad";
    /**
     * All three are replaced on every render(), so loadRows() compares the list it captured
     * against the current one to detect a rebuild.
     */
    private LinearLayout root, body, list;
    /**
     * number is null whenever the keypad is not built, so code that needs the typed text falls
     * back to draft.
     */
    private EditText number, search;
    private TeltetecPhoneUi ui;
    /**
     * showingCall is true only while the call view from showActiveCall() is on screen; monitorCall
     * reads it to decide when to rebuild.
     */
    private boolean onlyMissed, showingCall;
    /**
     * draft carries the typed number across rebuilds, tab switches and saved state. pending holds
     * the normalized destination while microphone request 288 is outstanding.
     */
    private String draft = "", pending;
    /**
     * Incremented by render(), loadRows() and onDestroy(). Each background load captures its own
     * value and discards its rows if the counter has moved on.
     */
    private int generation;
    /**
     * A single thread, so list loads run one at a time in the order they were queued. It is shut
     * down in onDestroy().
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new TeltetecPhoneUi(this);
        getWindow().setStatusBarColor(TeltetecPhoneUi.BG); getWindow().setNavigationBarColor(TeltetecPhoneUi.BG);
        // Saved state is restored before readIntent(), so a tel: URI or a Contacts section extra
        // overrides the restored draft and tab.
        if (state != null) { draft = state.getString("number", ""); tab = state.getString("tab", "Keypad"); }
        readIntent(getIntent());
        render();
    }
    @Override protected void onNewIntent(Intent intent) {
        // setIntent() makes getIntent() return the new Intent. showActiveCall() runs after
        // render() so that an ongoing call replaces the freshly built dialer.
        super.onNewIntent(intent); setIntent(intent); if (number != null) draft = number.getText().toString(); readIntent(intent); render(); showActiveCall();
    }
    private void readIntent(Intent intent) {
        // The extra is removed once used, so reading the same Intent object again does not force
        // the Contacts tab a second time.
        if (intent != null && "Contacts".equals(intent.getStringExtra("section"))) { tab = "Contacts"; intent.removeExtra("section"); }
        if (!java.util.Arrays.asList("Keypad", "Contacts", "Favorites").contains(tab)) tab = "Keypad";
        // For example, tel:+15550100 has the scheme-specific part "+15550100", which becomes the
        // draft and switches to the keypad.
        if (intent != null && intent.getData() != null && "tel".equals(intent.getData().getScheme())) {
            draft = intent.getData().getSchemeSpecificPart(); tab = "Keypad";
        }
    }
    @Override protected void onSaveInstanceState(Bundle state) {
        // When a list tab is showing, number is null and draft already holds the latest keypad
        // text.
        state.putString("number", number == null ? draft : number.getText().toString());
        state.putString("tab", tab);
        super.onSaveInstanceState(state);
    }

    private boolean permitted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void render() {
        // The dialer replaces any call view, so showingCall is cleared. Bumping generation
        // invalidates in-flight loads whose target list is about to be discarded.
        showingCall = false; generation++;
        root = ui.column(); root.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
        root.setBackground(ui.gradient());

        ui.brand(root, "Call");
        root.addView(new TeltetecCallReturnBar(this),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout actions = ui.row();
        actions.addView(ui.button("✦ AI calls", TeltetecPhoneUi.PANEL,
                () -> startActivity(new Intent(this, MainActivity.class).putExtra("open_live_connection", true))),
                new LinearLayout.LayoutParams(0, ui.dp(44), 1));
        LinearLayout.LayoutParams recordingsParams = new LinearLayout.LayoutParams(0, ui.dp(44), 1);
        recordingsParams.leftMargin = ui.dp(8);
        actions.addView(ui.button("Recordings", TeltetecPhoneUi.PANEL,
                () -> startActivity(new Intent(this, TeltetecRecordingsActivity.class))),
                recordingsParams);
        LinearLayout.LayoutParams updatesParams = new LinearLayout.LayoutParams(0, ui.dp(44), 1);
        updatesParams.leftMargin = ui.dp(8);
        actions.addView(ui.button("Updates", TeltetecPhoneUi.PANEL,
                () -> startActivity(new Intent(this, MainActivity.class)
                        .putExtra("teltetec_open_updates", true))),
                updatesParams);
        ui.full(root, actions, 44);

        body = ui.column();
        // The keypad is wrapped in a fill-viewport ScrollView so it can scroll on short screens.
        // List tabs add body directly because historyOrContacts() adds its own ScrollView.
        if (tab.equals("Keypad")) {
            ScrollView scroll = new ScrollView(this);
            scroll.setFillViewport(true); scroll.addView(body);
            root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            keypad();
        } else { root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); historyOrContacts(); }

        LinearLayout tabs = ui.row();
        for (String item : new String[] { "Favorites", "Contacts", "Keypad" }) {
            TextView label = ui.text(item, 13, item.equals(tab) ? TeltetecPhoneUi.PURPLE : TeltetecPhoneUi.MUTED, item.equals(tab));
            label.setGravity(Gravity.CENTER); label.setOnClickListener(v -> {
                // The keypad text is saved to draft and number is nulled before the rebuild, so
                // the text survives switching to a list tab and back.
                if (number != null) draft = number.getText().toString();
                number = null; tab = item; render();
            });
            tabs.addView(label, new LinearLayout.LayoutParams(0, ui.dp(48), 1));
        }
        root.addView(tabs); root.addView(TeltetecBottomBar.create(this,
                "Contacts".equals(tab) ? "Contacts" : "Call"));
        // Adds the system bar and display cutout insets to the base 20/8 dp padding. Calling
        // requestApplyInsets() after setContentView() makes the new root receive insets right
        // away.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(ui.dp(20) + bars.left, ui.dp(8) + bars.top,
                    ui.dp(20) + bars.right, ui.dp(8) + bars.bottom);
            return windowInsets;
        });
        setContentView(root);
        ViewCompat.requestApplyInsets(root);
    }

    private void keypad() {
        LinearLayout display = ui.row();
        number = new EditText(this); number.setTextColor(TeltetecPhoneUi.TEXT); number.setTextSize(28); number.setGravity(Gravity.CENTER);
        // The soft keyboard is suppressed, so only the on-screen keys and the backspace control
        // edit the field.
        number.setSingleLine(); number.setInputType(InputType.TYPE_CLASS_PHONE); number.setShowSoftInputOnFocus(false);
        number.setText(draft); number.setSelection(number.length()); number.setHint("Phone number");
        number.setHintTextColor(TeltetecPhoneUi.MUTED); number.setBackgroundColor(Color.TRANSPARENT);
        display.addView(number, new LinearLayout.LayoutParams(0, ui.dp(68), 1));
        TextView backspace = ui.text("⌫", 25, TeltetecPhoneUi.MUTED, false); backspace.setPadding(ui.dp(8), ui.dp(16), ui.dp(8), ui.dp(16));
        backspace.setContentDescription("Delete digit");
        backspace.setOnClickListener(v -> {
            // Deletes the character before the cursor. A selection start of 0, or -1 when there is
            // no selection, fails the check and deletes nothing.
            int at = number.getSelectionStart(); if (at > 0) number.getText().delete(at - 1, at);
        });
        backspace.setOnLongClickListener(v -> { number.setText(""); return true; });
        display.addView(backspace); body.addView(display);

        // Blank input does nothing. Otherwise the system insert-or-edit contact screen opens with
        // the number prefilled, and a toast appears if no app can handle it.
        ui.full(body, ui.button("＋ Add contact", TeltetecPhoneUi.PANEL, () -> {
            String value = number.getText().toString();
            if (value.isBlank()) return;
            try {
                startActivity(new Intent(Intent.ACTION_INSERT_OR_EDIT)
                        .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                        .putExtra(ContactsContract.Intents.Insert.PHONE, value));
            } catch (ActivityNotFoundException missing) { toast("No Contacts app is available."); }
        }), 42);

        GridLayout keys = new GridLayout(this); keys.setColumnCount(3); keys.setRowCount(4);
        String[] names = { "1", "2\nABC", "3\nDEF", "4\nGHI", "5\nJKL", "6\nMNO",
            "7\nPQRS", "8\nTUV", "9\nWXYZ", "*", "0\n+", "#" };
        for (String name : names) {
            // The first character is the digit the key types, e.g. "8\nTUV" gives "8".
            String digit = name.substring(0, 1);
            Button key = ui.button(name, TeltetecPhoneUi.PANEL, () -> {
                // Math.max turns a missing selection (-1) into an insert at the start of the
                // field.
                int at = Math.max(0, number.getSelectionStart()); number.getText().insert(at, digit);
            }); key.setTextSize(26); key.setPadding(0, ui.dp(3), 0, ui.dp(3));
            android.text.SpannableString label = new android.text.SpannableString(name);
            // Letters under the digit are drawn smaller
            if (name.contains("\n"))
                label.setSpan(new AbsoluteSizeSpan(11, true), 2, name.length(),
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            key.setText(label);
            // Screen readers hear "7 PQRS" instead of text broken by a newline.
            key.setContentDescription(name.replace('\n', ' '));
            // A long press on 0 inserts "+" for international prefixes, while a normal tap still
            // inserts "0".
            if (digit.equals("0")) key.setOnLongClickListener(v -> {
                int at = Math.max(0, number.getSelectionStart()); number.getText().insert(at, "+"); return true;
            });
            GridLayout.LayoutParams parameters = new GridLayout.LayoutParams();
            // Width 0 with column weight 1 splits each row evenly across the 3 columns. Four rows
            // of 61 dp plus 3 dp margins top and bottom come to 4 × 67 = 268 dp, matching the
            // grid's height.
            parameters.width = 0; parameters.height = ui.dp(61);
            parameters.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            parameters.setMargins(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3)); keys.addView(key, parameters);
        }
        body.addView(keys, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(268)));

        TextView wifi = ui.text("Calls use your Teltetec internet connection", 12, TeltetecPhoneUi.MUTED, false);
        wifi.setGravity(Gravity.CENTER); ui.full(body, wifi, 32);
        ui.full(body, ui.button("☎  Call with Teltetec", 0xff9529df, this::dial), 54);
    }

    private void historyOrContacts() {
        // Builds the title, the filter row when the tab is Recents, a search field and a scrolling
        // list. Every keystroke in the search field triggers a fresh loadRows().
        ui.full(body, ui.text(tab, 25, TeltetecPhoneUi.TEXT, true), 42);
        if (tab.equals("Recents")) {
            LinearLayout filters = ui.row();
            for (String item : new String[] { "All", "Missed" }) {
                // The "Missed" button is highlighted when onlyMissed is true and "All" when it is
                // false; tapping either sets the filter and rebuilds.
                boolean selected = item.equals("Missed") == onlyMissed;
                filters.addView(ui.button(item, selected ? TeltetecPhoneUi.PURPLE : TeltetecPhoneUi.PANEL,
                        () -> { onlyMissed = item.equals("Missed"); render(); }),
                        new LinearLayout.LayoutParams(0, ui.dp(42), 1));
            }
            ui.full(body, filters, 42);
        }
        search = new EditText(this); search.setTextColor(TeltetecPhoneUi.TEXT);
        search.setHintTextColor(TeltetecPhoneUi.MUTED);
        search.setHint(tab.equals("Recents") ? "Search recent calls" : "Search contacts");
        search.setSingleLine(); search.setTextSize(15);
        search.setBackground(ui.shape(TeltetecPhoneUi.PANEL, 14)); search.setPadding(ui.dp(14), 0, ui.dp(14), 0);
        ui.full(body, search, 48);
        // list is assigned here, and loadRows() captures this exact instance as its target.
        ScrollView scroll = new ScrollView(this); scroll.addView(list = ui.column());
        body.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
            @Override public void onTextChanged(CharSequence s,int start,int before,int count) { loadRows(); }
            @Override public void afterTextChanged(Editable s) {}
        }); loadRows();
    }

    private void loadRows() {
        // The tab, query, target list and generation are all captured on the main thread. The
        // background work and the result check then use values from when the load began, even if
        // the user switches tabs meanwhile.
        String current = tab, query = search.getText().toString().trim().toLowerCase(Locale.US);
        LinearLayout target = list; int run = ++generation;
        String permission = current.equals("Recents") ? android.Manifest.permission.READ_CALL_LOG
                : android.Manifest.permission.READ_CONTACTS;
        // Recents needs the default Phone role; without it the list shows a prompt and a button to
        // the default-apps settings instead of loading.
        if (current.equals("Recents") && !TeltetecPhoneRole.held(this)) {
            target.removeAllViews();
            ui.full(target, ui.text("Choose Teltetec as your default Phone app to use call history.",
                15, TeltetecPhoneUi.MUTED, false), WRAP_CONTENT);
            ui.full(target, ui.button("Default Phone settings", TeltetecPhoneUi.PURPLE, () -> startActivity(
                new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))), 50);
            return;
        }
        // Favorites come from app preferences and need no permission. The other tabs show an
        // access prompt whose request code 289 re-renders the screen once answered.
        if (!current.equals("Favorites") && !permitted(permission)) {
            target.removeAllViews();
            ui.full(target, ui.text(current.equals("Recents")
                ? "Allow call history to see your recent device calls."
                : "Allow contacts to see names and phone numbers.", 15, TeltetecPhoneUi.MUTED, false),
                WRAP_CONTENT);
            ui.full(target, ui.button("Allow access", TeltetecPhoneUi.PURPLE,
                () -> requestPermissions(new String[] { permission }, 289)), 50); return;
        }
        io.execute(() -> {
            List<String[]> rows = new ArrayList<>();
            try {
                if (current.equals("Favorites")) {
                    // Favorites are stored as a JSON array of {name, number} objects under "rows";
                    // a missing key parses as an empty array.
                    JSONArray saved = new JSONArray(getSharedPreferences("teltetec_phone_favorites", MODE_PRIVATE)
                            .getString("rows", "[]"));
                    for (int i = 0; i < saved.length(); i++) { JSONObject row = saved.getJSONObject(i);
                        rows.add(new String[] { row.optString("name"), row.optString("number"), "Favorite" }); }
                } else if (current.equals("Recents")) {
                    try (Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                            new String[] { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
                                CallLog.Calls.TYPE, CallLog.Calls.DATE },
                            onlyMissed ? CallLog.Calls.TYPE + "=?" : null,
                            onlyMissed ? new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE) } : null,
                            CallLog.Calls.DATE + " DESC")) {
                        // Rows arrive newest first because of the DATE DESC order, and reading
                        // stops after 200.
                        while (cursor != null && cursor.moveToNext() && rows.size() < 200) {
                            String phone = cursor.getString(1);
                            String name = cursor.getString(0);
                            String type = cursor.getInt(2) == CallLog.Calls.MISSED_TYPE ? "↙ Missed"
                                    : (cursor.getInt(2) == CallLog.Calls.OUTGOING_TYPE ? "↗ Outgoing"
                                    : "↙ Incoming");
                            // When the cached name is null or blank, the number itself is shown as
                            // the title.
                            rows.add(new String[] { name == null || name.isBlank() ? phone : name,
                                phone, type + " · " + DateFormat.format("MMM d, h:mm a",
                                    cursor.getLong(3)) });
                        }
                    }
                } else {
                    try (Cursor cursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER },
                        null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
                        // Phone rows are sorted by display name and capped at 1000.
                        while (cursor != null && cursor.moveToNext() && rows.size() < 1000)
                            rows.add(new String[] { cursor.getString(0), cursor.getString(1), "Mobile" });
                    }
                }
            } catch (Exception ignored) { rows.clear(); }
            main.post(() -> {
                // Drop results from a stale load or a rebuilt screen
                if (isDestroyed() || run != generation || list != target) return;
                target.removeAllViews(); int shown = 0;
                for (String[] row : rows) {
                    // Matching is a case-insensitive substring test on "name number". For example,
                    // query "ali" matches "Alice +15550100", and an empty query matches every row.
                    // Rows with a null name or number are always skipped.
                    if (row[0] == null || row[1] == null || !(row[0] + " " + row[1])
                            .toLowerCase(Locale.US).contains(query)) continue; shown++;
                    LinearLayout item = ui.row(); item.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
                    item.setBackground(ui.shape(TeltetecPhoneUi.PANEL, 16));
                    LinearLayout labels = ui.column();
                    labels.addView(ui.text(row[0], 17, TeltetecPhoneUi.TEXT, true));
                    TextView detail = ui.text(row[2] + "\n" + row[1], 12, TeltetecPhoneUi.MUTED, false);
                    labels.addView(detail); item.addView(labels,
                        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    // Both the call button and a tap on the row only load the number into the
                    // keypad via openNumber(); they never dial directly.
                    Button call = ui.button("☎", TeltetecPhoneUi.PANEL,
                        () -> openNumber(row[1])); call.setContentDescription("Dial " + row[0]);
                    item.addView(call, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
                    item.setOnClickListener(v -> openNumber(row[1]));
                    // A long press toggles the entry in favorites, matched by number.
                    item.setOnLongClickListener(v -> { favorite(row[0], row[1]); return true; });
                    ui.full(target, item, WRAP_CONTENT);
                }
                // Shown whenever no row passed the filter, including when the load failed.
                if (shown == 0) ui.full(target, ui.text(current.equals("Favorites")
                    ? "Long-press a contact or recent call to add a favorite."
                    : "No matching entries.", 15, TeltetecPhoneUi.MUTED, false), WRAP_CONTENT);
            });
        });
    }

    /**
     * Nulling number makes render() build the keypad from draft, so the chosen number appears in
     * the field ready to dial.
     */
    private void openNumber(String value) { draft = value; number = null; tab = "Keypad"; render(); }

    /** Toggles the number in the saved favorites list. */
    private void favorite(String name, String value) {
        try {
            // Every stored row with the same number is dropped, and the name is ignored when
            // matching. If none matched, a new {name, number} row is appended. The list reloads
            // only if the Favorites tab is open. A JSON error leaves the stored favorites
            // unchanged with no message.
            JSONArray current = new JSONArray(getSharedPreferences("teltetec_phone_favorites", MODE_PRIVATE)
                .getString("rows", "[]")); JSONArray updated = new JSONArray(); boolean remove = false;
            for (int i = 0; i < current.length(); i++) { JSONObject row = current.getJSONObject(i);
                if (row.optString("number").equals(value)) remove = true; else updated.put(row); }
            if (!remove) updated.put(new JSONObject().put("name", name).put("number", value));
            getSharedPreferences("teltetec_phone_favorites", MODE_PRIVATE).edit().putString("rows", updated.toString()).apply();
            toast(remove ? "Removed from favorites" : "Added to favorites");
            if (tab.equals("Favorites")) loadRows();
        } catch (JSONException ignored) { }
    }

    /** Adds a +1 prefix to North American numbers; returns null unless the result is a valid international number. */
    static String normalizedNumber(String value) {
        // Spaces, parentheses, dots and dashes are removed. For example, "(415) 555-0100" becomes
        // "4155550100", which is ten digits starting 2–9, so it gains "+1" and becomes
        // "+14155550100". "14155550100" becomes "+14155550100" the same way. The final check needs
        // "+", a non-zero digit, then 7 to 14 more digits (8 to 15 in all); otherwise the result
        // is null.
        String phone = value.trim().replaceAll("[ ().-]", "");
        if (phone.matches("[2-9][0-9]{9}")) phone = "+1" + phone;
        else if (phone.matches("1[2-9][0-9]{9}")) phone = "+" + phone;
        return phone.matches("\\+[1-9][0-9]{7,14}") ? phone : null;
    }

    private void dial() {
        String phone = number.getText().toString().trim();
        // The raw trimmed text is compared before normalizing, and the user is sent to the system
        // emergency dialer instead of calling.
        if (phone.equals("911") || phone.equals("112")) {
            number.setError("For emergency calls, use your phone's emergency dialer."); return;
        }
        String destination = normalizedNumber(phone);
        if (destination == null) {
            number.setError("Enter a phone number, including country code"); return;
        }
        // Calling requires a token stored in the "teltetec" preferences; showActiveCall() later
        // compares the service's session with that same token.
        if (getSharedPreferences("teltetec", MODE_PRIVATE).getString("token", null) == null) {
            toast("Sign in to Teltetec before calling."); return;
        }
        // A call is refused while TeltetecAiCallService has a current instance.
        if (TeltetecAiCallService.current != null) {
            toast("Return to your active AI call before starting another call."); return;
        }
        if (!permitted(android.Manifest.permission.RECORD_AUDIO)) {
            // The destination is parked in pending, and the call resumes in
            // onRequestPermissionsResult() under request code 288.
            pending = destination; requestPermissions(new String[] {
                android.Manifest.permission.RECORD_AUDIO }, 288); return;
        }
        startCall(destination);
    }

    private void startCall(String destination) {
        try {
            // The destination travels as the "destination" extra. The call view is checked 150 ms
            // later to give the service time to publish its current instance and view. Any
            // RuntimeException from starting the service becomes a retry toast.
            startForegroundService(new Intent(this, TeltetecOutgoingCallService.class)
                    .putExtra("destination", destination));
            main.postDelayed(this::showActiveCall, 150);
        } catch (RuntimeException failure) {
            toast("Could not start Teltetec call audio. Please retry.");
        }
    }

    private void showActiveCall() {
        TeltetecOutgoingCallService call = TeltetecOutgoingCallService.current;
        // The call screen appears only when the service has a current instance with a view and a
        // session equal to the stored token; otherwise the dialer stays.
        if (call == null || call.view == null || !call.session.equals(
                getSharedPreferences("teltetec", MODE_PRIVATE).getString("token", null))) return;
        showingCall = true;
        LinearLayout callRoot = ui.column();
        callRoot.setBackground(ui.gradient());
        callRoot.setPadding(ui.dp(12), ui.dp(24), ui.dp(12), ui.dp(16));
        android.view.ViewParent old = call.view.getParent();
        // The call view is detached from any earlier parent first, because Android throws an
        // exception when a view that already has a parent is added again.
        if (old instanceof ViewGroup) ((ViewGroup) old).removeView(call.view);
        callRoot.addView(call.view, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        ui.full(callRoot, ui.button("Back to Teltetec", TeltetecPhoneUi.PANEL, this::finish), 48);
        setContentView(callRoot);
        ViewCompat.setOnApplyWindowInsetsListener(callRoot, (view, windowInsets) -> {
            // Unlike render(), this listener uses system bars only, and no base padding is added
            // at the top or bottom.
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(ui.dp(12) + bars.left, bars.top,
                    ui.dp(12) + bars.right, bars.bottom);
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(callRoot);
    }

    @Override protected void onResume() {
        // Removing the callback before posting keeps monitorCall to a single polling loop across
        // repeated resumes.
        super.onResume(); showActiveCall(); main.removeCallbacks(monitorCall); main.post(monitorCall);
    }
    /**
     * Polling stops while paused and restarts in onResume().
     */
    @Override protected void onPause() { main.removeCallbacks(monitorCall); super.onPause(); }
    /** Returns to the dialer once the shown call has ended. */
    private final Runnable monitorCall = new Runnable() {
        @Override public void run() {
            // Polls every 500 ms. Because render() clears showingCall, the dialer is rebuilt only
            // once after the call ends.
            if (showingCall && TeltetecOutgoingCallService.current == null) render();
            main.postDelayed(this, 500);
        }
    };
    @Override public void onBackPressed() {
        // While an outgoing call service has a current instance, Back finishes this activity
        // instead of taking the default path.
        if (TeltetecOutgoingCallService.current != null) finish();
        else super.onBackPressed();
    }
    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    @Override public void onRequestPermissionsResult(int request, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 288) {
            // pending is cleared whether or not access was granted; the call starts only on a
            // grant with a stored destination.
            String requested = pending; pending = null;
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                    && requested != null) startCall(requested);
            else toast("Microphone access is needed for Teltetec calls.");
        } else if (request == 289) render();
    }

    /**
     * Bumping generation makes any results still queued on the main thread stale, and
     * shutdownNow() stops the loader thread.
     */
    @Override protected void onDestroy() { generation++; io.shutdownNow(); super.onDestroy(); }
}
