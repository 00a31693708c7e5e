/*
 * Holds the colour palette and small view factories used by the phone screens, each bound to the
 * activity it was created with. Sizes passed in are dp, turned into pixels by dp.
 */
package com.teltetec.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class TeltetecPhoneUi {
    static final int BG = 0xff171324;
    static final int PANEL = 0xff281d39;
    static final int PURPLE = 0xffae6af0;
    static final int GREEN = 0xff1eb955;
    static final int RED = 0xffd93655;
    static final int TEXT = 0xfffaf7ff;
    static final int MUTED = 0xffc0b3d0;

    final Activity activity;
    TeltetecPhoneUi(Activity activity) { this.activity = activity; }

    /**
     * Rounds dp to whole pixels using the activity's display density.
     */
    int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * The radius is given in dp and converted before use.
     */
    GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Runs a diagonal gradient from top-left to bottom-right that starts and ends on the BG
     * colour.
     */
    GradientDrawable gradient() {
        return new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{BG, 0xff321645, BG});
    }

    TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Unlike the buttons in TeltetecPhoneCallActivity, no exception is caught here, so an action
     * that throws reaches the caller.
     */
    Button button(String value, int color, Runnable action) {
        Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextColor(TEXT);
        button.setTextSize(16);
        button.setBackground(shape(color, 18));
        button.setMinHeight(dp(50));
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    /**
     * Adds a 1-pixel-wide spacer of the given height in dp.
     */
    void gap(LinearLayout parent, int height) { parent.addView(new Space(activity), new LinearLayout.LayoutParams(1, dp(height))); }

    void full(LinearLayout parent, View view, int height) {
        // Zero or positive heights are dp; negative ones pass through as layout constants such as
        // -1 (match parent) or -2 (wrap content). Every view added this way gets a 10 dp bottom
        // margin.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, height >= 0 ? dp(height) : height);
        layout.bottomMargin = dp(10);
        parent.addView(view, layout);
    }

    void brand(LinearLayout parent, String value) {
        LinearLayout row = row();
        // The logo takes width 0 with weight 1, so it fills the row and pushes the label to the
        // right edge.
        row.addView(text("▥ Teltetec", 25, TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(text(value, 12, MUTED, false));
        full(parent, row, 48);
    }
}
