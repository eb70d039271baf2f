/*
 * Builds the app's styled buttons: button() makes a Button, wires its click to a Runnable and
 * hands it to decorate(), which parses the label, picks a light or dark translucent surface from
 * the accent's brightness and the stored "opacity" preference, and installs a focus-aware
 * background plus an optional leading icon. Surface is the rounded, sheened, rimmed background
 * drawable shared by buttons and menus. label() supplies spoken descriptions for icon-only
 * buttons.
 */
package eu.ya5.catalog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;

/**
 * Size constants are in dp and are multiplied by the display density wherever they are used.
 */
public final class Ui {
    public static final int CONTROL = 48;
    public static final int ICON = 27;
    public static final int GAP = 12;
    public static final int LOGO = 76;
    public static final int RADIUS = 14;

    public static Button button(Context context, String icon, String title, Runnable action) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setTextSize(15);
        // An empty icon leaves the title as a plain label; otherwise it is packed as "@icon|title"
        // so decorate() can split it again.
        decorate(button, icon.isEmpty() ? title : "@" + icon + "|" + title, 0xffedf4fc, 0xff9dcaff);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    public static void decorate(Button button, String label, int accent, int border) {
        // The raw label, icon prefix included, is kept on the view under this tag.
        button.setTag(R.id.eu_ya5_catalog_tag, label);
        // Labels of the form "@icon|text" name an icon before the text.
        int pipe = label.indexOf('|');
        // pipe must be past index 0, so "|x" is plain text, and "@|x" yields an empty spec and is
        // treated as plain text "x".
        boolean tagged = label.startsWith("@") && pipe > 0;
        String spec = tagged ? label.substring(1, pipe) : "";
        String rest = tagged ? label.substring(pipe + 1) : label;
        String text = "";
        if (spec.isEmpty()) {
            // A lone glyph is shown as the matching icon without text.
            if (label.equals("⛶")) spec = "expand";
            else if (label.equals("☰")) spec = "menu";
            else if (label.equals("⋮")) spec = "more";
            else if (label.equals("‹") || label.equals("←")) spec = "back";
            // An unrecognised lone label stays as text; a recognised glyph leaves text empty so
            // only the icon shows.
            if (spec.isEmpty()) text = rest;
        } else text = rest;
        float density = button.getResources().getDisplayMetrics().density;
        // Relative luminance on 0–255 channels: accent 0xffedf4fc gives about 50.4 + 174.5 + 18.2
        // ≈ 243, so light is false and the dark fill is used; 0xff182d47 gives about 42, so light
        // is true.
        double bright = Color.red(accent) * 0.2126 + Color.green(accent) * 0.7152 + Color.blue(accent) * 0.0722;
        // A dark accent gets a light surface.
        boolean light = bright < 140;
        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        button.setTextSize(15);
        button.setText(text);
        button.setTextColor(accent);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setIncludeFontPadding(false);
        // Both the TextView and View minimums are set so neither can shrink the button below the
        // 48dp touch target.
        button.setMinHeight(Math.round(CONTROL * density));
        button.setMinimumHeight(Math.round(CONTROL * density));
        button.setMinWidth(Math.round(CONTROL * density));
        button.setMinimumWidth(Math.round(CONTROL * density));
        // Icon-only buttons get 10dp side padding, all others 12dp.
        button.setPadding(Math.round((!spec.isEmpty() && text.isEmpty() ? 10 : 12) * density), Math.round(6 * density),
                Math.round((!spec.isEmpty() && text.isEmpty() ? 10 : 12) * density), Math.round(6 * density));
        // Clearing the tint and state animator keeps the theme from recolouring or elevating the
        // custom background.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setGravity(Gravity.CENTER);
        int opacity = button.getContext().getSharedPreferences("browser",Context.MODE_PRIVATE).getInt("opacity",82);
        // The stored percentage is scaled to an alpha byte and clamped to 70–220: the default 82
        // gives 82*220/100 = 180.
        opacity = Math.max(70,Math.min(220,opacity*220/100));
        // The alpha byte is shifted into the top of the fill colour, so the preference controls
        // surface transparency.
        Surface surface = new Surface(density, opacity << 24 | (light ? 0xeaf2fb : 0x1c3046),
                light ? 0x60718ba6 : 0x70ffffff, RADIUS);
        GradientDrawable focus = new GradientDrawable();
        focus.setColor(0x1870b2ff);
        focus.setCornerRadius(RADIUS * density);
        focus.setStroke(Math.max(2, Math.round(3 * density)), border);
        StateListDrawable background = new StateListDrawable();
        // Focused buttons draw the focus ring layered over the same surface; the empty state set
        // matches every other state, so it must be added last.
        background.addState(new int[]{android.R.attr.state_focused},
                new LayerDrawable(new Drawable[]{surface, focus}));
        background.addState(new int[0], surface);
        button.setBackground(background);
        if (!spec.isEmpty()) {
            Drawable drawable = new Icon(spec, accent);
            drawable.setBounds(0, 0, Math.round(ICON * density), Math.round(ICON * density));
            button.setCompoundDrawables(drawable, null, null, null);
            // No gap is left between icon and text when there is no text.
            button.setCompoundDrawablePadding(Math.round(text.isEmpty() ? 0 : 8 * density));
            // Icon-only buttons get a spoken description from label(); otherwise the visible text
            // is used.
            button.setContentDescription(text.isEmpty() ? label(spec) : text);
        } else button.setCompoundDrawables(null,null,null,null);
    }

    /**
     * Maps known icon names to German descriptions; any other name is returned unchanged.
     */
    static String label(String spec) {
        if (spec.equals("home")) return "Startseite";
        if (spec.equals("menu")) return "Menü";
        if (spec.equals("back")) return "Zurück";
        if (spec.equals("close")) return "Schließen";
        if (spec.equals("more")) return "Weitere Optionen";
        if (spec.equals("forward")) return "Vorwärts";
        return spec;
    }

    public static class Surface extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float density, radius;
        final int fill, rim;
        int alpha = 255;
        ColorFilter filter;

        public Surface(float density, int fill, int rim, float radius) {
            this.density = density;
            this.fill = fill;
            this.rim = rim;
            this.radius = radius * density;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Insetting by half the density keeps the one-density-wide rim stroke fully inside the
            // bounds.
            RectF box = new RectF(bounds.left + density / 2, bounds.top + density / 2,
                    bounds.right - density / 2, bounds.bottom - density / 2);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            // The fill's own alpha is scaled by the drawable alpha, e.g. fill alpha 180 at
            // drawable alpha 128 gives 90.
            paint.setAlpha(Color.alpha(fill) * alpha / 255);
            // The filter stays on the paint for the sheen and rim passes too.
            paint.setColorFilter(filter);
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setAlpha(alpha);
            // Diagonal sheen over the fill.
            paint.setShader(new LinearGradient(box.left, box.top, box.right, box.bottom,
                    new int[]{0x44ffffff, 0x14ffffff, 0x02ffffff, 0x239bd7ff},
                    new float[]{0f, .26f, .67f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setShader(null);
            paint.setColor(rim);
            // The rim alpha is scaled the same way as the fill.
            paint.setAlpha(Color.alpha(rim) * alpha / 255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            canvas.drawRoundRect(box, radius, radius, paint);
        }

        /**
         * Stored and applied at the next draw rather than on the shared paint directly.
         */
        @Override public void setAlpha(int value) {
            alpha = value;
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter value) {
            filter = value;
            invalidateSelf();
        }

        /**
         * Always translucent, since the fill, sheen and rim all carry partial alpha.
         */
        @Override public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
