/*
 * Turns the "browser" preferences into colors and glass drawables: the theme value picks light or
 * dark colors, the accent value picks a highlight color, and the opacity value sets how
 * see-through the glass is. Every method reads the preferences on each call, so a changed setting
 * applies to the next view that asks.
 */
package eu.ya5.browser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

final class UiTheme {
    /**
     * Any stored value other than "light", including a missing one, means the dark theme.
     */
    static boolean light(Context c) { return "light".equals(c.getSharedPreferences("browser", Context.MODE_PRIVATE).getString("theme", "dark")); }
    // Maps known dark-theme colors to their light-theme counterparts
    static int color(Context c, int darkColor) {
        if (!light(c)) return darkColor;
        // Alpha is masked off so only RGB is matched, and each match returns a fully opaque color;
        // colors not listed are returned unchanged with their own alpha.
        int rgb = darkColor & 0xffffff;
        if (rgb == 0xffffff || rgb == 0xf2f4f8 || rgb == 0xf5f6f8 || rgb == 0xdce5f0) return 0xff142943;
        if (rgb == 0xefc36b || rgb == 0xffce87 || rgb == 0xebc37d || rgb == 0xffd27a || rgb == 0x94b9ff) return 0xff0674f9;
        if (rgb == 0x91a6c2 || rgb == 0xb5c4d8 || rgb == 0xa4aeba) return 0xff59677c;
        if (rgb == 0x526981 || rgb == 0x50617a || rgb == 0x4f6077 || rgb == 0x3a4453) return 0xff668db8;
        if (rgb == 0x29374a || rgb == 0x645136 || rgb == 0x354054 || rgb == 0x4a3d25) return 0xff8fb4df;
        if (rgb == 0x121c2a || rgb == 0x30415b || rgb == 0x223149 || rgb == 0x202936) return 0xfff8fbff;
        if (rgb == 0x24344b || rgb == 0x0f1829 || rgb == 0x18283e || rgb == 0x10151d || rgb == 0x132338) return 0xffe5edf5;
        return darkColor;
    }
    /**
     * Returns the given color in the dark theme and a fixed near-white in the light theme.
     */
    static int surface(Context c, int dark) { return light(c) ? 0xfff8fbff : dark; }
    static int ink(Context c, int dark) { return light(c) ? 0xff142943 : dark; }
    static int accent(Context c, int dark) {
        String accent = c.getSharedPreferences("browser", Context.MODE_PRIVATE).getString("accent", "blue");
        // Teal, violet and rose give the same color in both themes; any other value gives a blue
        // that depends on the theme.
        if ("teal".equals(accent)) return 0xff64d8cf; if ("violet".equals(accent)) return 0xffc0a5ff;
        if ("rose".equals(accent)) return 0xffffadc4; return light(c) ? 0xff0674f9 : 0xff70b2ff;
    }
    static Drawable glass(Context c, boolean stroke, boolean elevated) {
        var preferences = c.getSharedPreferences("browser", Context.MODE_PRIVATE);
        int opacity = preferences.getInt("opacity", 82);
        // With the default opacity 82, elevated glass gets 82 × 195 / 100 = 159 and flat glass
        // gets 82 × 128 / 100 = 104; the caps and the floors below keep alpha between 96 and 195,
        // or 48 and 150.
        int alpha = elevated ? Math.min(195, opacity * 195 / 100) : Math.min(150, opacity * 128 / 100);
        alpha = Math.max(elevated ? 96 : 48, alpha);
        // Alpha goes into the top byte over the theme's RGB, and because alpha is at most 195 it
        // never runs into the color bits.
        int tint = alpha << 24 | (light(c) ? 0xe6f1fb : 0x243d51);
        // A stroked surface uses a fixed tint, so the opacity setting has no effect on it.
        if (stroke) tint = light(c) ? 0xc4a5d0f4 : 0xb5386b94;
        var body = new LiquidSurface(c.getResources().getDisplayMetrics().density, tint);
        if (!stroke) return body;
        var edge = new GradientDrawable();
        edge.setColor(Color.TRANSPARENT);
        edge.setCornerRadius(28 * c.getResources().getDisplayMetrics().density);
        edge.setStroke(Math.max(2, Math.round(2 * c.getResources().getDisplayMetrics().density)), accent(c, 0xff70b2ff));
        var result = new LayerDrawable(new Drawable[]{body, edge});
        // The accent edge is inset 4dp inside the body, with a 28dp corner radius and a stroke of
        // at least 2px.
        int inset = Math.round(4 * c.getResources().getDisplayMetrics().density);
        result.setLayerInset(1, inset, inset, inset, inset); return result;
    }
    /**
     * Light theme appends "Light" to the name, so "bg" becomes "bgLight".
     */
    static String key(Context c, String name) { return light(c) ? name + "Light" : name; }
}
