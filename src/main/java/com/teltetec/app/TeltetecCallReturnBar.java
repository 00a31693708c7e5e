/*
 * A strip that leads back to the call in progress. While TeltetecInCallService has a primary call
 * it reads "Return to call · title · state" and a tap shows that call; otherwise it is GONE. It
 * follows the service's watchers while attached to a window.
 */
package com.teltetec.app;

import android.content.Context;
import android.graphics.Typeface;
import android.telecom.Call;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class TeltetecCallReturnBar extends LinearLayout {
    private final TextView text;
    private final Runnable update = this::update;

    TeltetecCallReturnBar(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFF1F7A3A);
        int pad = Math.round(12 * density);
        setPadding(pad, Math.round(10 * density), pad, Math.round(10 * density));
        text = new TextView(context);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(14);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        addView(text, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setOnClickListener(view -> {
            TeltetecInCallService service = TeltetecInCallService.current;
            String id = service == null ? null : service.primaryId();
            if (id != null) service.show(id);
        });
        update();
    }

    private void update() {
        TeltetecInCallService service = TeltetecInCallService.current;
        String id = service == null ? null : service.primaryId();
        Call call = id == null ? null : service.call(id);
        if (call == null) { setVisibility(View.GONE); return; }
        text.setText("Return to call · " + TeltetecInCallService.title(call) + " · " + TeltetecInCallService.state(call));
        setVisibility(View.VISIBLE);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        TeltetecInCallService.watch(update);
        update();
    }

    @Override protected void onDetachedFromWindow() {
        TeltetecInCallService.unwatch(update);
        super.onDetachedFromWindow();
    }
}
