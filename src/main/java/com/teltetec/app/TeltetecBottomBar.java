/*
 * The dialer's bottom navigation: the same five tabs and routing as ReferralVisuals.navigation(),
 * with the given tab highlighted.
 */
package com.teltetec.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a horizontal row of five equal-width tab labels, with the selected one bold on a rounded
 * pill. A tap on Call or Contacts brings the dialer activity forward. The other tabs return to the
 * existing MainActivity, passing the tab name as an extra.
 */
final class TeltetecBottomBar {
    private TeltetecBottomBar() {}

    /**
     * selected must match a label exactly; any other value, including null, highlights no tab.
     */
    static LinearLayout create(Activity activity, String selected) {
        // Turns dp sizes into pixels: at density 2, the 48dp tab height is 96px.
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF271C35);
        for (String label : new String[]{"Home", "Voicemail", "Call", "Contacts", "Profile"}) {
            boolean on = label.equals(selected);
            TextView tab = new TextView(activity);
            tab.setText(label);
            tab.setTextSize(12);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(on ? 0xFFFFFFFF : 0xFFD2C5DF);
            tab.setContentDescription("Open " + label);
            if (on) {
                tab.setTypeface(Typeface.DEFAULT_BOLD);
                GradientDrawable pill = new GradientDrawable();
                pill.setColor(0xFF9422DF);
                pill.setCornerRadius(24 * density);
                tab.setBackground(pill);
            }
            tab.setOnClickListener(view -> {
                if (label.equals("Call") || label.equals("Contacts")) {
                    // REORDER_TO_FRONT brings an existing dialer instance forward instead of
                    // stacking a new one. Only Contacts adds a section extra.
                    Intent dialer = new Intent(activity, TeltetecDialerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    if (label.equals("Contacts")) dialer.putExtra("section", "Contacts");
                    activity.startActivity(dialer);
                    return;
                }
                // With CLEAR_TOP and SINGLE_TOP, activities above MainActivity are closed and the
                // existing instance receives this intent.
                activity.startActivity(new Intent(activity, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("teltetec_bottom_tab", label));
            });
            // Zero width with weight 1 gives each of the five tabs an equal share of the bar.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Math.round(48 * density), 1);
            params.setMargins(Math.round(3 * density), Math.round(4 * density), Math.round(3 * density), Math.round(4 * density));
            bar.addView(tab, params);
        }
        return bar;
    }
}
