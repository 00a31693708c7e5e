/*
 * Builds the owner dashboard screen in code for MainActivity and fills it in as data arrives.
 * mount creates the whole view tree once and keeps the TextViews and containers that change later
 * in fields. Wide screens get a side rail with panels grouped in weighted rows; narrow screens get
 * stacked panels and a popup menu. The methods dashboard, users, screener, spam, deleted, recovery
 * and storageData later write into those fields, so mount must run before any of them. needsLayout
 * tells the caller when the width has crossed the breakpoint and the screen must be rebuilt.
 */
package com.teltetec.app;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Each instance is tied to the layout mode picked at construction, because wide is final and mount
 * reads it throughout.
 */
final class OwnerDashboardView
{
    /**
     * Placeholder shown for every value that is not loaded yet, is null, or cannot be parsed.
     */
    private static final String DASH = "—";
    private static final int WHITE = 0xfffff7ff;
    private static final int MUTED = 0xffd4b9dc;
    private static final int PINK = 0xfff6b5ff;
    private static final int AMBER = 0xffffcb82;
    private static final int GREEN = 0xff6ef64d;
    /**
     * Indexed like the storage categories: audio, transcriptions, account data, available. This
     * matches the names in storage() and the keys in storageData().
     */
    private static final int[] STORAGE = {0xffcb23ef, 0xff0db9ed, 0xff31ed54, 0xffbcb0c6};
    private final MainActivity app;
    /**
     * destinations, marks and actions are parallel arrays that rail() reads with the same index,
     * so all three must keep the same length and order. Index 0 is drawn as the selected entry.
     */
    private final String[] destinations = {"Dashboard","Users","Spam Protection","Voicemails","Trash & Recovery","Storage","Billing & Plans","App Updates","Settings","Admin Team","Reports"};
    private final String[] marks = {"⌂","♟","⬟","▥","▤","☁","▱","⇩","⚙","♟","▥"};
    /**
     * Entry 10 reads the stats field when it runs, not when it is built, so reports always get the
     * latest dashboard data.
     */
    private final Runnable[] actions;
    private final boolean wide;
    /**
     * Fixed view slots filled by mount. totals and notes follow the four metric cards. healthRows
     * follows the status labels: voicemail, screener, storage, users, billing. storageValues
     * follows STORAGE, and sensitivity holds Low, Balanced and High.
     */
    private final TextView[] totals = new TextView[4], notes = new TextView[4], healthRows = new TextView[5], storageValues = new TextView[4], sensitivity = new TextView[3];
    private TextView health, revenue, spamState, trashTab, vaultTab;
    private TextView usersTitle, storageTitle; private LinearLayout users, registrations, trashRows, storageBar; private EditText search; private Ring ring;
    /**
     * A null data field means not loaded yet or failed; usersFailed and trashFailed tell those two
     * cases apart. vaultOpen remembers the open trash tab, so a data refresh redraws that same
     * tab.
     */
    private JSONObject stats; private JSONArray accounts, trash; private Integer pendingRecovery; private boolean usersFailed, trashFailed, vaultOpen;

    OwnerDashboardView(MainActivity app) {
        // The width comes from screenWidthDp, so the breakpoint is measured in dp.
        this.app=app; wide=isWide(app.getResources().getConfiguration().screenWidthDp);
        actions=new Runnable[]{app::ownerDashboardUnlocked,app::ownerUserAccounts,app::spamProtection,app::showFullVoicemailInbox,app::trash,app::dataStorage,app::ownerBillingStatus,app::ownerUpdateManager,app::ownerConfiguration,app::ownerAdministrators,()->app.ownerDashboardReport(stats,false)};
    }
    /**
     * Example: an instance built at 800dp is wide, so 700dp gives isWide false, which differs from
     * wide and returns true; 900dp returns false.
     */
    boolean needsLayout(int width){return isWide(width)!=wide;}

    /**
     * Call this only once per instance. Each call builds new views and rebinds every field to
     * them.
     */
    void mount(LinearLayout root) {
        root.setBackground(surface(0,0xff0a040e,0xff17051e,0xff08020a));
        // Height 0 with weight 1 lets the grid take all the height left in root.
        LinearLayout grid=row(); grid.setGravity(Gravity.TOP); root.addView(grid,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // The rail is 174dp wide below 960dp and 210dp otherwise. It stays on screen, so it needs
        // no action after navigation.
        if(wide){int width=app.getResources().getConfiguration().screenWidthDp; grid.addView(scroll(rail(()->{})), new LinearLayout.LayoutParams(width<960?dp(174):dp(210),MATCH_PARENT));}
        // main is made focusable and is given focus at the end of mount, so focus starts on the
        // container rather than the search field.
        LinearLayout main=column(); main.setPadding(dp(10),dp(8),dp(10),dp(12)); main.setFocusableInTouchMode(true);
        grid.addView(scroll(main), new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        header(main); metrics(main);
        LinearLayout usersPanel=panel(), right=column(), quickPanel=panel(), systemPanel=panel();
        directory(usersPanel); quick(quickPanel); status(systemPanel); add(right,quickPanel); add(right,systemPanel);
        // The weights apply only in wide mode; group() stacks the panels and ignores them on
        // narrow screens.
        group(main,new float[]{2.13f,1f},usersPanel,right);
        LinearLayout screenerPanel=panel(), trashPanel=panel(), storagePanel=panel();
        screener(screenerPanel); trash(trashPanel); storage(storagePanel);
        group(main,new float[]{.94f,1,1.08f},screenerPanel,trashPanel,storagePanel);
        LinearLayout activityPanel=panel(), usagePanel=panel(), revenuePanel=panel();
        // registrations starts with a loading line that users() later replaces.
        heading(activityPanel,"◷  Recent Activity"); activityPanel.addView(registrations=column()); add(registrations,text("Loading recent registrations…",12,MUTED,false));
        add(activityPanel,button("See All Users  ›",false,app::ownerUserAccounts));
        usage(usagePanel);
        heading(revenuePanel,"$  Revenue Overview"); add(revenuePanel,revenue=text(DASH,23,WHITE,true));
        add(revenuePanel,text("Revenue history unavailable",12,MUTED,false)); add(revenuePanel,button("See Billing & Plans  ›",false,app::ownerBillingStatus));
        group(main,new float[]{.94f,1,1.08f},activityPanel,usagePanel,revenuePanel);
        // On narrow screens the header has no exit button, so one is added at the bottom instead.
        if(!wide) add(main,button("⇥  Exit Dashboard",true,app::exitOwnerWorkspace));
        main.requestFocus();
    }
    /**
     * afterNavigation runs before every rail action; in the popup menu it dismisses the dialog.
     */
    private LinearLayout rail(Runnable afterNavigation){
        LinearLayout panel=column(); panel.setPadding(dp(8),dp(11),dp(8),dp(12)); panel.setBackground(surface(14,0xff68218c,0xff10081b,0xff280740));
        LinearLayout brand=row(), titles=column(); brand.addView(app.new TeltetecWaveform(),new LinearLayout.LayoutParams(dp(36),dp(37))); titles.addView(text("Teltetec",24,WHITE,true));
        titles.addView(text("OWNER DASHBOARD",10,0xffec75ff,true)); brand.addView(titles); panel.addView(brand);
        LinearLayout account=row(), label=column(); account.setPadding(0,dp(12),0,dp(9)); account.addView(app.avatarView(44),new LinearLayout.LayoutParams(dp(44),dp(44)));
        label.setPadding(dp(7),0,0,0); label.addView(text(ownerName(),16,WHITE,true)); label.addView(text("♛  Owner",13,PINK,true)); account.addView(label,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); panel.addView(account);
        // action copies i because the lambda needs an effectively final value. Every entry except
        // the first loses its background, so only the dashboard entry looks selected.
        for(int i=0;i<destinations.length;i++){String item=marks[i]+"   "+destinations[i]; int action=i; TextView button=button(item,i==0,()->{afterNavigation.run(); actions[action].run();}); button.setGravity(Gravity.CENTER_VERTICAL); button.setPadding(dp(9),0,dp(4),0); button.setTextSize(14); if(i!=0) button.setBackground(null); add(panel,button);}
        // The zero-height spacer with weight 1 pushes the exit button to the bottom when the
        // fill-viewport scroll makes the rail taller than its content.
        panel.addView(new View(app),new LinearLayout.LayoutParams(1,0,1)); add(panel,button("⇥  Exit Dashboard",true,()->{afterNavigation.run(); app.exitOwnerWorkspace();})); return panel;
    }
    /**
     * Falls back to a fixed name when displayName is null or only whitespace; otherwise uses the
     * trimmed name.
     */
    private String ownerName(){return app.displayName==null||app.displayName.trim().isEmpty()?"Teltetec Owner":app.displayName.trim();}
    private void header(LinearLayout main){ LinearLayout top=row(), left=column(); if(!wide) top.addView(button("☰",false,this::menu)); left.setPadding(dp(7),0,dp(4),0); left.addView(text("♛  Owner Dashboard",wide?23:20,WHITE,true));
        // The health chip is always created, because dashboard() updates it. It is placed here
        // only in wide mode; narrow mode puts it in the identity row below.
        if(wide) left.addView(text("Manage users, features, storage, spam protection, and app controls.",12,MUTED,false)); top.addView(left,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); health=chip("Checking connection",AMBER); if(wide) top.addView(health);
        TextView support=button("♧",false,app::adminSupportInbox); support.setContentDescription("Open support inbox"); inline(top,support); if(wide) inline(top,button("⇥  Exit Dashboard",true,app::exitOwnerWorkspace)); add(main,top);
        if(!wide){LinearLayout identity=row(); identity.addView(text(ownerName()+"  ·  Owner",12,PINK,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); identity.addView(health); add(main,identity);}
    }
    /**
     * The window is configured after show(). Its transparent background lets the rail's own
     * rounded surface show, and it sits top-start at full height with a width of min(290, screen
     * width) dp.
     */
    private void menu(){Dialog dialog=new Dialog(app); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(scroll(rail(dialog::dismiss))); dialog.show(); Window window=dialog.getWindow(); if(window!=null){window.setBackgroundDrawableResource(android.R.color.transparent); window.setGravity(Gravity.TOP|Gravity.START); window.setLayout(dp(Math.min(290,app.getResources().getConfiguration().screenWidthDp)),MATCH_PARENT);}}
    /**
     * Card index item selects the name, icon and caption, and the card's value and note views are
     * stored for dashboard(). Wide mode runs the outer loop once over items 0–3; narrow mode runs
     * it twice, for items 0–1 and 2–3.
     */
    private void metrics(LinearLayout main){ String[] names={"Total Users","Total Voicemails","Total Storage","Monthly Revenue"},icons={"♟","▥","☁","$"},captions={"Registered accounts","Across all accounts","Platform usage","Billing connection"};
        // Wide layouts show all four cards in one row, narrow ones two per row.
        for(int first=0;first<4;first+=wide?4:2){LinearLayout row=row(); for(int item=first;item<first+(wide?4:2);item++){LinearLayout card=row(); LinearLayout copy=column(); card.setPadding(dp(7),dp(7),dp(4),dp(7)); card.setMinimumHeight(dp(70)); card.setBackground(card()); TextView icon=text(icons[item],wide?25:20,WHITE,true); icon.setGravity(Gravity.CENTER); icon.setBackground(surface(40,0xffed83fc,0xffa924df,0xff330448)); card.addView(icon,new LinearLayout.LayoutParams(dp(wide?43:34),dp(wide?43:34))); copy.setPadding(dp(6),0,0,0); totals[item]=text(DASH,wide?21:18,WHITE,true); notes[item]=text(captions[item],10,MUTED,false); copy.addView(totals[item]); copy.addView(text(names[item],wide?13:11,WHITE,false)); copy.addView(notes[item]); card.addView(copy,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); weight(row,card,1);}
            add(main,row);}
    }
    /**
     * Typing in the search field re-filters the table through renderUsers().
     */
    private void directory(LinearLayout panel){ usersTitle=heading(panel,"♟  User Accounts"); LinearLayout find=row(); search=new EditText(app); search.setTextSize(12); search.setTextColor(WHITE); search.setHintTextColor(MUTED); search.setHint("Search name, email, or phone"); search.setSingleLine(true); search.setPadding(dp(9),0,dp(7),0); search.setBackground(card());
        find.addView(search,new LinearLayout.LayoutParams(0,dp(39),1)); inline(find,button("+ Add User",true,app::ownerAccountSignupInfo)); add(panel,find);
        // The 495dp minimum width keeps the six columns readable; narrower screens scroll the
        // table sideways.
        HorizontalScrollView table=new HorizontalScrollView(app); table.setFillViewport(true); LinearLayout grid=column(), header=row(); grid.setMinimumWidth(dp(495)); header.setBackground(surface(5,0xff522260,0xff501267,0xff2f0e3e));
        // Passing null as the account makes cells() draw a bold header row with an Actions column.
        cells(header,new String[]{"User","Email","Phone","Plan","Status","Created"},null); grid.addView(header); grid.addView(users=column()); table.addView(grid,new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT)); add(panel,table);
        // The swipe hint appears whenever the screen is narrow or under 1000dp wide.
        if(!wide||app.getResources().getConfiguration().screenWidthDp<1000) panel.addView(text("Swipe across for all columns",10,MUTED,false)); add(panel,button("See All Users  ›",false,app::ownerUserAccounts));
        // Every edit re-renders the table. The first render shows the loading text, because
        // accounts is still null at that point.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){renderUsers();}public void afterTextChanged(Editable s){}}); renderUsers();
    }
    /**
     * Column weights are shared by the header and data rows so the columns line up. In data rows,
     * Plan is pink, and Status is green only for "active" in any case. The user cell gets a chip
     * with the uppercased first letter, or "?" for an empty name.
     */
    private void cells(LinearLayout row,String[] values,JSONObject account){float[] weights={1.18f,1.40f,1.10f,.77f,.70f,.93f}; for(int i=0;i<values.length;i++){String value=values[i]; TextView cell=text(value,11,account!=null&&i==3?PINK:account!=null&&i==4&&"active".equalsIgnoreCase(value)?GREEN:WHITE,account==null); cell.setSingleLine(true); cell.setEllipsize(TextUtils.TruncateAt.END); cell.setPadding(dp(4),dp(6),dp(3),dp(6)); if(account!=null&&i==0){LinearLayout identity=row(); identity.addView(chip(values[i].isEmpty()?"?":values[i].substring(0,1).toUpperCase(Locale.US),PINK)); identity.addView(cell,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); row.addView(identity,new LinearLayout.LayoutParams(0,WRAP_CONTENT,weights[i]));}else row.addView(cell,new LinearLayout.LayoutParams(0,WRAP_CONTENT,weights[i]));}
        // The 68dp Actions header matches the two 34dp buttons in each data row.
        if(account==null){row.addView(text("Actions",11,WHITE,true),new LinearLayout.LayoutParams(dp(68),WRAP_CONTENT)); return;} TextView details=button("⋯",false,()->app.ownerUserDetails(account)), edit=button("✎",false,()->app.ownerEditUser(account));
        // Clicking anywhere on the row also opens the user's details.
        details.setContentDescription("Open "+values[0]); edit.setContentDescription("Edit "+values[0]); row.addView(details,new LinearLayout.LayoutParams(dp(34),dp(38))); row.addView(edit,new LinearLayout.LayoutParams(dp(34),dp(38))); click(row,()->app.ownerUserDetails(account));
    }
    /**
     * digits is set only when the query holds nothing but phone characters. For example, "(555)
     * 12" gives "55512", while "ann" gives "". An empty query fails that pattern but still matches
     * every row through contains("").
     */
    private void renderUsers(){users.removeAllViews(); if(accounts==null){add(users,text(usersFailed?"User directory unavailable":"Loading accounts…",12,MUTED,false)); return;} String query=search.getText().toString().trim().toLowerCase(Locale.US), digits=query.matches("[+() 0-9-]+")?query.replaceAll("[^0-9]",""):""; int visible=0;
        // At most five matching rows are shown, and null entries are skipped. The phone column
        // tries phone_e164 first and passes phone, itself defaulting to the dash, as the fallback.
        // A digit query such as "55512" matches the phone "+1 555-1234" because both sides are
        // compared as digits only.
        for(int position=0;position<accounts.length()&&visible<5;position++){JSONObject account=accounts.optJSONObject(position); if(account==null)continue; String name=app.ownerIdentityName(account),email=app.ownerIdentityEmail(account),phone=app.ownerSafe(account,"phone_e164",app.ownerSafe(account,"phone",DASH)); String combined=(name+" "+email+" "+phone).toLowerCase(Locale.US); if(combined.contains(query)||!digits.isEmpty()&&phone.replaceAll("[^0-9]","").contains(digits)){LinearLayout row=row(); cells(row,new String[]{name,email,phone,app.ownerSafe(account,"plan_name",DASH),app.ownerSafe(account,"status",DASH),date(account.optString("created_at"))},account); users.addView(row); divider(users); visible++;}}
        // This message also appears when the account list is empty.
        if(visible==0) add(users,text("No matching accounts",12,MUTED,false));
    }
    /**
     * Builds two rows of three buttons. View Reports reuses actions[10] (flag false), while System
     * Logs asks for the report with true.
     */
    private void quick(LinearLayout panel){heading(panel,"ϟ  Quick Actions"); String[] labels={"♟\nAdd User","▱\nManage Plans","➤\nSend Update","▥\nView Reports","▤\nSystem Logs","⚙\nApp Settings"}; Runnable[] run={app::ownerAccountSignupInfo,app::ownerBillingStatus,app::ownerUpdateManager,actions[10],()->app.ownerDashboardReport(stats,true),app::ownerConfiguration}; for(int i=0;i<6;i+=3){LinearLayout row=row(); for(int j=i;j<i+3;j++){TextView item=button(labels[j],false,run[j]); item.setMinimumHeight(dp(48)); weight(row,item,1);} add(panel,row);}}
    /**
     * Every status row starts amber with "Checking…". The row order must match the indexes used by
     * health().
     */
    private void status(LinearLayout panel){heading(panel,"⌁  System Status"); String[] labels={"Voicemail Service","Call Screener","Storage System","User Management","Billing & Payments"}; for(int i=0;i<labels.length;i++) healthRows[i]=valueRow(panel,labels[i],"Checking…",AMBER);}
    /**
     * All three level buttons open the spam screen. spam() matches their labels against the
     * server's sensitivity, so the texts must stay the same as the values it returns.
     */
    private void screener(LinearLayout panel){heading(panel,"⬟  Spam Protection"); add(panel,text("Call screening is disabled. Forwarded voicemail uses the selected greeting.",12,MUTED,false)); spamState=setting(panel,"⬟  Smart Spam Protection","Flag likely spam voicemails",app::spamProtection); add(panel,text("Sensitivity",12,WHITE,true)); LinearLayout row=row(); String[] levels={"Low","Balanced","High"}; for(int i=0;i<3;i++){sensitivity[i]=button(levels[i],false,app::spamProtection); weight(row,sensitivity[i],1);} add(panel,row);}
    /**
     * Returns the state chip so preference() can later switch it on or off.
     */
    private TextView setting(LinearLayout panel,String title,String copy,Runnable action){LinearLayout row=row(),label=column(); row.setPadding(dp(7),dp(4),dp(5),dp(4)); row.setBackground(card()); label.addView(text(title,12,WHITE,true)); label.addView(text(copy,10,MUTED,false)); row.addView(label,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); TextView state=chip(DASH,MUTED); row.addView(state); click(row,action); add(panel,row); return state;}
    private void trash(LinearLayout panel){heading(panel,"▤  Trash & Recovery"); LinearLayout tabs=row(); trashTab=button("Trash",true,()->renderTrash(false)); vaultTab=button("♙ Recovery Requests",false,()->renderTrash(true)); weight(tabs,trashTab,1); weight(tabs,vaultTab,1); add(panel,tabs); add(panel,trashRows=column()); add(panel,button("↻  Recovery Center  ›",true,app::adminRecovery)); renderTrash(false);}
    /**
     * The tab labels show counts only once the data is known.
     */
    private void renderTrash(boolean recovery){vaultOpen=recovery; trashTab.setBackground(actionSkin(!recovery)); vaultTab.setBackground(actionSkin(recovery)); trashTab.setText(trash==null?"Trash":"Trash ("+trash.length()+")"); vaultTab.setText(pendingRecovery==null?"♙ Recovery Requests":"♙ Recovery Requests ("+pendingRecovery+")");
        // When trash is null, the text shows loading or failure; an empty array shows the empty
        // message. Up to three entries are listed, with durations clamped at 0 and formatted m:ss;
        // for example, 125 seconds becomes "2:05".
        trashRows.removeAllViews(); if(recovery){add(trashRows,button("My Recovery Vault",false,app::recoveryVault)); add(trashRows,text(pendingRecovery==null?"Recovery requests unavailable":pendingRecovery+" pending recovery requests",12,MUTED,false));} else if(trash==null||trash.length()==0) add(trashRows,text(trash!=null?"Your voicemail trash is empty":trashFailed?"Trash preview unavailable":"Loading your trash…",12,MUTED,false)); else for(int i=0;i<Math.min(3,trash.length());i++){JSONObject entry=trash.optJSONObject(i); if(entry==null)continue; long duration=Math.max(0,entry.optLong("duration_seconds")); TextView row=text("▤  "+app.callerTitle(entry)+"\n"+date(entry.optString("received_at"))+"  ·  "+String.format(Locale.US,"%d:%02d",duration/60,duration%60),11,WHITE,false); add(trashRows,row); click(row,app::trash); divider(trashRows);}
        // The Open Trash button appears only on the trash tab.
        if(!recovery) add(trashRows,button("Open Trash  ›",false,app::trash));
    }
    /**
     * clipToOutline keeps the bar's segments inside its rounded background.
     */
    private void storage(LinearLayout panel){heading(panel,"☁  Storage Overview"); add(panel,storageTitle=text("Owner account storage",12,WHITE,true)); storageBar=row(); storageBar.setBackground(surface(8,0xff674474,0xff392241,0xff25142d)); storageBar.setClipToOutline(true); LinearLayout.LayoutParams barParams=new LinearLayout.LayoutParams(MATCH_PARENT,dp(13)); barParams.setMargins(0,dp(5),0,dp(5)); panel.addView(storageBar,barParams);
        LinearLayout values=row(),labels=column(); String[] names={"Voicemail Audio","Transcriptions","Account Data","Available"}; for(int i=0;i<4;i++) storageValues[i]=valueRow(labels,"●  "+names[i],DASH,STORAGE[i]); values.addView(labels,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); values.addView(ring=new Ring(),new LinearLayout.LayoutParams(dp(64),dp(64))); panel.addView(values); add(panel,button("▱  Manage Storage  ›",true,app::dataStorage));
    }
    private void usage(LinearLayout panel){heading(panel,"▥  Usage Summary"); add(panel,text("Call screening is disabled. Open reports for available voicemail usage.",12,MUTED,false)); add(panel,button("View Reports",true,()->app.ownerDashboardReport(stats,false)));}

    /**
     * A null payload or a missing stats object turns the chip amber. The voicemail row counts as
     * available only when the voicemails key is present and not null.
     */
    void dashboard(JSONObject payload){stats=payload==null?null:payload.optJSONObject("stats"); setChip(health,stats==null?"Dashboard unavailable":"✓ Dashboard connected",stats==null?AMBER:GREEN); boolean voicemails=stats!=null&&!stats.isNull("voicemails"); health(0,voicemails?"Data available":"Unavailable",voicemails);
        // Without stats, only the billing row changes, so every card keeps its placeholder.
        // Captions are replaced only for keys that are present.
        if(stats==null){health(4,"Unavailable",false);return;} totals[0].setText(number(stats,"accounts")); totals[1].setText(number(stats,"voicemails")); if(!stats.isNull("accounts")) usersTitle.setText("♟  User Accounts ("+number(stats,"accounts")+")"); if(!stats.isNull("verified_accounts")) notes[0].setText(number(stats,"verified_accounts")+" verified"); if(!stats.isNull("active_voicemails")) notes[1].setText(number(stats,"active_voicemails")+" active");
        // Revenue shows only when revenue_connected is true and monthly_revenue is finite; the NaN
        // default covers a missing value. For example, 1234.5 is shown as "$1,234.50".
        if(!stats.isNull("storage_used_bytes")) totals[2].setText(app.storageSize(stats.optLong("storage_used_bytes"))); else notes[2].setText("Platform total unavailable"); double amount=stats.optDouble("monthly_revenue",Double.NaN); if(stats.optBoolean("revenue_connected")&&Double.isFinite(amount)){String formatted=NumberFormat.getCurrencyInstance(Locale.US).format(amount); totals[3].setText(formatted); revenue.setText(formatted);} else notes[3].setText("Revenue unavailable"); boolean billing=stats.optBoolean("subscription_billing_connected"); health(4,billing?"Connected":"Unverified",billing);}
    /**
     * Reads the list from "users" and falls back to "accounts"; if neither is found, the users
     * status row is marked unavailable.
     */
    void users(JSONObject payload){accounts=payload==null?null:payload.optJSONArray("users"); if(accounts==null&&payload!=null) accounts=payload.optJSONArray("accounts"); usersFailed=accounts==null; health(3,usersFailed?"Unavailable":"Connected",!usersFailed); renderUsers(); registrations.removeAllViews(); if(accounts==null){add(registrations,text("Registrations unavailable",12,MUTED,false));return;}
        // Only accounts with a parseable created_at are kept, so the comparator never sees null.
        // They are sorted newest first and the first three are shown.
        ArrayList<JSONObject> recent=new ArrayList<>(); for(int i=0;i<accounts.length();i++){JSONObject account=accounts.optJSONObject(i); if(account!=null&&timestamp(account.optString("created_at"))!=null) recent.add(account);} recent.sort((a,b)->timestamp(b.optString("created_at")).compareTo(timestamp(a.optString("created_at")))); for(int i=0;i<Math.min(3,recent.size());i++){JSONObject account=recent.get(i); valueRow(registrations,"♟  "+app.ownerIdentityName(account),date(account.optString("created_at")),PINK);} if(recent.isEmpty()) add(registrations,text("No dated registrations returned",12,MUTED,false));}
    /**
     * screener ignores its payload and marks the screener row as disabled. spam selects the level
     * button whose label matches the sensitivity, ignoring case, so "balanced" selects Balanced
     * and an unknown value selects none.
     */
    void screener(JSONObject ignored){if(healthRows[1]!=null)setChip(healthRows[1],"Disabled",MUTED);}    void spam(JSONObject preference){preference(spamState,preference); if(preference!=null){String level=preference.optString("sensitivity"); for(TextView option:sensitivity){boolean selected=option.getText().toString().equalsIgnoreCase(level); option.setBackground(actionSkin(selected)); option.setSelected(selected);}}}
    /**
     * A missing or null enabled flag leaves the chip unchanged. The pending count uses
     * total_pending and defaults to the number of requests. Storage counts as available only when
     * bytes is present and not null.
     */
    private void preference(TextView state,JSONObject preference){if(preference==null||preference.isNull("enabled")) return; boolean enabled=preference.optBoolean("enabled"); setChip(state,enabled?"● On":"○ Off",enabled?GREEN:MUTED);}    void deleted(JSONObject payload){trash=payload==null?null:payload.optJSONArray("voicemails"); trashFailed=trash==null; renderTrash(vaultOpen);}  void recovery(JSONObject payload){JSONArray requests=payload==null?null:payload.optJSONArray("requests"); pendingRecovery=requests==null?null:payload.optInt("total_pending",requests.length()); renderTrash(vaultOpen);}  void storageData(JSONObject account){boolean ok=account!=null&&!account.isNull("bytes");health(2,ok?"Data available":"Unavailable",ok);
        // The three usage values are clamped at 0, and Available is the quota minus their total,
        // never below 0. For example, bytes 600, transcriptions 100 and account data 50 with a
        // 1000 quota give a total of 750 and 250 available. A partial report sets Available to 0.
        if(!ok){storageTitle.setText("Owner storage unavailable");return;} String[] keys={"bytes","transcription_bytes","account_data_bytes","quota_bytes"}; long[] values=new long[4]; for(int i=0;i<3;i++) values[i]=Math.max(0,account.optLong(keys[i])); long total=values[0]+values[1]+values[2]; long quota=Math.max(0,account.optLong(keys[3])); boolean complete=account.optBoolean("complete",true); values[3]=complete?Math.max(0,quota-total):0; storageTitle.setText("Owner account · "+app.storageSize(total)+(quota>0?" of "+app.storageSize(quota):" used")+(complete?"":" (partial)"));
        // A value shows the dash when its key is null, and Available also does when the report is
        // partial or the quota is 0. The segment denominator is at least 1; in the example above
        // it is 1000. The ring is set to 750/1000, which draws as 75%, and it is capped at 1.
        for(int i=0;i<4;i++){storageValues[i].setText(account.isNull(keys[i])||(i==3&&(!complete||quota==0))?DASH:app.storageSize(values[i])); app.storageSegment(storageBar,values[i],Math.max(1,Math.max(total,complete?quota:0)),STORAGE[i]);} if(quota>0&&complete){ring.fraction=Math.min(1d,total/(double)quota);ring.invalidate();}}    private void health(int row,String label,boolean ready){healthRows[row].setText(label);healthRows[row].setTextColor(ready?GREEN:AMBER);}
    /**
     * isNull is also true for a missing key, so that gives the dash. Other values get grouping
     * separators, so 12345 is shown as "12,345".
     */
    private String number(JSONObject source,String key){return source.isNull(key)?DASH:String.format(Locale.US,"%,d",source.optLong(key));}
    // Accepts epoch seconds (10 digits), epoch milliseconds (11-13 digits) or ISO date-times; offset-less values are read as UTC.
    private Instant timestamp(String raw){if(raw==null||raw.trim().isEmpty())return null; try{if(raw.matches("[0-9]{10,13}")){long value=Long.parseLong(raw);return raw.length()>10?Instant.ofEpochMilli(value):Instant.ofEpochSecond(value);} String value=raw.trim().replace(' ','T'); try{return OffsetDateTime.parse(value).toInstant();}catch(DateTimeParseException ignored){return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC);}}catch(RuntimeException ignored){return null;}}    private String date(String raw){Instant instant=timestamp(raw); return instant==null?DASH:DateTimeFormatter.ofPattern("MMM d, yyyy",Locale.US).withZone(ZoneId.systemDefault()).format(instant);}
    /**
     * A fraction of -1 means unknown: no arc is drawn and the label shows the dash. The radius is
     * inset by the 7dp stroke width, and the arc starts at the top (-90°) and sweeps fraction×360
     * degrees clockwise.
     */
    private final class Ring extends View{private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private double fraction=-1; Ring(){super(app);} @Override protected void onDraw(Canvas canvas){float x=getWidth()/2f,y=getHeight()/2f,radius=Math.min(x,y)-dp(7); if(radius<=0)return; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(7)); paint.setColor(0xff593863); canvas.drawCircle(x,y,radius,paint); if(fraction>=0){paint.setColor(0xffe43df8); canvas.drawArc(x-radius,y-radius,x+radius,y+radius,-90,(float)(fraction*360),false,paint);} paint.setStyle(Paint.Style.FILL); paint.setColor(WHITE); paint.setTextSize(dp(13)); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText(fraction<0?DASH:Math.round(fraction*100)+"%",x,y+dp(4),paint);}}
    /**
     * group() sets each panel's height to match the row, so panels in a wide row stretch to the
     * tallest one. weight() adds a left margin only after the first child.
     */
    private LinearLayout panel(){LinearLayout layout=column(); layout.setPadding(dp(8),dp(7),dp(8),dp(7)); layout.setBackground(card()); return layout;} private TextView heading(LinearLayout layout,String value){TextView out=text(value,16,WHITE,true); out.setPadding(0,0,0,dp(5)); layout.addView(out); divider(layout); return out;} private TextView valueRow(LinearLayout layout,String name,String value,int color){LinearLayout row=row(); row.setPadding(0,dp(3),0,dp(3)); row.addView(text(name,11,WHITE,false),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); TextView out=text(value,11,color,true); row.addView(out); layout.addView(row); divider(layout); return out;}    private void group(LinearLayout main,float[] weights,LinearLayout... panels){ if(!wide){for(LinearLayout panel:panels)add(main,panel);return;} LinearLayout row=row(); row.setGravity(Gravity.TOP); for(int i=0;i<panels.length;i++){weight(row,panels[i],weights[i]); panels[i].getLayoutParams().height=MATCH_PARENT;} add(main,row);} private ScrollView scroll(LinearLayout child){ScrollView out=new ScrollView(app); out.setFillViewport(true); out.addView(child,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); return out;} private LinearLayout column(){LinearLayout out=new LinearLayout(app); out.setOrientation(LinearLayout.VERTICAL); return out;} private LinearLayout row(){LinearLayout out=new LinearLayout(app); out.setGravity(Gravity.CENTER_VERTICAL); return out;} private void divider(LinearLayout panel){View line=new View(app); line.setBackgroundColor(0xff4d2658); panel.addView(line,new LinearLayout.LayoutParams(MATCH_PARENT,dp(1)));} private void add(LinearLayout parent,View child){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); params.topMargin=dp(6); parent.addView(child,params);} private void inline(LinearLayout row,View child){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); params.leftMargin=dp(6); row.addView(child,params);} private void weight(LinearLayout row,View child,float value){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,value); if(row.getChildCount()>0)params.leftMargin=dp(6); row.addView(child,params);} private void click(View view,Runnable action){view.setFocusable(true); view.setOnClickListener(v->action.run());} private int dp(int value){return app.dp(value);} private TextView text(String value,int sp,int color,boolean bold){TextView out=new TextView(app); out.setText(value); out.setTextColor(color); out.setTextSize(sp); if(bold)out.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return out;}
    /**
     * Only GREEN gets the green background; every other colour uses the muted purple surface.
     */
    private TextView chip(String value,int color){TextView out=text(value,11,color,true); out.setPadding(dp(6),dp(3),dp(6),dp(3)); setChip(out,value,color); return out;}    private void setChip(TextView view,String value,int color){view.setText(value); view.setTextColor(color); view.setBackground(color==GREEN?surface(15,0xff4bba30,0xff123008,0xff0a1d06):surface(15,0xff733980,0xff361440,0xff1e0c25));}
    private TextView button(String value,boolean selected,Runnable action){TextView out=text(value,12,WHITE,true); out.setGravity(Gravity.CENTER); out.setPadding(dp(6),dp(4),dp(6),dp(4)); out.setMinimumHeight(dp(36)); out.setBackground(actionSkin(selected)); click(out,action); return out;}
    /**
     * Draws a translucent white ripple over the selected or plain gradient.
     */
    private RippleDrawable actionSkin(boolean selected){return new RippleDrawable(ColorStateList.valueOf(0x44ffffff),selected?surface(11,0xffeb8bfa,0xffbd18ef,0xff710093,0xffa305c1):surface(11,0xffa35ab0,0xff4a2057,0xff210b2d),null);}
    /**
     * Joins first, second and any extra colours into a top-to-bottom gradient. A stroke is added
     * only when the radius is above 0.
     */
    private GradientDrawable card(){return surface(12,0xffa752b8,0xff37103f,0xff15091e,0xff260c34);} private GradientDrawable surface(int radius,int stroke,int first,int second,int... extra){int[] colors=new int[2+extra.length]; colors[0]=first; colors[1]=second; System.arraycopy(extra,0,colors,2,extra.length); GradientDrawable out=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors); out.setCornerRadius(dp(radius)); if(radius>0)out.setStroke(dp(1),stroke); return out;}
    /**
     * The breakpoint for wide mode is 780dp.
     */
    private static boolean isWide(int width){return width>=780;}
}
