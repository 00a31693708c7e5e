/*
 * Builds and runs one live support chat screen in one of three modes: a customer's own chat, an
 * admin's view of one customer's thread, or the admin inbox that lists conversations. The
 * constructor swaps the activity body for a header, a scrolling list and, outside the inbox, a
 * typing line and a composer. It then calls resume(), which starts a poll loop on a main-thread
 * handler. Each poll posts presence and typing state to the /live endpoint on the activity's io
 * executor and rebuilds the list only when the returned data changed. Incoming messages that
 * scroll into view are reported to /read, and static fields record which conversation is on
 * screen.
 */
package com.teltetec.app;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class SupportChatUi {
    private static volatile boolean visibleAdmin = false;

    /**
     * Returns true only when both arguments are non-null and exactly equal the recipient and
     * conversation published by the last updateVisibility call on a thread screen.
     */
    static boolean isViewing(String recipient, String key) {
        return recipient != null && recipient.equals(visibleRecipient) && key != null && key.equals(visibleConversation);
    }

    /**
     * Called from pause(), so isViewing stops matching as soon as the chat leaves the foreground.
     */
    static void clearVisibility() { visibleRecipient = ""; visibleConversation = ""; visibleAdmin = false; }

    /**
     * Always cancels one fixed-id notification first, then cancels active notifications on the
     * "teltetec_support" channel. A null key clears the whole channel; otherwise only notifications
     * tagged "support:" plus the key are cleared. Returns quietly when the service is unavailable.
     */
    static void clearNotifications(Context context, String key) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.cancel(7101);
        for (StatusBarNotification item : manager.getActiveNotifications())
            if ("teltetec_support".equals(item.getNotification().getChannelId()) && (key == null || Objects.equals(item.getTag(), "support:" + key)))
                manager.cancel(item.getTag(), item.getId());
    }

    /**
     * Cancels only this conversation's notifications whose "support_message_id" extra is in the
     * read set, so newer unread messages stay shown. Notifications without that extra are never
     * cancelled. markVisibleRead passes its whole accumulated readIds set after each successful
     * report.
     */
    static void clearReadNotifications(Context context, String key, Set<String> read) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            String id = item.getNotification().extras.getString("support_message_id");
            if (Objects.equals(item.getTag(), "support:" + key) && id != null && read.contains(id))
                manager.cancel(item.getTag(), item.getId());
        }
    }

    /**
     * Volatile, so values written on the main thread are seen by any other thread that calls
     * isViewing.
     */
    private static volatile String visibleRecipient = "", visibleConversation = "";
    private final MainActivity activity;
    /**
     * clientId is new for each screen instance, so every open chat identifies itself separately in
     * /live calls. session captures the login token at construction, and valid() stops all work
     * once activity.token differs.
     */
    private final String session, clientId = UUID.randomUUID().toString(), conversation;
    private final boolean admin, inbox;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Main-thread flags. active is false while paused and closed is permanent. polling prevents
     * overlapping /live requests, and sending blocks a second send until the first one finishes.
     */
    private boolean active = true, closed = false, polling = false, sending = false;
    private int failures = 0;
    /**
     * Time of the last composer change; typing is reported for 4000 ms after it.
     */
    private long lastEdit = 0;
    /**
     * renderKey holds the JSON text of the last rendered list, so an identical poll result skips
     * rebuilding views. pendingNonce survives a failed send, so retrying unchanged text reuses the
     * same client_message_id.
     */
    private String renderKey = "", pendingNonce = null, pendingText = null;
    /**
     * Maps each rendered bubble from the other side to its message id, in display order. It is
     * cleared on every rebuild because the views are replaced.
     */
    private final Map<View, String> unreadViews = new LinkedHashMap<>();
    /**
     * readIds holds ids already reported successfully. readInFlight holds ids in an outstanding
     * /read request, so repeated scrolling does not report them twice.
     */
    private final Set<String> readIds = new HashSet<>(), readInFlight = new HashSet<>();
    private final Runnable pollTask = this::poll;
    /**
     * Runs once composer edits pause for 350 ms. If no poll is running, it drops the scheduled
     * poll and polls at once so the typing state reaches the other side quickly.
     */
    private final Runnable typingTask = () -> { if (valid() && !polling) { handler.removeCallbacks(pollTask); poll(); } };
    private final Runnable readTask = this::markVisibleRead;
    private TextView peerName, status, typing; private ScrollView messagesScroll;
    private LinearLayout content; private EditText composer; private TextView send;

    /**
     * A null userId becomes an empty conversation. The instance registers itself as
     * activity.supportChatUi, so valid() makes any older chat instance go quiet. The remembered
     * callback reopens the same mode.
     */
    SupportChatUi(MainActivity host, boolean adminMode, String userId, boolean adminInbox) {
        activity = host;
        session = activity.token;
        admin = adminMode; inbox = adminInbox; conversation = userId == null ? "" : userId;
        activity.tab = activity.ownerWorkspaceUnlocked ? "Settings" : "Profile";
        activity.setup(inbox ? "Support Inbox" : admin ? "Support Conversation" : "Live Chat", true);
        activity.rememberScreen(() -> { if (inbox) activity.adminSupportInbox(); else if (admin) activity.adminSupportConversation(conversation); else activity.supportChat(); });
        activity.supportChatUi = this;
        LinearLayout root = activity.column(); root.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        // Removes the container holding the old body from the page and inserts the new root in its
        // place with weight 1, so the chat fills the height between the header and the bottom bar.
        int at = activity.page.indexOfChild((android.view.View)activity.body.getParent());
        activity.page.removeViewAt(at); activity.body = root;
        activity.page.addView(root, at, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout head = activity.column(); head.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        head.setBackground(activity.bordered(0xff291137, 16, 0xff9750c4)); root.addView(head);
        head.addView(peerName = activity.label(inbox ? "Customer Support" : (admin ? "Customer conversation" : "Northcall Support"), 20, 0xffffffff, true));
        head.addView(status = activity.label("Connecting securely…", 12, 0xffbdb3cb, false));
        messagesScroll = new ScrollView(activity); messagesScroll.setFillViewport(true);
        content = activity.column(); content.setPadding(0, activity.dp(12), 0, activity.dp(8));
        messagesScroll.addView(content); root.addView(messagesScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        content.addView(activity.label(inbox ? "Loading customers…" : "Loading conversation…", 14, 0xffbdb3cb, false));
        // Any scroll restarts the 550 ms read timer, so bubbles brought into view are reported
        // once scrolling settles.
        messagesScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> scheduleRead());
        if (!inbox) {
            typing = activity.label("", 12, 0xffd9a1ff, false); typing.setMinHeight(activity.dp(25));
            typing.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(typing);
            LinearLayout compose = new LinearLayout(activity); compose.setGravity(Gravity.CENTER_VERTICAL);
            composer = new EditText(activity); composer.setHint("Message Northcall Support…");
            if (admin) composer.setHint("Write a reply…");
            composer.setTextColor(0xffffffff); composer.setHintTextColor(0xffbdb3cb); composer.setMinLines(1); composer.setMaxLines(4);
            composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
            composer.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
            composer.setBackground(activity.bordered(0xff291137, 14, 0xffa34ac4));
            compose.addView(composer, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            send = activity.centered("Send", 14, 0xffffffff, true); send.setPadding(activity.dp(15), activity.dp(13), activity.dp(15), activity.dp(13));
            send.setBackground(activity.bordered(0xff7a24bc, 13, 0xffbb75ed));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); params.leftMargin = activity.dp(8); compose.addView(send, params);
            send.setOnClickListener(ignored -> send());
            root.addView(compose);
            // Each change stamps lastEdit and restarts the 350 ms typing timer, so a burst of
            // keystrokes triggers a single early poll.
            composer.addTextChangedListener(new TextWatcher() {public void beforeTextChanged(CharSequence value,int start,int count,int after){} public void onTextChanged(CharSequence value,int start,int before,int count){ lastEdit = System.currentTimeMillis(); handler.removeCallbacks(typingTask); handler.postDelayed(typingTask, 350); } public void afterTextChanged(Editable value){}});
        }
        resume();
    }

    /**
     * Every asynchronous callback checks this. The screen must not be paused or closed and must
     * still be the activity's current chat. The login token must also be non-null and unchanged,
     * and the activity alive.
     */
    private boolean valid() { return !closed && active && activity.supportChatUi == this && Objects.equals(session, activity.token) && session != null && !activity.isDestroyed(); }
    /**
     * Does nothing after close, or once the token has changed since construction. Removing
     * pollTask before posting leaves only one pending poll.
     */
    void resume() { if (closed || !Objects.equals(session, activity.token)) return; active = true; updateVisibility(); handler.removeCallbacks(pollTask); handler.post(pollTask); }
    /**
     * In a customer chat the conversation key is the stored push recipient; for an admin it is the
     * customer id. The inbox publishes nothing.
     */
    private void updateVisibility() { if (inbox) return; visibleRecipient = activity.prefs().getString("push_recipient", ""); visibleConversation = admin ? conversation : visibleRecipient; visibleAdmin = admin; }
    /**
     * Drops every pending poll, typing and read callback and tells the server this client is
     * inactive. A second call while already paused does nothing.
     */
    void pause() { if (!active) return; active = false; clearVisibility(); handler.removeCallbacksAndMessages(null); offline(); }
    /**
     * Pausing first sends the offline notice; closed then makes resume ignore all later calls.
     */
    void close() { pause(); closed = true; handler.removeCallbacksAndMessages(null); }
    private String prefix() { return admin ? "/api/admin/support" : "/api/support"; }
    /**
     * The parameters shadow the fields, so the body carries the values passed in rather than the
     * screen's state. user_id is added only for admins, to name the customer thread.
     */
    private JSONObject liveBody(boolean active, boolean typing) {
        JSONObject body = new JSONObject();
        try { body.put("client_id", clientId).put("active", active).put("typing", typing); if (admin) body.put("user_id", conversation); } catch (JSONException ignored) {}
        return body;
    }
    /**
     * Fire-and-forget: request errors and a rejected executor are both ignored.
     */
    private void offline() { JSONObject body = liveBody(false,false); try { activity.io.execute(() -> { try { activity.request("POST", prefix()+"/live", body, session); } catch (Exception ignored) {} }); } catch (RejectedExecutionException ignored) {} }
    private void poll() {
        if (!valid() || polling) return; polling = true;
        // Typing is reported only on thread screens, only when the composer holds text, and only
        // within 4000 ms of the last edit.
        JSONObject body = liveBody(true, !inbox && composer.length() > 0 && System.currentTimeMillis() - lastEdit < 4000);
        activity.io.execute(() -> {
            // On success, failures reset, visibility is republished, the view is rendered and the
            // next poll is set for 2000 ms later. If the screen was paused while the request ran,
            // the poll still reported active=true, so offline is sent again. Failure delays run
            // 4000 ms after one failure, 8000 after two, and 15000 (capped from 16000) after three
            // or more.
            try { JSONObject response = activity.request("POST", prefix()+"/live", body, session); activity.runOnUiThread(() -> { polling = false; if (!valid()) { if (!active) offline(); return; } failures = 0; updateVisibility(); if (inbox) renderInbox(response); else renderThread(response); handler.removeCallbacks(pollTask); handler.postDelayed(pollTask,2000); }); }
            // Back off exponentially on failures, capped at 15 seconds.
            catch (Exception error) { activity.runOnUiThread(() -> { polling=false; if(!valid()) return; failures++; status.setText("Reconnecting… Your message stays here."); if(typing!=null) typing.setText(""); handler.postDelayed(pollTask,Math.min(15000,2000L*(1<<Math.min(failures,3)))); }); }
        });
    }
    /**
     * The online count and status line refresh on every poll, but rows are rebuilt only when the
     * list text changes. Non-object entries are skipped in the count and in the rows, yet still
     * counted in the total. Last messages are cut to 100 characters plus an ellipsis, and tapping
     * a row opens that customer's thread.
     */
    private void renderInbox(JSONObject response) {
        JSONArray list = response.optJSONArray("conversations"); if (list == null) list = new JSONArray();
        int online = 0; for(int i=0;i<list.length();i++) if(list.optJSONObject(i)!=null&&list.optJSONObject(i).optBoolean("online")) online++;
        status.setText(online+" connected • "+list.length()+" conversations • Updates automatically");
        String key = list.toString(); if (key.equals(renderKey)) return; renderKey = key; content.removeAllViews();
        if(list.length()==0) content.addView(activity.label("Customers appear here when they connect or send a message.",14,0xffbdb3cb,false));
        for(int i=0;i<list.length();i++){ JSONObject item=list.optJSONObject(i); if(item==null) continue; String id=item.optString("user_id"); LinearLayout row=activity.column(); row.setPadding(activity.dp(14),activity.dp(13),activity.dp(14),activity.dp(13)); row.setBackground(activity.bordered(0xff2b173b,14,item.optBoolean("online")?0xff57d999:0xff72518f)); row.addView(activity.label((item.optBoolean("online")?"● ":"○ ")+item.optString("name","Northcall customer"),16,0xffffffff,true)); row.addView(activity.label(item.optString("phone")+"  "+item.optString("email"),12,0xffbdb3cb,false)); String last=item.optString("last_message",""); if(last.length()>100) last=last.substring(0,100)+"…"; row.addView(activity.label(last.isEmpty()?"Connected • No messages yet":last,13,0xffe3c8f4,false)); if(item.optInt("unread")>0) row.addView(activity.label(item.optInt("unread")+" unread",12,0xffd5a0ff,true)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); params.bottomMargin=activity.dp(10); content.addView(row,params); row.setOnClickListener(ignored -> activity.adminSupportConversation(id)); }
    }
    /**
     * Admins see the customer's name from "customer"; the customer side always shows the fixed
     * support title. An unchanged message list only reschedules the read check.
     */
    private void renderThread(JSONObject response) {
        JSONObject peer = response.optJSONObject("peer"); if(peer==null) peer=new JSONObject(); JSONObject remote = response.optJSONObject("customer");
        String name = admin && remote!=null ? remote.optString("name","Northcall customer") : peer.optString("name","Northcall Support"); peerName.setText(admin?name:"Northcall Support");
        status.setText((admin?"":name+" • ")+(peer.optBoolean("online")?"● Online":"○ Offline")+(peer.optBoolean("viewing")?" • In this conversation":"")+(admin&&remote!=null?"\n"+remote.optString("phone")+"  "+remote.optString("email"):""));
        typing.setText(peer.optBoolean("typing")?name+" is typing…":"");
        JSONArray messages = response.optJSONArray("messages"); if(messages==null) messages=new JSONArray(); String key = messages.toString(); if(key.equals(renderKey)){scheduleRead();return;}
        // Records whether the view was near the bottom before rebuilding. Example at density 1:
        // with content 1000px, viewport 600px and scrollY 350px, 1000 ≤ 600 + 350 + 70, so the
        // view stays pinned to new messages.
        boolean atBottom = content.getHeight()<=messagesScroll.getHeight()+messagesScroll.getScrollY()+activity.dp(70); int y=messagesScroll.getScrollY(); renderKey=key; content.removeAllViews(); unreadViews.clear();
        if(messages.length()==0) content.addView(activity.label("Start a private conversation. Messages and replies appear automatically.",14,0xffbdb3cb,false));
        // mine is true when the sender's role matches the viewer's side. The read tick needs a
        // recipient_read_at that is non-empty, not the text "null", and not earlier than
        // created_at. These are compared as strings, so text order must match time order. Incoming
        // bubbles not yet read are queued for markVisibleRead.
        for(int i=0;i<messages.length();i++){ JSONObject item=messages.optJSONObject(i); if(item==null) continue; boolean mine=admin==(("admin").equals(item.optString("sender_role"))); LinearLayout bubble=activity.column(); bubble.setPadding(activity.dp(12),activity.dp(11),activity.dp(12),activity.dp(11)); bubble.setBackground(activity.bordered(mine?0xff641b94:0xff30203f,14,mine?0xffb45bea:0xff75518b)); bubble.addView(activity.label(mine?"You":(("admin").equals(item.optString("sender_role"))?"Northcall Support":name),12,0xffd9adf6,true)); TextView text=activity.label(item.optString("message"),15,0xffffffff,false); text.setTextIsSelectable(true); bubble.addView(text); boolean read=!item.optString("recipient_read_at","").isEmpty()&&!"null".equals(item.optString("recipient_read_at"))&&item.optString("recipient_read_at","").compareTo(item.optString("created_at"))>=0; bubble.addView(activity.label(item.optString("created_at")+(mine?(read?"  ✓✓ Read":"  ✓ Sent"):""),11,0xffbdb3cb,false)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); params.bottomMargin=activity.dp(9); params.leftMargin=mine?activity.dp(22):0; params.rightMargin=mine?0:activity.dp(22); content.addView(bubble,params); if(!mine&&!readIds.contains(item.optString("id"))) unreadViews.put(bubble,item.optString("id")); }
        // Runs after layout, when new heights are known. It follows the bottom if the view was
        // there, otherwise restores the old offset, then schedules a read check.
        messagesScroll.post(() -> { if(!valid()) return; if(atBottom) messagesScroll.fullScroll(android.view.View.FOCUS_DOWN); else messagesScroll.scrollTo(0,y); scheduleRead(); });
    }
    /**
     * Debounce: each call cancels the pending check, and nothing is scheduled on the inbox or an
     * invalid screen.
     */
    private void scheduleRead() { handler.removeCallbacks(readTask); if(valid()&&!inbox) handler.postDelayed(readTask,550); }
    /**
     * Needs window focus. A bubble counts as seen when its visible height reaches its full height
     * or 45dp, whichever is smaller; a 200px bubble at density 2 needs 90px. On success, ids move
     * to readIds and matching notifications clear. On failure they leave readInFlight, so a later
     * check retries them.
     */
    void markVisibleRead() {
        if(!valid()||inbox||!activity.hasWindowFocus()) return; List<String> ready=new ArrayList<>();
        for(Map.Entry<View,String> entry:unreadViews.entrySet()){ Rect rect=new Rect(); if(!readIds.contains(entry.getValue())&&!readInFlight.contains(entry.getValue())&&entry.getKey().getGlobalVisibleRect(rect)&&rect.height()>=Math.min(entry.getKey().getHeight(),activity.dp(45))) ready.add(entry.getValue()); }
        if(ready.isEmpty()) return; readInFlight.addAll(ready); JSONObject body=new JSONObject(); try { body.put("message_ids", new JSONArray(ready)); if(admin) body.put("user_id",conversation); } catch(JSONException ignored) {}
        activity.io.execute(() -> { try { activity.request("POST", prefix()+"/read", body, session); activity.runOnUiThread(() -> { readInFlight.removeAll(ready); if(!valid()) return; readIds.addAll(ready); clearReadNotifications(activity, admin?conversation:activity.prefs().getString("push_recipient", ""), readIds); }); } catch(Exception ignored){ activity.runOnUiThread(() -> readInFlight.removeAll(ready)); } });
    }
    /**
     * Sends trimmed text, reusing the nonce when the text equals pendingText so a Retry repeats
     * the same client_message_id. Edited text gets a new nonce. Controls stay disabled while the
     * request runs. On success the composer clears and a poll runs at once if the screen is valid.
     * On failure the text is kept and the button offers Retry.
     */
    private void send() {
        if(!valid()) return; if(sending) return; String message=composer.getText().toString().trim(); if(message.isEmpty()){activity.toast("Enter a message first"); return;} if(!message.equals(pendingText)){pendingText=message;pendingNonce=UUID.randomUUID().toString();} JSONObject body=new JSONObject(); try{body.put("message",message).put("client_message_id",pendingNonce); if(admin) body.put("user_id",conversation);}catch(JSONException ignored){} sending=true; send.setText("Sending…"); send.setEnabled(false); composer.setEnabled(false);
        activity.io.execute(() -> { try{ activity.request("POST", admin?"/api/admin/support/reply":"/api/support/messages", body, session); activity.runOnUiThread(() -> { sending=false; if(closed||activity.supportChatUi!=this||!Objects.equals(session,activity.token)) return; send.setText("Send"); send.setEnabled(true); composer.setEnabled(true); composer.setText(""); pendingText=null; pendingNonce=null; lastEdit=0; handler.removeCallbacks(pollTask); if(valid()) poll(); }); } catch(Exception error){ activity.runOnUiThread(() -> { sending=false; if(closed||activity.supportChatUi!=this) return; send.setText("Retry"); send.setEnabled(true); composer.setEnabled(true); activity.toast("Message not sent. Tap Retry to try again."); }); } });
    }
}
