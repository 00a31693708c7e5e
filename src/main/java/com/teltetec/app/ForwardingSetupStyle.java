/*
 * Builds, entirely in code, the neon-styled views of a multi-step setup flow: a scrolling screen,
 * headings, bordered panels of summary and step rows, notices, buttons, a horizontal progress bar
 * and a four-step milestone row. Callers start with screen(), which installs the background,
 * scroll view and brand row and returns the content column. The other helpers append children to
 * whichever LinearLayout they are given, so calling them in order builds the layout from top to
 * bottom. Every size passes through dp() and the shared Context. All artwork comes from the
 * NeonSurface and Atmosphere drawables and the Glyph view, which picks a drawing by its kind
 * string.
 */
package com.teltetec.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class ForwardingSetupStyle {
    /**
     * Colours are packed ARGB ints; the leading FF byte makes these palette entries fully opaque.
     */
    static final int WHITE = 0xFFFFFAFF;
    static final int TEXT = 0xFFE9DCED;
    static final int MUTED = 0xFFB8A4C3;
    static final int GREEN = 0xFF6FFF40;
    private static final int BORDER = 0xFF91499D;
    private static final int PURPLE = 0xFFD421EF;
    /**
     * Every view, drawable and inner class here is created with this Context, and dp() reads its
     * display density, so its resources must be available whenever a helper runs.
     */
    private final Context context;

    ForwardingSetupStyle(Context context) {
        this.context = context;
    }

    /**
     * Multiplies by the display density and rounds to the nearest whole pixel. For example, at
     * density 2.75, dp(19) is 52.25 and becomes 52. At density 0.75, dp(1) rounds up to 1, so
     * one-dp strokes and dividers stay visible.
     */
    int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Expects root to be a LinearLayout, since the scroll view gets LinearLayout weight params.
     * Returns the inner content column with the brand row already added as its first child, so
     * later content always appears below the brand.
     */
    LinearLayout screen(LinearLayout root) {
        root.setBackground(new Atmosphere());
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Height 0 with weight 1 makes the scroll view take whatever
        // height root has left after its other children.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout content = column();
        content.setPadding(dp(19), dp(13), dp(19), dp(24));
        // The content column wraps its height so it can grow past the viewport and scroll.
        // setFillViewport stretches it to at least the viewport height when it is shorter.
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        brand(content);
        return content;
    }

    /**
     * The size is in sp, which is the default unit of setTextSize(float). Turning off font padding
     * means the dp paddings set by the callers control the spacing on their own. Non-bold text
     * keeps the default typeface.
     */
    TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Paints the colours top to bottom with a corner radius given in dp. A stroke value of 0 means
     * no border; any other value is used as the colour of a 1dp border, so a fully transparent
     * colour cannot be used as a border.
     */
    private GradientDrawable gradient(int radius, int stroke, int... colors) {
        GradientDrawable drawable =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private void brand(LinearLayout content) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowParams =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rowParams.gravity = Gravity.CENTER_HORIZONTAL;
        rowParams.bottomMargin = dp(23);
        content.addView(row, rowParams);
        // The mark always draws its bars in WHITE, whatever accent is passed.
        View mark = new Glyph("wave", WHITE);
        mark.setBackground(new NeonSurface(15, 0xFF9C21B5, 0xFF330837,
                0xFF160519));
        row.addView(mark, new LinearLayout.LayoutParams(dp(58), dp(58)));
        LinearLayout words = column();
        words.setPadding(dp(9), 0, 0, 0);
        row.addView(words);
        TextView brand = text("Voxlivo\u2122", 33, WHITE, true);
        // The spannable replaces the plain text set by text(). "Teltetec" has seven characters, so
        // the range [7, 8) covers only the trademark sign; changing the word would shift these
        // offsets.
        SpannableString word = new SpannableString("Voxlivo\u2122");
        // Shrink and raise the trademark sign.
        word.setSpan(new RelativeSizeSpan(0.44F), 7, 8, 0);
        word.setSpan(new SuperscriptSpan(), 7, 8, 0);
        brand.setText(word);
        words.addView(brand);
        words.addView(text("Visual Voicemail", 17, 0xFFF13AF4, true));
    }

    void heading(LinearLayout parent, String label, String message) {
        TextView title = text(label, 26, WHITE, true);
        title.setGravity(Gravity.CENTER);
        parent.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView body = text(message, 15, TEXT, false);
        body.setGravity(Gravity.CENTER);
        body.setPadding(dp(7), dp(7), dp(7), dp(11));
        body.setLineSpacing(dp(2), 1);
        parent.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * With success, draws a 99dp green check emblem; otherwise draws a larger 139dp sim emblem.
     * The glyph is returned so the caller can keep a reference to it.
     */
    View emblem(LinearLayout parent, boolean success) {
        Glyph glyph = new Glyph(success ? "success" : "sim", success ? GREEN : 0xFFE452FF);
        int size = dp(success ? 99 : 139);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        parent.addView(glyph, params);
        return glyph;
    }

    /**
     * Returns an empty column, so the first row added to it gets no divider above it. The panel's
     * own padding and the 10dp top margin separate it from whatever comes before it.
     */
    LinearLayout panel(LinearLayout parent) {
        LinearLayout panel = column();
        panel.setPadding(dp(12), dp(4), dp(12), dp(4));
        panel.setBackground(new NeonSurface(16, 0xFFA143BD, 0xFF210C2C,
                0xFF0E0916));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(10);
        parent.addView(panel, params);
        return panel;
    }

    /**
     * The heading row counts as a child of the panel, so the first summary or step row added after
     * it gets a divider between them.
     */
    void panelHeading(LinearLayout panel, String label) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(5), 0, dp(5));
        row.addView(new Glyph("antenna", WHITE),
                new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView title = text(label, 18, WHITE, true);
        title.setPadding(dp(7), 0, 0, 0);
        row.addView(title);
        panel.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private void divider(LinearLayout panel) {
        // Dividers go only between rows: an empty panel gets none, and every later row gets a 1dp
        // line above it.
        if (panel.getChildCount() == 0) return;
        View line = new View(context);
        line.setBackgroundColor(0xFF52345B);
        panel.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
    }

    /**
     * The value must be non-null, because startsWith is called on it. The trailing tick appears
     * only when the caller has set the panel's tag to "verify". equals() is called on the literal,
     * so a panel with no tag is fine and simply gets no tick.
     */
    void summary(LinearLayout panel, String label, String value, boolean enabled,
                 boolean secret, String icon) {
        divider(panel);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(7), 0, dp(7));
        row.setMinimumHeight(dp(39));
        panel.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Worked cases: secret with exactly that label gives "forward"; secret with any other
        // label, or not secret, gives "badge" when enabled and "pending" when not. The glyph's
        // accent is green when enabled and muted purple when not.
        String mark = secret && label.equals("Call Forwarding Support")
                ? "forward" : enabled ? "badge" : "pending";
        row.addView(new Glyph(mark,
                        enabled ? GREEN : 0xFF936EAA),
                new LinearLayout.LayoutParams(dp(25), dp(25)));
        TextView title = text(label, 14, WHITE, true);
        title.setPadding(dp(7), 0, dp(5), 0);
        // Width 0 with weight 1 lets the title take all the free width, which pushes the value
        // cell, and any globe or tick, to the end of the row.
        row.addView(title, new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1));
        if ("AT&T".equalsIgnoreCase(icon)) {
            row.addView(new Glyph("globe", 0xFF08C9F7),
                    new LinearLayout.LayoutParams(dp(25), dp(25)));
        }
        // The value turns green only when it is both secret and enabled. It is bold when it is
        // secret or has an icon string.
        TextView cell = text(value, 14, secret && enabled ? GREEN : TEXT,
                secret || icon != null);
        cell.setGravity(Gravity.END);
        // The 140dp cap makes long values wrap instead of squeezing the title.
        cell.setMaxWidth(dp(140));
        // Dial codes can be copied.
        if (value.startsWith("*") || value.startsWith("#")) {
            cell.setTextIsSelectable(true);
        }
        row.addView(cell);
        if (enabled && "verify".equals(panel.getTag())) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(dp(20), dp(20));
            params.leftMargin = dp(7);
            row.addView(new Glyph("tick", GREEN), params);
        }
    }

    void step(LinearLayout panel, String label, String detail,
              boolean complete, boolean active) {
        step(panel, label, detail, complete, active, null);
    }

    /**
     * An active step shows an indeterminate spinner in place of the status glyph, whatever
     * complete says. Otherwise it shows "badge" when complete and "pending" when not. iconSource
     * is also a Glyph kind: "globe" is drawn cyan and any other kind green. A kind the Glyph
     * switch does not handle leaves the 31dp slot blank.
     */
    void step(LinearLayout panel, String label, String detail,
              boolean complete, boolean active, String iconSource) {
        divider(panel);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(7), 0, dp(7));
        panel.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (active) {
            ProgressBar spinner = new ProgressBar(context);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFED5CFF));
            row.addView(spinner, new LinearLayout.LayoutParams(dp(30), dp(30)));
        } else {
            row.addView(new Glyph(complete ? "badge" : "pending",
                            complete ? GREEN : 0xFF936EAA),
                    new LinearLayout.LayoutParams(dp(30), dp(30)));
        }
        LinearLayout body = column();
        body.setPadding(dp(9), 0, 0, 0);
        body.addView(text(label, 15, WHITE, true));
        body.addView(text(detail, 13, TEXT, false));
        row.addView(body, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (iconSource != null) {
            int color = "globe".equals(iconSource) ? 0xFF08C9F7 : GREEN;
            row.addView(new Glyph(iconSource, color),
                    new LinearLayout.LayoutParams(dp(31), dp(31)));
        }
    }

    /**
     * The success variant uses a green surface, a 56dp check emblem and an 18sp label; otherwise
     * it uses a 38dp info glyph and a 14sp label. The detail TextView is returned so the caller
     * can change its text later.
     */
    TextView notice(LinearLayout parent, String label, String detail, boolean success) {
        LinearLayout box = new LinearLayout(context);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(12), dp(10), dp(12), dp(10));
        box.setBackground(success
                ? new NeonSurface(16, 0xFF60F125, 0xFF10270A, 0xFF06170E)
                : new NeonSurface(16, BORDER, 0xFF20102B, 0xFF100A16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(13);
        parent.addView(box, params);
        box.addView(new Glyph(success ? "success" : "info",
                        success ? GREEN : WHITE),
                new LinearLayout.LayoutParams(dp(success ? 56 : 38),
                        dp(success ? 56 : 38)));
        LinearLayout copy = column();
        copy.setPadding(dp(9), 0, 0, 0);
        copy.addView(text(label, success ? 18 : 14, WHITE, true));
        TextView result = text(detail, 14, TEXT, false);
        result.setPadding(0, dp(4), 0, 0);
        copy.addView(result);
        box.addView(copy, new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1));
        return result;
    }

    void button(LinearLayout container, String label, boolean primary, Runnable action) {
        button(container, label, primary, null, action);
    }

    /**
     * When iconSource is given, a 31dp white Glyph of that kind goes before the label, with an 8dp
     * gap.
     */
    void button(LinearLayout container, String label, boolean primary, String iconSource,
                Runnable action) {
        LinearLayout button = new LinearLayout(context);
        button.setGravity(Gravity.CENTER);
        if (iconSource != null) {
            LinearLayout.LayoutParams icon =
                    new LinearLayout.LayoutParams(dp(31), dp(31));
            icon.rightMargin = dp(8);
            button.addView(new Glyph(iconSource, WHITE), icon);
        }
        TextView text = text(label, primary ? 17 : 14, WHITE, true);
        text.setGravity(Gravity.CENTER);
        button.addView(text);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(dp(primary ? 51 : 44));
        button.setPadding(dp(10), dp(8), dp(10), dp(8));
        // Primary buttons are taller (51dp minimum), with 17sp text and a brighter, rounder
        // surface. Secondary buttons are 44dp with 14sp text.
        NeonSurface drawable = primary
                ? new NeonSurface(29, 0xFFFFA4FB, 0xFF600093, 0xFF450268)
                : new NeonSurface(24, 0xFFC5A6D2, 0xFF201228, 0xFF130D1B);
        // The ripple draws the semi-transparent white press effect over the NeonSurface content.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x55FFFFFF), drawable, null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(11);
        container.addView(button, params);
        // action runs on every click and must be non-null, or run() throws a NullPointerException.
        button.setOnClickListener(view -> action.run());
        // Screen readers announce the whole button instead of its label.
        button.setContentDescription(label.replace("\u203a", "").trim());
        // Without this, the inner label would be announced again after the button's own
        // description.
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        button.setFocusable(true);
    }

    /**
     * Builds a horizontal bar from two layers: a flat track and a fill wrapped in a ScaleDrawable.
     * The fill is anchored left, with horizontal scale 1 and height scale 0, so it grows in width
     * with the drawable level while keeping its full height. With max 100, setProgress(50) gives
     * level 5000 of 10000, and the fill covers the left half of the track.
     */
    ProgressBar progressBar() {
        ProgressBar bar =
                new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        GradientDrawable track =
                gradient(10, 0, 0xFF42314E, 0xFF42314E);
        GradientDrawable fill =
                gradient(10, 0, 0xFFE74CFF, 0xFFA714DE);
        ScaleDrawable scale = new ScaleDrawable(fill, Gravity.LEFT, 1, 0);
        LayerDrawable drawable =
                new LayerDrawable(new Drawable[]{track, scale});
        // ProgressBar finds these layer ids to know which layer is the track and which one to
        // scale with progress.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        bar.setProgressDrawable(drawable);
        bar.setMax(100);
        return bar;
    }

    /**
     * Returns an empty row; showMilestones fills it and can be called again later.
     */
    LinearLayout milestones(LinearLayout parent) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(4);
        params.bottomMargin = dp(5);
        parent.addView(row, params);
        return row;
    }

    /**
     * Clears and rebuilds the whole row on every call, so it is safe to call again as progress
     * advances. completed is the number of finished steps. Steps below it show a ✓ and "complete";
     * the step equal to it is highlighted with its number and "in progress"; later steps are grey
     * and "pending". For example, with completed=2, steps 1 and 2 are ticked, step 3 is
     * highlighted, and step 4 is grey. A negative value leaves every step grey and pending.
     */
    void showMilestones(LinearLayout row, int completed) {
        row.removeAllViews();
        String[] labels = {"Verify\nCarrier", "Dial\nCode", "Confirm\nActivation", "Complete"};
        for (int index = 0; index < labels.length; index++) {
            LinearLayout step = column();
            step.setGravity(Gravity.CENTER_HORIZONTAL);
            row.addView(step, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            LinearLayout line = new LinearLayout(context);
            line.setGravity(Gravity.CENTER_VERTICAL);
            // Each step is a 39dp strip with a 34dp circle between two weighted 4dp rails. The
            // first leading rail and the last trailing rail have no background but still take
            // space, which keeps every circle centred in its column.
            step.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, dp(39)));
            View leading = new View(context);
            // A leading rail is lit when index <= completed and a trailing rail when index <
            // completed. With completed=2, the rail leading into step 3 is lit but the rail
            // leaving it is not.
            leading.setBackground(index == 0 ? null : rail(index <= completed));
            line.addView(leading, new LinearLayout.LayoutParams(0, dp(4), 1));
            TextView circle = text(index < completed ? "\u2713" : String.valueOf(index + 1),
                    18, WHITE, true);
            circle.setGravity(Gravity.CENTER);
            circle.setBackground(index <= completed
                    ? new NeonSurface(20, 0xFFF7B3FF, 0xFF8D11B8, 0xFF48086B)
                    : gradient(20, 0xFFA88DB3, 0xFF37243E, 0xFF1F1325));
            line.addView(circle, new LinearLayout.LayoutParams(dp(34), dp(34)));
            View trailing = new View(context);
            trailing.setBackground(index == labels.length - 1 ? null : rail(index < completed));
            line.addView(trailing, new LinearLayout.LayoutParams(0, dp(4), 1));
            TextView label = text(labels[index], 12, WHITE, true);
            label.setGravity(Gravity.CENTER);
            step.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // The two-line label is joined with a space, giving descriptions such as "Dial Code,
            // in progress".
            step.setContentDescription(labels[index].replace('\n', ' ')
                    + (index < completed ? ", complete" : index == completed ? ", in progress" : ", pending"));
        }
    }

    /**
     * Lit rails use a three-colour gradient and unlit rails a two-colour grey one. Both have
     * square corners and no border.
     */
    private Drawable rail(boolean complete) {
        if (complete) {
            return gradient(0, 0, 0xFFFAA4FF, PURPLE, 0xFF7B0CA9);
        }
        return gradient(0, 0, 0xFFB39AB8, 0xFF6E5378);
    }

    /**
     * Full-screen background. It first fills the bounds with a diagonal dark gradient, then layers
     * three radial glows over it. Each glow fades to fully transparent at its edge, so the layers
     * beneath show through. New shader objects are created on every draw, scaled to the current
     * bounds.
     */
    private final class Atmosphere extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float centerX = bounds.exactCenterX();
            float spotY = bounds.top + dp(74);
            paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right,
                    bounds.bottom, new int[]{0xFF0A0410, 0xFF060208, 0xFF0C0412}, null,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            // The glow radius is at least 160dp, or 48% of the width if that is larger. For a
            // 1080px-wide view at density 3, 480 vs 518.4 gives 518.4.
            paint.setShader(new RadialGradient(centerX, spotY, Math.max(dp(160), bounds.width() * 0.48F),
                    new int[]{0xB46F00A3, 0x55240642, 0x00000000}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            paint.setShader(new RadialGradient(centerX, bounds.top + dp(250), dp(175),
                    new int[]{0x66520077, 0x221D062C, 0x00000000}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            paint.setShader(new RadialGradient(centerX - dp(43), bounds.top + dp(11), dp(155),
                    new int[]{0x77C711F0, 0x261D0034, 0x00000000}, null,
                    Shader.TileMode.CLAMP));
            // save and restore keep the 10° tilt about a point near the top centre limited to the
            // oval glow only.
            canvas.save();
            canvas.rotate(10, centerX, bounds.top + dp(17));
            canvas.drawOval(centerX - dp(160), bounds.top - dp(1), centerX + dp(120),
                    bounds.top + dp(36), paint);
            canvas.restore();
            paint.setShader(null);
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        /**
         * The base rectangle covers the whole bounds with opaque colours, so nothing drawn behind
         * this drawable shows through.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }

    // Rounded surface with a vertical gradient fill and a 1dp edge stroke.
    private final class NeonSurface extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int radius;
        private final int edge;
        private final int top;
        private final int bottom;

        NeonSurface(int radiusDp, int edge, int top, int bottom) {
            // The radius is converted to pixels once, when the drawable is created.
            this.radius = dp(radiusDp);
            this.edge = edge;
            this.top = top;
            this.bottom = bottom;
        }

        @Override
        public void draw(Canvas canvas) {
            RectF bounds = new RectF(getBounds());
            // The 1dp inset keeps the 1dp stroke, which is centred on the edge, inside the bounds.
            // Views smaller than 2dp in either dimension are left undrawn.
            bounds.inset(dp(1), dp(1));
            if (bounds.isEmpty()) return;
            paint.setStyle(Paint.Style.FILL);
            // The edge colour sits at both ends, with the body colours at 15% and 86%. For an
            // inset height of 100px, the fill runs edge → top colour by 15px, then to the bottom
            // colour by 86px, then back to edge at 100px.
            paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                    new int[]{edge, top, bottom, edge},
                    new float[]{0, 0.15F, 0.86F, 1}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(edge);
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        /**
         * The corners outside the rounded rectangle and the 1dp inset are left unpainted, so the
         * drawable is not opaque.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    // Vector icon drawn in a 100x100 unit box, scaled and centred in the view.
    private final class Glyph extends View {
        private final String kind;
        private final int accent;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Glyphs are left out of accessibility because they only decorate labels that are read
         * elsewhere.
         */
        Glyph(String kind, int accent) {
            super(context);
            this.kind = kind;
            this.accent = accent;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Scales the 100-unit box to the shorter side and centres it. A 300×200px view gives a
            // scale of 2 and a shift of (50, 0). A 58dp square at density 3 (174px) gives a scale
            // of 1.74 with no shift.
            float scale = Math.min(getWidth(), getHeight()) / 100F;
            canvas.save();
            canvas.translate((getWidth() - scale * 100) / 2,
                    (getHeight() - scale * 100) / 2);
            canvas.scale(scale, scale);
            // The paint is shared by every shape and keeps its state between draws, so the shader,
            // style and line ends are reset before each drawing.
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // A kind with no matching case draws nothing; only the save and restore run.
            switch (kind) {
                case "wave":
                    // Seven bars, spaced 12 units apart from x=14 to x=86, each centred on y=50.
                    // Their heights rise and fall symmetrically, making a wave.
                    float[] harmonics = {12, 26, 47, 68, 47, 26, 12};
                    for (int index = 0; index < harmonics.length; index++) {
                        float x = 14 + index * 12;
                        float height = harmonics[index];
                        line(canvas, x, 50 - height / 2, x, 50 + height / 2, 7, WHITE);
                    }
                    break;
                case "pending":
                    ring(canvas, 50, 50, 36, 9, accent);
                    break;
                case "badge":
                    // The badge disc uses a fixed green gradient and ignores accent. The check on
                    // top is drawn in a dark colour so it shows against the green.
                    paint.setShader(new LinearGradient(0, 10, 0, 90,
                            0xFFB4FF9C, 0xFF25D708, Shader.TileMode.CLAMP));
                    canvas.drawCircle(50, 50, 42, paint);
                    paint.setShader(null);
                    check(canvas, 29, 53, 38, 11, 0xFF08220A);
                    break;
                case "globe":
                    globe(canvas);
                    break;
                case "forward":
                    // Draws two horizontal arrows: the upper one points right and the lower one
                    // points left, each with two angled strokes for its head.
                    line(canvas, 15, 34, 82, 34, 8, accent);
                    line(canvas, 67, 19, 82, 34, 8, accent);
                    line(canvas, 67, 49, 82, 34, 8, accent);
                    line(canvas, 18, 67, 85, 67, 8, accent);
                    line(canvas, 18, 67, 33, 52, 8, accent);
                    line(canvas, 18, 67, 33, 82, 8, accent);
                    break;
                case "info":
                    ring(canvas, 50, 50, 39, 6, WHITE);
                    fill(canvas, WHITE, 50, 34, 4);
                    line(canvas, 50, 47, 50, 68, 7, WHITE);
                    break;
                case "success":
                case "sim":
                    // A halo first: dark out to 54% of the radius, accent at 79%, transparent at
                    // the edge, which makes a glowing band. Then an inner disc with a per-kind
                    // gradient, a thin ring, and either a check or the sim drawing.
                    paint.setShader(new RadialGradient(50, 50, 50,
                            new int[]{0xFF16091F, 0xFF16091F, accent, 0x00000000},
                            new float[]{0, 0.54F, 0.79F, 1}, Shader.TileMode.CLAMP));
                    canvas.drawCircle(50, 50, 50, paint);
                    paint.setShader(null);
                    paint.setShader(new RadialGradient(50, 50, 40,
                            kind.equals("success") ? new int[]{0xFF071807, 0xFF062306, 0xFF35E514}
                                    : new int[]{0xFF130519, 0xFF260737, 0xFF8E24C5},
                            new float[]{0, 0.67F, 1}, Shader.TileMode.CLAMP));
                    canvas.drawCircle(50, 50, 40, paint);
                    paint.setShader(null);
                    ring(canvas, 50, 50, 39, 2.1F, kind.equals("success") ? 0xFFB9FF99 : 0xFFF7B4FF);
                    if (kind.equals("success")) check(canvas, 35, 51, 30, 9, 0xFFA5FF69);
                    else sim(canvas);
                    break;
                case "tick":
                    check(canvas, 24, 48, 52, 11, accent);
                    break;
                case "antenna":
                    line(canvas, 50, 40, 32, 86, 6, WHITE);
                    line(canvas, 50, 40, 68, 86, 6, WHITE);
                    line(canvas, 40, 69, 60, 69, 6, WHITE);
                    fill(canvas, WHITE, 50, 36, 7);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(5);
                    // The arcs set no colour and stroke with the WHITE left on the paint by the
                    // preceding fill() call, so reordering these steps changes their colour.
                    // Angles run clockwise from 3 o'clock: each pair of 82° or 74° sweeps forms
                    // mirrored left and right arcs on the smaller and larger ovals.
                    canvas.drawArc(22, 9, 78, 65, 139, 82, false, paint);
                    canvas.drawArc(22, 9, 78, 65, -41, 82, false, paint);
                    canvas.drawArc(9, -3, 91, 77, 143, 74, false, paint);
                    canvas.drawArc(9, -3, 91, 77, -37, 74, false, paint);
                    break;
            }
            canvas.restore();
        }

        /**
         * Draws, in white 4-unit strokes, an outline with one cut corner, a separate vertical left
         * edge, three short bars and one longer bar, and a small ring with a diagonal line leading
         * away from it.
         */
        private void sim(Canvas canvas) {
            Path body = new Path();
            body.moveTo(31, 28); body.lineTo(51, 28); body.lineTo(61, 38);
            body.lineTo(61, 54); body.moveTo(48, 65); body.lineTo(31, 65);
            body.close();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(WHITE);
            canvas.drawPath(body, paint);
            line(canvas, 30, 28, 30, 65, 4, WHITE);
            for (int i = 0; i < 3; i++) {
                float x = 37 + i * 7;
                line(canvas, x, 45, x, 49, 4, WHITE);
            }
            line(canvas, 37, 55, 48, 55, 4, WHITE);
            ring(canvas, 59, 62, 9, 3, WHITE);
            line(canvas, 65, 68, 72, 75, 4, WHITE);
        }

        private void globe(Canvas canvas) {
            // Fills a 39-unit disc with the accent colour, then draws five dark curved bands, at y
            // = 15, 30, 45, 60 and 75, clipped to that disc. The save and restore pair limits the
            // clip to the bands.
            fill(canvas, accent, 50, 50, 39);
            Path clip = new Path();
            clip.addCircle(50, 50, 39, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            paint.setColor(0xFF081426);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            for (int y = 15; y <= 75; y += 15) {
                Path ribbon = new Path();
                ribbon.moveTo(9, y);
                ribbon.cubicTo(29, y + 21, 70, y + 22, 90, y - 4);
                canvas.drawPath(ribbon, paint);
            }
            canvas.restore();
        }

        /**
         * Draws a check from two strokes: a short leg down-right to 35% of size, then a long leg
         * up to (x + size, y - 0.36·size). For the tick kind (24, 48, 52), the elbow falls at
         * (42.2, 66.2) and the end at (76, 29.28).
         */
        private void check(Canvas canvas, float x, float y, float size,
                           float stroke, int color) {
            line(canvas, x, y, x + size * 0.35F, y + size * 0.35F, stroke, color);
            line(canvas, x + size * 0.35F, y + size * 0.35F, x + size,
                    y - size * 0.36F, stroke, color);
        }

        /**
         * Each helper sets its own colour and style before drawing, because the paint is shared
         * and each helper leaves it in a different state.
         */
        private void fill(Canvas canvas, int color, float x, float y, float r) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, r, paint);
        }

        private void ring(Canvas canvas, float x, float y, float r, float stroke, int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            canvas.drawCircle(x, y, r, paint);
        }

        private void line(Canvas canvas, float x1, float y1, float x2, float y2,
                          float width, int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }
}
