/*
 * Pure sizing rules: fixed dp sizes and names per variant, plus functions that map a widget's
 * pixel size and variant to a layout class, an action count and which parts to show.
 */
package eu.ya5.quick;

public final class WidgetPolicy {
    /**
     * Width and height in dp, indexed the same way as NAMES.
     */
    public static final int[][] SIZES = { {72,80}, {164,88}, {332,88}, {164,188}, {332,188}, {332,286} };
    public static final String[] NAMES = { "Mini-Aktion", "Duo", "Aktionsleiste", "Aktionskacheln", "Zentrale", "Übersicht" };
    public static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Pixels are turned into dp with density at least 1. For example, 332 by 188 dp is not below
     * 110 or 78, its height is not below 114, its width is not below 230, and its height is below
     * 238, so the result is layout 4. A 164 by 88 dp widget gives 1.
     */
    public static int layout(int spec, int w, int h, float density) { int wd = (int)(w / Math.max(1f, density)), hd = (int)(h / Math.max(1f, density)); if (wd < 110 || hd < 78) return 0; if (hd < 114) return wd < 230 ? 1 : 2; if (wd < 230) return 3; return hd >= 238 && spec == 5 ? 5 : 4; }
    /**
     * Variant or layout 0 shows one action; variant or layout 1 shows up to two; layout 3 up to
     * four; all others up to three.
     */
    public static int count(int spec, int layout, int available) { return layout == 0 || spec == 0 ? 1 : layout == 1 || spec == 1 ? Math.min(2, available) : layout == 3 ? Math.min(4, available) : Math.min(3, available); }
    /**
     * A layout 3 widget narrower than 170 dp keeps at most two actions.
     */
    public static int fitCount(int spec, int layout, int available, int width, float density) { int count = count(spec, layout, available); if (layout == 3 && width < 170 * Math.max(1f, density)) return Math.min(2, count); return count; }
    public static boolean info(int spec, int layout, int h, float density) { return spec >= 4 && (layout == 5 || h >= 180 * Math.max(1f, density)); }
    public static boolean header(int spec) { return spec >= 3; }
    public static boolean labels(int spec, int width, float density) { return spec != 0 || width >= 74 * Math.max(1f, density); }
    /**
     * Layout 3 uses at most two columns; other layouts put every action in one row.
     */
    public static int columns(int layout, int count) { return layout == 3 ? Math.min(2, count) : Math.max(1, count); }
    private WidgetPolicy() {}
}
