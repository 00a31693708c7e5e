/*
 * Builds the referral screen's views and graphics from measurements in a 709-unit-wide design,
 * converting every size to pixels with one shared scale factor. The helpers create styled text,
 * rounded backgrounds, spacers and absolutely positioned children, and compose them into a header
 * and a five-tab bottom bar whose taps launch other activities. Hero paints the layered gradient
 * card background, and Icon draws simple stroked glyphs on a 24-unit grid scaled to whatever size
 * its parent layout gives it. All sizing flows through unit, so the whole screen keeps its
 * proportions on any display width.
 */
package com.teltetec.app;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

/** Layout helpers and drawn graphics for the referral screen, scaled from a 709-unit-wide design. */
final class ReferralVisuals {
    static final int MUTED = 0xFFD0BDDC;
    static final int WHITE = 0xFFFAF7FF;
    final MainActivity activity;
    /**
     * Pixels per design unit, fixed once at construction; later configuration changes are not
     * picked up by this instance.
     */
    final float unit;

    ReferralVisuals(MainActivity activity) {
        this.activity = activity;
        android.content.res.Configuration configuration =
                activity.getResources().getConfiguration();
        // Screen width in pixels divided by 709. For example, 400 dp at density 2.5 gives 1000 px,
        // so unit is about 1.41 and toPixels(24) rounds 33.85 to 34.
        unit = configuration.screenWidthDp *
                activity.getResources().getDisplayMetrics().density / 709f;
    }

    int toPixels(float sketch) {
        return Math.round(sketch * unit);
    }

    TextView text(String value, float sketchSize, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        // The size is set in raw pixels, so the user's font scale is multiplied in here by hand.
        // At unit 1.41 and font scale 1, a 35-unit title becomes about 49.4 px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sketchSize * unit *
                activity.getResources().getConfiguration().fontScale);
        view.setTextColor(bold ? WHITE : MUTED);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    /**
     * The stroke argument is a border colour, and 0 means no border; the radius is in design
     * units.
     */
    GradientDrawable shape(int color, float radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(toPixels(radius));
        if (stroke != 0) {
            // The border is always 1.5 design units wide but never thinner than one pixel, so it
            // stays visible on small screens.
            drawable.setStroke(Math.max(1, toPixels(1.5f)), stroke);
        }
        return drawable;
    }

    GradientDrawable gradient(int start, int end, float radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{start, end});
        drawable.setCornerRadius(toPixels(radius));
        return drawable;
    }

    void gap(LinearLayout parent, float sketchHeight) {
        Space spacer = new Space(activity);
        // The width of 1 is irrelevant for a vertical column; only the height creates the gap.
        parent.addView(spacer, new LinearLayout.LayoutParams(1, toPixels(sketchHeight)));
    }

    void pad(View view, float left, float top, float right, float bottom) {
        view.setPadding(toPixels(left), toPixels(top), toPixels(right), toPixels(bottom));
    }

    /** Negative sizes are passed through as layout constants (MATCH_PARENT / WRAP_CONTENT). */
    void position(FrameLayout parent, View child, float x, float y,
            float width, float height) {
        // A negative width or height is cast straight to the int layout constant, so -1 means
        // MATCH_PARENT and -2 means WRAP_CONTENT. Any other value is scaled like x and y, which
        // become the left and top margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width < 0 ? (int) width : toPixels(width),
                height < 0 ? (int) height : toPixels(height));
        params.leftMargin = toPixels(x);
        params.topMargin = toPixels(y);
        parent.addView(child, params);
    }

    LinearLayout card(LinearLayout parent, boolean hero) {
        LinearLayout card = activity.column();
        // A hero card gets the custom gradient drawable; any other card gets a flat 24-unit
        // rounded fill with a purple border.
        card.setBackground(hero ? new Hero() : shape(0xFF251830, 24, 0xFF805198));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = toPixels(24);
        params.rightMargin = toPixels(24);
        parent.addView(card, params);
        return card;
    }

    FrameLayout header() {
        FrameLayout header = new FrameLayout(activity);
        // The menu glyph sits inside an 84-unit frame, so the touchable area is much larger than
        // the 32x30 icon drawn within it.
        FrameLayout menu = new FrameLayout(activity);
        menu.setContentDescription("Open navigation menu");
        menu.setOnClickListener(view -> activity.showMainNavigationMenu());
        position(menu, new Icon("menu"), 24, 25, 32, 30);
        position(header, menu, 18, 14, 84, 84);
        position(header, new Icon("wave"), 114, 18, 49, 48);
        position(header, text("Teltetec", 35, true), 173, 19, 220, 48);
        TextView subtitle = text("VISUAL VOICEMAIL", 17.5f, true);
        subtitle.setTextColor(0xFFD17DE9);
        subtitle.setLetterSpacing(0.11f);
        position(header, subtitle, 114, 67, 340, 25);
        // The 54-unit size is converted to pixels and then divided by density before being passed
        // on. At unit 1.41 and density 2.5, toPixels(54) is 76 and 76 / 2.5 rounds to 30.
        View profile = activity.avatarView(Math.round(
                toPixels(54) / activity.getResources().getDisplayMetrics().density));
        profile.setContentDescription("Open profile");
        profile.setOnClickListener(view -> activity.accountProfile());
        position(header, profile, 620, 24, 54, 54);
        return header;
    }

    LinearLayout navigation() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setTag("referral_navigation");
        bar.setGravity(Gravity.CENTER_VERTICAL);
        pad(bar, 6, 0, 6, 0);
        bar.setBackground(gradient(0xFF271C35, 0xFF24192F, 0));
        String[] labels = {"Home", "Voicemail", "Call", "Contacts", "Profile"};
        String[] icons = {"home", "cloud", "phone", "person", "person"};
        for (int index = 0; index < labels.length; index++) {
            String label = labels[index];
            // The third tab, Call, is always the one drawn as selected, with a narrower pill and a
            // larger glyph.
            boolean selected = index == 2;
            FrameLayout tab = new FrameLayout(activity);
            tab.setContentDescription("Open " + label);
            // Zero width with weight 1 splits the bar evenly among the five tabs.
            bar.addView(tab, new LinearLayout.LayoutParams(
                    0, toPixels(117), 1));
            FrameLayout icon = new FrameLayout(activity);
            tab.addView(icon, new FrameLayout.LayoutParams(
                    toPixels(selected ? 110 : 130),
                    toPixels(110), Gravity.CENTER));
            if (selected) {
                icon.setBackground(gradient(0xFF9422DF, 0xFF8B20D8, 55));
            }
            Icon glyph = new Icon(icons[index]);
            glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The glyph offsets centre it horizontally in each frame. A selected tab uses 37 plus
            // half of 36, which is 55, the middle of its 110-unit pill; an unselected tab uses 50
            // plus half of 30, which is 65, the middle of 130.
            position(icon, glyph, selected ? 37 : 50, 23,
                    selected ? 36 : 30, selected ? 36 : 30);
            TextView labelText = text(label, 21, false);
            labelText.setTextColor(selected ? WHITE : 0xFFD2C5DF);
            labelText.setGravity(Gravity.CENTER);
            position(icon, labelText, 0, 60, selected ? 110 : 130, 32);
            // The icon and label are hidden from accessibility services because the tab's content
            // description already announces the destination.
            labelText.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The label is a fresh local on each pass, so every listener keeps its own tab name.
            tab.setOnClickListener(view -> {
                // Call and Contacts open the dialer activity, bringing an existing instance
                // forward rather than stacking a new one, and Contacts also names its section.
                // Every other tab returns to MainActivity, clearing activities above it and
                // reusing the top instance, and passes the label as the requested tab.
                if (label.equals("Call") || label.equals("Contacts")) {
                    Intent dialer = new Intent(activity, TeltetecDialerActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    if (label.equals("Contacts")) dialer.putExtra("section", "Contacts");
                    activity.startActivity(dialer);
                    return;
                }
                activity.startActivity(new Intent(activity, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("teltetec_bottom_tab", label));
            });
        }
        return bar;
    }

    CharSequence count(int value, String description) {
        // Only the digits are made bold. For example, count(3, "friends joined") gives "3 friends
        // joined" with just "3" in bold; for a negative value the minus sign is bold as well.
        SpannableString spannable = new SpannableString(value + " " + description);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0,
                Integer.toString(value).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    final class Hero extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Draws three passes with one reused paint: a diagonal gradient from bottom-left to
         * top-right, then a faint radial glow, then a border. New shaders are created on every
         * draw, so the gradients always match the current bounds.
         */
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            RectF outer = new RectF(bounds);
            float radius = toPixels(24);
            paint.setShader(new LinearGradient(0, bounds.height(), bounds.width(), 0,
                    new int[]{0xFF2E1746, 0xFF42156F, 0xFF771BB8},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(outer, radius, radius, paint);
            // The glow is centred 90% across and 48% down, with a radius of 61% of the width,
            // fading to fully transparent.
            paint.setShader(new RadialGradient(bounds.width() * .90f,
                    bounds.height() * .48f, bounds.width() * .61f,
                    new int[]{0x359E2BE5, 0x009E2BE5}, null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(outer, radius, radius, paint);
            // The shader must be cleared before stroking, or the border would be painted with the
            // glow gradient instead of its solid colour.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, toPixels(2)));
            paint.setColor(0xFF752993);
            // A stroke is centred on its path, so the rectangle is inset by half the stroke width
            // to keep the whole border inside the bounds.
            outer.inset(paint.getStrokeWidth() / 2f, paint.getStrokeWidth() / 2f);
            canvas.drawRoundRect(outer, radius, radius, paint);
            // The style is reset to FILL because the next draw starts by filling with this same
            // paint.
            paint.setStyle(Paint.Style.FILL);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }
        /**
         * The result is reported as translucent because the rounded corners and the glow leave
         * pixels that are not fully opaque.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    final class Icon extends View {
        final String kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(String kind) {
            super(activity);
            this.kind = kind;
            // Each icon is rendered on a software layer rather than through hardware acceleration.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        /** Draws the glyph on a 24x24 grid scaled to the view size. */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // The canvas is scaled separately on each axis, so a view that is not square stretches
            // the glyph. Stroke widths below are also in grid units and grow with the view.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            // The shared paint is fully reset here, because one case changes the stroke width and
            // another attaches a shader.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(WHITE);
            paint.setStrokeWidth(1.65f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            switch (kind) {
                case "menu":
                    paint.setStrokeWidth(2.6f);
                    for (int row = 0; row < 3; row++) {
                        // The three bars land at y = 3, 12 and 21 on the 24-unit grid.
                        float y = 3 + row * 9;
                        canvas.drawLine(1, y, 23, y, paint);
                    }
                    break;
                case "wave":
                    paint.setShader(new LinearGradient(0, 0, 24, 24,
                            0xFFE26CFF, 0xFFA12BE8, Shader.TileMode.CLAMP));
                    paint.setStrokeWidth(2.1f);
                    // These are five bar heights for a symmetric waveform. The bars sit at x =
                    // 1.5, 6.7, 11.9, 17.1 and 22.3.
                    float[] tops = {7, 3, 0, 4, 8};
                    float[] bottoms = {17, 21, 24, 20, 16};
                    for (int bar = 0; bar < tops.length; bar++) {
                        float x = 1.5f + bar * 5.2f;
                        // Each end is pulled in by one unit so the round caps, about 1.05 units at
                        // this width, stay inside the grid. The tallest bar runs from 1 to 23.
                        canvas.drawLine(x, tops[bar] + 1, x, bottoms[bar] - 1, paint);
                    }
                    // The gradient is removed after use so it does not remain attached to the
                    // shared paint.
                    paint.setShader(null);
                    break;
                case "home":
                    path.moveTo(3, 10);
                    path.lineTo(12, 2);
                    path.lineTo(21, 10);
                    path.lineTo(21, 22);
                    path.lineTo(3, 22);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                case "cloud":
                    // Three curves outline a cloud, then three lines draw a downward arrow whose
                    // tip is at (12, 23).
                    path.moveTo(7, 18);
                    path.cubicTo(-1, 18, 0, 8, 6, 9);
                    path.cubicTo(4, 0, 18, 0, 18, 9);
                    path.cubicTo(25, 7, 26, 18, 18, 18);
                    canvas.drawPath(path, paint);
                    canvas.drawLine(12, 11, 12, 23, paint);
                    canvas.drawLine(8, 19, 12, 23, paint);
                    canvas.drawLine(16, 19, 12, 23, paint);
                    break;
                case "phone":
                    path.moveTo(6, 2);
                    path.lineTo(10, 7);
                    path.quadTo(10, 8, 7, 11);
                    path.quadTo(9, 15, 13, 17);
                    path.lineTo(17, 14);
                    path.lineTo(22, 18);
                    path.quadTo(23, 20, 20, 22);
                    path.cubicTo(13, 27, -3, 10, 2, 4);
                    path.quadTo(4, 1, 6, 2);
                    canvas.drawPath(path, paint);
                    break;
                case "copy":
                    canvas.drawRoundRect(new RectF(7, 2, 21, 18), 2, 2, paint);
                    path.moveTo(4, 6);
                    path.cubicTo(2, 6, 2, 7, 2, 9);
                    path.lineTo(2, 21);
                    path.lineTo(16, 21);
                    canvas.drawPath(path, paint);
                    break;
                case "person":
                    // The head is a circle and the shoulders are a closed arc beneath it.
                    canvas.drawCircle(12, 5.5f, 4, paint);
                    path.moveTo(3, 22);
                    path.cubicTo(3, 9, 21, 9, 21, 22);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                // An unrecognised kind draws nothing, leaving the view blank.
                default:
                    break;
            }
            canvas.restore();
        }
    }
}
