/*
 * Receives the call notification's actions that TeltetecInCallService builds: "answer" answers
 * the call for audio and shows it, "decline" and "end" end it. The call comes from the extra
 * call_id.
 */
package com.teltetec.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.Call;
import android.telecom.VideoProfile;

public final class TeltetecCallActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        TeltetecInCallService service = TeltetecInCallService.current;
        String id = intent.getStringExtra("call_id");
        if (service == null || id == null) return;
        String action = String.valueOf(intent.getAction());
        if (action.equals("answer")) {
            Call call = service.call(id);
            if (call == null) return;
            call.answer(VideoProfile.STATE_AUDIO_ONLY);
            service.show(id);
        } else if (action.equals("decline") || action.equals("end")) {
            service.end(id);
        }
    }
}
