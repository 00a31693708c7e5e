/*
 * Shows the signed-in account's call recordings fetched from the server, filters them by title as
 * the user types, and lets each ready recording be played, renamed, shared or deleted. Network
 * work runs one task at a time on a background executor, and results are posted back to the main
 * thread. There, current() and a generation counter drop results that are stale or that arrive
 * after the account changed. All rows share one MediaPlayer: playingId and playingButton record
 * which row owns it, and stopPlayer resets all three. Every list rebuild stops playback first,
 * because the old row views are thrown away.
 */
package com.teltetec.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class TeltetecRecordingsActivity extends Activity {
    /**
     * A single thread runs requests in the order they were submitted; onDestroy interrupts it with
     * shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private TeltetecPhoneUi ui; private LinearLayout list; private EditText search; private MediaPlayer player;
    /**
     * generation is raised by each load and by onDestroy, and a load result is applied only if its
     * captured number still matches.
     */
    private JSONArray rows = new JSONArray(); private boolean closed; private int generation;
    /**
     * session is read once at creation, and current() compares it with the stored token, so
     * signing out or switching accounts invalidates pending work.
     */
    private String session; private String playingId; private Button playingButton; private boolean prepared;
    // True while the activity is alive and still signed in to the account it was opened with.
    private boolean current() { return !closed && !isFinishing() && java.util.Objects.equals(session, getSharedPreferences("teltetec", MODE_PRIVATE).getString("token", null)); }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); ui = new TeltetecPhoneUi(this);
        session = getSharedPreferences("teltetec", MODE_PRIVATE).getString("token", null);
        LinearLayout root = ui.column(); root.setPadding(ui.dp(22), ui.dp(12), ui.dp(22), ui.dp(16)); root.setBackground(ui.gradient());
        ui.brand(root, "Private audio"); ui.full(root, ui.text("Recordings", 28, TeltetecPhoneUi.TEXT, true), 42);
        // Without a token only this message is shown, and list and search stay null, so render
        // returns early and no request is ever made.
        if (session == null) { ui.full(root, ui.text("Sign in to view your account's recordings.", 16, TeltetecPhoneUi.MUTED, false), WRAP_CONTENT); setContentView(root); return; }
        search = new EditText(this); search.setTextColor(TeltetecPhoneUi.TEXT); search.setHintTextColor(TeltetecPhoneUi.MUTED);
        search.setHint("Search recordings"); search.setSingleLine(true); ui.full(root, search, 48);
        // Each keystroke re-renders from the cached rows without a network call, which also stops
        // any playback.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int start,int count,int after){} public void onTextChanged(CharSequence s,int start,int before,int count){ render(); } public void afterTextChanged(Editable s){} });
        // A height of 0 with weight 1 lets the scroll area take whatever space the header and
        // footer leave.
        ScrollView scroll = new ScrollView(this); list = ui.column(); scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        ui.full(root, ui.text("Private to your account\nRecording is available for supported Teltetec calls. An announcement plays before recording starts.", 13, TeltetecPhoneUi.MUTED, false), WRAP_CONTENT);
        ui.full(root, ui.button("Refresh", TeltetecPhoneUi.PANEL, this::load), 48); setContentView(root); load();
    }
    /**
     * current() is checked before opening, so no request goes out with a stale token. Redirects
     * are not followed, so a 3xx reaches request() as a failing status.
     */
    private HttpURLConnection connection(String method,String path) throws Exception { if(!current()) throw new IOException("account_changed"); HttpURLConnection c=(HttpURLConnection)new URL("https://api.example"+path).openConnection(); c.setRequestMethod(method); c.setRequestProperty("Authorization","Bearer "+session); c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(20000); return c; }
    /**
     * A status outside 200–299 throws "http_" plus the code, for example http_404. The body is
     * capped at 1048576 bytes, and the check runs before each chunk is kept. The connection is
     * always disconnected in finally.
     */
    private JSONObject request(String method,String path,JSONObject body) throws Exception { HttpURLConnection c=connection(method,path); try { if(body!=null){ c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json"); try(OutputStream o=c.getOutputStream()){o.write(body.toString().getBytes(StandardCharsets.UTF_8));}} if(c.getResponseCode()<200||c.getResponseCode()>=300) throw new IOException("http_"+c.getResponseCode()); try(InputStream i=c.getInputStream()){ java.io.ByteArrayOutputStream o=new java.io.ByteArrayOutputStream(); byte[] b=new byte[4096]; int n; while((n=i.read(b))!=-1){ if(o.size()+n>1048576) throw new IOException("response_too_large"); o.write(b,0,n);} return new JSONObject(o.toString("UTF-8")); } } finally { c.disconnect(); } }
    /**
     * If the response has no "recordings" array, rows becomes empty and render shows the empty
     * message. Both the success and failure posts are ignored once another load has started.
     */
    private void load(){ if(!current()) return; int request=++generation; list.removeAllViews(); ui.full(list, ui.text("Loading recordings…", 15, TeltetecPhoneUi.MUTED, false), WRAP_CONTENT); io.execute(()->{ try { JSONObject body=request("GET","/api/calling/recordings",null); main.post(()->{ if(!current()||request!=generation) return; rows=body.optJSONArray("recordings"); if(rows==null) rows=new JSONArray(); render();}); } catch(Exception e){ main.post(()->{ if(!current()||request!=generation) return; stopPlayer(); list.removeAllViews(); ui.full(list, ui.text("Could not load recordings. Tap Refresh to retry.", 15, TeltetecPhoneUi.MUTED, false), WRAP_CONTENT); }); } }); }
    /**
     * 125 seconds gives "02:05". Minutes are not capped, so 3725 gives "62:05".
     */
    private String duration(int seconds){ return String.format(java.util.Locale.US, "%02d:%02d", seconds/60, seconds%60); }
    /**
     * An empty search matches every row, because contains("") is true.
     */
    private void render(){ if(list==null) return; stopPlayer(); list.removeAllViews(); String needle=search.getText().toString().toLowerCase(java.util.Locale.US); int shown=0;
        // Matching uses the title with an empty default, while the displayed name falls back to
        // "Call recording". An untitled row therefore shows that label but matches only an empty
        // search.
        for(int i=0;i<rows.length();i++){ JSONObject r=rows.optJSONObject(i); if(r==null) continue; String title=r.optString("title"); if(!title.toLowerCase(java.util.Locale.US).contains(needle)) continue; shown++; String recordingId=r.optString("id"); String name=r.optString("title","Call recording"); LinearLayout item=ui.column(); item.setPadding(ui.dp(16),ui.dp(14),ui.dp(16),ui.dp(14)); item.setBackground(ui.shape(TeltetecPhoneUi.PANEL,18)); ui.full(item, ui.text(name, 18, TeltetecPhoneUi.TEXT, true), WRAP_CONTENT); ui.full(item, ui.text(r.optString("created_at")+" UTC · "+duration(r.optInt("duration_seconds")), 12, TeltetecPhoneUi.MUTED, false), WRAP_CONTENT);
            // Only rows in state "ready" get a player and actions. The seek bar acts only on user
            // drags while its own row's player is prepared, and its range is set in milliseconds
            // then.
            if(r.optString("state").equals("ready")) { TextView position=ui.text("00:00", 12, TeltetecPhoneUi.MUTED, false); SeekBar bar=new SeekBar(this); Button play=ui.button("▶ Play recording", TeltetecPhoneUi.PURPLE, ()->{}); play.setOnClickListener(v->play(recordingId, bar, position, play)); ui.full(item,play,48); item.addView(bar); item.addView(position); bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean fromUser){ if(fromUser && player!=null && prepared && recordingId.equals(playingId)) player.seekTo(p);} public void onStartTrackingTouch(SeekBar b){} public void onStopTrackingTouch(SeekBar b){}}); LinearLayout actions=ui.row(); for(String label:new String[]{"Rename","Share","Delete"}){ actions.addView(ui.button(label,TeltetecPhoneUi.PANEL,()->{ if(label.equals("Rename")) rename(recordingId,name); else if(label.equals("Share")) share(recordingId); else confirmDelete(recordingId); }), new LinearLayout.LayoutParams(0,ui.dp(48),1)); } item.addView(actions); }
            else ui.full(item, ui.text("Status: "+r.optString("state")+" · Refresh for updates", 13, TeltetecPhoneUi.MUTED, false), WRAP_CONTENT);
            ui.full(list,item,WRAP_CONTENT); }
        if(shown==0) ui.full(list, ui.text("No recordings yet. Start recording from a connected Teltetec call.", 15, TeltetecPhoneUi.MUTED, false), WRAP_CONTENT); }
    /**
     * Tapping the row that already owns the player toggles pause and resume. If the player throws
     * because of its state, control falls through and playback starts fresh.
     */
    private void play(String id, SeekBar bar, TextView position, Button button){ if(!current()) return; if(player!=null && id.equals(playingId)){ try{ if(player.isPlaying()){ player.pause(); button.setText("▶ Resume"); position.setText("Paused"); } else { player.start(); button.setText("\u2161 Pause"); tick(player,bar,position);} return; }catch(RuntimeException ignored){} }
        // The prepared callback releases its player if stopPlayer or another row replaced it
        // during async preparation, or if the account changed. The error listener returns true,
        // which suppresses the completion callback.
        stopPlayer(); playingId=id; playingButton=button; try { player=new MediaPlayer(); player.setAudioAttributes(new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_MEDIA).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build()); MediaPlayer finalPlayer=player; finalPlayer.setDataSource(this, Uri.parse("https://api.example/api/calling/recordings/"+id+"/audio"), java.util.Collections.singletonMap("Authorization","Bearer "+session)); finalPlayer.setOnPreparedListener(mp->{ if(!current()||player!=finalPlayer){ mp.release(); return; } prepared=true; bar.setMax(mp.getDuration()); button.setText("\u2161 Pause"); mp.start(); tick(finalPlayer,bar,position); }); finalPlayer.setOnCompletionListener(mp->{ position.setText("Playback finished"); button.setText("▶ Play recording"); stopPlayer(); }); finalPlayer.setOnErrorListener((mp,w,e)->{ if(current()) toast("Recording audio could not be played."); stopPlayer(); return true; }); finalPlayer.prepareAsync(); } catch(Exception e){ stopPlayer(); toast("Recording playback is unavailable."); } }
    /**
     * Repeats every 500 ms until the player is paused, replaced or released, or the screen is no longer
     * current. 83000 ms of progress shows as "01:23" in the label.
     */
    private void tick(MediaPlayer mp,SeekBar bar,TextView position){ if(!current()||player!=mp||!mp.isPlaying()) return; try { bar.setProgress(mp.getCurrentPosition()); position.setText(duration(mp.getCurrentPosition()/1000)+" / "+duration(mp.getDuration()/1000)); } catch(RuntimeException ignored){ return; } main.postDelayed(()->tick(mp,bar,position),500); }
    /**
     * player is cleared before release, so callbacks comparing against player see that theirs is
     * gone.
     */
    private void stopPlayer(){ playingId=null; prepared=false; if(playingButton!=null){ playingButton.setText("▶ Play recording"); playingButton=null; } MediaPlayer p=player; if(p!=null){ player=null; try{p.release();}catch(Exception ignored){} } }
    /**
     * Colours are applied in the show listener because the dialog's window and buttons are only
     * available once it is shown.
     */
    private void styled(AlertDialog d){ d.setOnShowListener(x->{ d.getWindow().setBackgroundDrawable(ui.shape(TeltetecPhoneUi.PANEL,18)); d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(TeltetecPhoneUi.PURPLE); d.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(TeltetecPhoneUi.MUTED); }); d.show(); }
    /**
     * The trimmed name must be 1–100 characters. A rejected name only shows a toast, because the
     * dialog still closes on Save. A successful rename reloads the list.
     */
    private void rename(String id,String title){ EditText text=new EditText(this); text.setText(title); text.setTextColor(TeltetecPhoneUi.TEXT); styled(new AlertDialog.Builder(this).setTitle("Rename recording").setView(text).setNegativeButton("Cancel",null).setPositiveButton("Save",(d,w)->{ String value=text.getText().toString().trim(); if(value.isEmpty()||value.length()>100){ toast("Use a name from 1 to 100 characters."); return; } io.execute(()->{ try{ request("PATCH","/api/calling/recordings/"+id,new JSONObject().put("title",value)); main.post(()->{if(current()) load();});}catch(Exception e){ toast("Could not rename recording."); }}); }).create()); }
    private void confirmDelete(String id){ styled(new AlertDialog.Builder(this).setTitle("Delete this recording?").setMessage("The saved call audio will be permanently deleted.").setNegativeButton("Cancel",null).setPositiveButton("Delete",(d,w)->io.execute(()->{ try{ request("DELETE","/api/calling/recordings/"+id,null); main.post(()->{if(current()) load();});}catch(Exception e){toast("Could not delete recording. Try again.");}})).create()); }
    /**
     * The audio downloads to a cache file named after the id, requires exactly status 200, and is
     * capped at 52428800 bytes. The file is deleted on failure, or if the account changed before
     * sharing. The chooser receives a FileProvider URI with a read grant and matching clip data.
     */
    private void share(String id){ toast("Preparing recording…"); io.execute(()->{ File out=new File(getCacheDir(),"Teltetec-recording-"+id+".mp3"); try { HttpURLConnection c=connection("GET","/api/calling/recordings/"+id+"/audio"); try { if(c.getResponseCode()!=HttpURLConnection.HTTP_OK) throw new IOException("unavailable"); try(InputStream i=c.getInputStream(); OutputStream o=new FileOutputStream(out)){ byte[] b=new byte[8192]; int n; long total=0; while((n=i.read(b))!=-1){ total+=n; if(total>52428800) throw new IOException("too_large"); o.write(b,0,n);} } } finally { c.disconnect(); } main.post(()->{ if(!current()){ out.delete(); return; } Uri uri=FileProvider.getUriForFile(this,getPackageName()+".fileprovider",out); Intent share=new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); share.setClipData(ClipData.newRawUri("Call recording",uri)); startActivity(Intent.createChooser(share,"Share recording")); }); } catch(Exception e){ out.delete(); toast("Could not prepare recording for sharing."); } }); }
    /**
     * Posting to the main thread lets background tasks report errors, and nothing is shown once
     * the screen is no longer current.
     */
    private void toast(String value){ main.post(()->{ if(current()) Toast.makeText(this,value,Toast.LENGTH_LONG).show(); }); }
    /**
     * A screen opened while signed in closes if the token changed since then; a screen opened
     * signed out stays.
     */
    @Override protected void onResume(){ super.onResume(); if(session!=null&&!current()) finish(); }
    @Override protected void onStop(){ stopPlayer(); super.onStop(); }
    /**
     * closed and the generation bump invalidate pending results, and removing callbacks stops the
     * progress ticks.
     */
    @Override protected void onDestroy(){ closed=true; generation++; stopPlayer(); main.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); } }
