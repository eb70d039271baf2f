/*
 * Builds the home-screen widget views from the shared app config and each widget's saved options,
 * then pushes them to AppWidgetManager. update finds which provider class a widget id belongs to
 * and loads its options. On API 31 and later it renders one view per size the launcher reports;
 * otherwise it renders a landscape and portrait pair from the min and max dimensions. render asks
 * WidgetPolicy for a layout and fills in either one tappable tile or a header with rows of action
 * tiles, adding text for the panel and detail layouts. updateAll repeats this for every placed
 * widget of each provider class.
 */
package eu.ya5.quick;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetRenderer {
 /**
  * The index of a class in this array is the widget type passed to WidgetPolicy and used to index
  * WidgetPolicy.SIZES, so reordering it changes which sizes and layouts each widget gets.
  */
 static final Class<?>[] TYPES = {ActionWidget.class, ActionWidget.Duo.class, ActionWidget.Bar.class, ActionWidget.Grid.class, ActionWidget.Panel.class, ActionWidget.Detail.class};
 static int res(Context c, String t, String n) { return c.getResources().getIdentifier(n, t, c.getPackageName()); }
 static int id(Context c, String n) { return res(c, "id", "yw2_" + n); }
 /**
  * Returns the provider's index in TYPES; a missing widget info, a thrown exception or an unlisted
  * class falls back to 4, the Panel type.
  */
 static int variant(Context c, int wid) { try { String name = AppWidgetManager.getInstance(c).getAppWidgetInfo(wid).provider.getClassName(); for (int i = 0; i < TYPES.length; i++) if (TYPES[i].getName().equals(name)) return i; } catch (Exception ignored) {} return 4; }
 static ArrayList<JSONObject> actions(Context c, JSONObject o) {
  // An empty list is returned only when the config has no actions array, because the home entry
  // below is otherwise always appended.
  ArrayList<JSONObject> out = new ArrayList<>(); JSONArray a = Quick.config(c).optJSONArray("actions"); if (a == null) return out; String primary = o.optString("primary");
  // The primary action goes first, then the rest in config order, skipping "widget" and the
  // primary itself, e.g. ids [a, b, c] with primary b give [b, a, c, home].
  for (int i = 0; i < a.length(); i++) if (primary.equals(a.optJSONObject(i).optString("id")) && !"widget".equals(primary)) out.add(a.optJSONObject(i));
  for (int i = 0; i < a.length(); i++) { JSONObject x = a.optJSONObject(i); if (!x.optString("id").equals("widget") && !x.optString("id").equals(primary)) out.add(x); }
  try { out.add(new JSONObject().put("id", "home").put("label", "App öffnen").put("short", "Öffnen").put("iconRes", Quick.config(c).optInt("homeIcon"))); } catch (Exception ignored) {}
  return out;
 }
 /**
  * The per-widget request code and action suffix keep each widget's PendingIntent distinct, so
  * FLAG_UPDATE_CURRENT cannot overwrite another widget's extras.
  */
 static PendingIntent settings(Context c, int wid) { return PendingIntent.getActivity(c, wid, new Intent(c, WidgetConfigActivity.class).setAction("eu.ya5.WIDGET_SETTINGS." + wid).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid).putExtra("editing", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
 /**
  * The icon-only layout is chosen for the bar layout; text falls back from short to label, and the
  * icon falls back to the configured home icon.
  */
 static RemoteViews tile(Context c, JSONObject a, int theme, boolean labels, boolean icon) {
  RemoteViews row = new RemoteViews(c.getPackageName(), res(c, "layout", icon ? "yw2_action_icon" : "yw2_action_tile"));
  row.setImageViewResource(id(c, "icon"), a.optInt("iconRes", Quick.config(c).optInt("homeIcon"))); row.setTextViewText(id(c, "label"), a.optString("short", a.optString("label")));
  row.setTextColor(id(c, "label"), theme == 2 ? 0xff183349 : 0xfff0f6fc); row.setViewVisibility(id(c, "label"), labels ? View.VISIBLE : View.GONE); row.setContentDescription(id(c, "tile"), a.optString("label")); row.setOnClickPendingIntent(id(c, "tile"), Quick.pending(c, a.optString("id"))); return row;
 }
 static RemoteViews render(Context c, int wid, int type, int wdp, int hdp, JSONObject o) {
  // Font scale is passed so that larger system text can push the policy to a roomier layout.
  float font = c.getResources().getConfiguration().fontScale; int layout = WidgetPolicy.layout(type, wdp, hdp, font);
  // Theme 0 to 2 and opacity 0 to 4 (default 3) name the background drawable, e.g. theme 1 and
  // opacity 3 select yw2_glass_1_3; theme 2 uses dark text colours.
  int theme = WidgetPolicy.clamp(o.optInt("theme"), 0, 2), opacity = WidgetPolicy.clamp(o.optInt("opacity", 3), 0, 4),
   fg = theme == 2 ? 0xff183349 : 0xfff3f7fc, sub = theme == 2 ? 0xff486176 : 0xffa9bdcf;
  // Any layout value other than 0, 1, 2, 3 or 5 falls back to the panel layout.
  JSONObject cfg = Quick.config(c); String layoutName = layout == 0 ? "yw2_mini" : layout == 1 ? "yw2_duo" : layout == 2 ? "yw2_bar" : layout == 3 ? "yw2_grid" : layout == 5 ? "yw2_detail" : "yw2_panel";
  RemoteViews r = new RemoteViews(c.getPackageName(), res(c, "layout", layoutName)); r.setInt(id(c, "root"), "setBackgroundResource", res(c, "drawable", "yw2_glass_" + theme + "_" + opacity));
  ArrayList<JSONObject> actions = actions(c, o); if (actions.isEmpty()) return r;
  int count = WidgetPolicy.fitCount(type, layout, actions.size(), wdp, font); boolean labels = WidgetPolicy.labels(layout, wdp, font);
  // In the mini layout the whole root runs the first action, which is the primary one whenever it
  // is configured.
  if (layout == 0) { JSONObject a = actions.get(0); r.setImageViewResource(id(c, "icon"), a.optInt("iconRes", cfg.optInt("homeIcon"))); r.setTextViewText(id(c, "label"), a.optString("short", a.optString("label"))); r.setTextColor(id(c, "label"), fg); r.setViewVisibility(id(c, "label"), labels ? View.VISIBLE : View.GONE); r.setContentDescription(id(c, "root"), cfg.optString("title") + ": " + a.optString("label")); r.setOnClickPendingIntent(id(c, "root"), Quick.pending(c, a.optString("id"))); return r; }
  r.setTextViewText(id(c, "brand"), cfg.optString("title", "YA5")); r.setTextColor(id(c, "brand"), fg); r.setOnClickPendingIntent(id(c, "brand"), Quick.pending(c, "home"));
  r.setImageViewBitmap(id(c, "app_icon"), appIcon(c)); r.setOnClickPendingIntent(id(c, "app_icon"), Quick.pending(c, "home"));
  r.setViewVisibility(id(c, "header"), WidgetPolicy.header(layout) ? View.VISIBLE : View.GONE); r.setOnClickPendingIntent(id(c, "settings"), settings(c, wid)); r.setContentDescription(id(c, "settings"), "Widget anpassen");
  // Rows use ceiling division: 5 actions at 3 per row give 2 rows, and the tile loop below leaves
  // the second row with 2 tiles.
  r.removeAllViews(id(c, "actions")); int perRow = WidgetPolicy.columns(layout, count), rows = (count + perRow - 1) / perRow;
  for (int i = 0; i < rows; i++) { RemoteViews row = new RemoteViews(c.getPackageName(), res(c, "layout", "yw2_row")); for (int j = 0; j < perRow; j++) { int k = i * perRow + j; if (k < count) row.addView(id(c, "row_items"), tile(c, actions.get(k), theme, true, layout == 2)); } r.addView(id(c, "actions"), row); }
  if (layout == 4 || layout == 5) {
   // Number of text lines that fit below the header and action rows, scaled by font size
   r.setTextColor(id(c, "summary"), fg); r.setTextColor(id(c, "subtitle"), sub); int lines = Math.max(1, Math.min(12, (int)((hdp - 148 - 31.2 * font) / (font * 15.6))));
   // Roughly a third of the lines, at least 1, is passed on, e.g. 7 lines gives (7+1)/3 = 2; for
   // hdp 300 at font 1.0, (300-148-31.2)/15.6 ≈ 7.7 gives those 7 lines, while a negative result
   // is raised to 1.
   String[] text = WidgetData.lines(c, o, layout == 5, Math.max(1, (lines + 1) / 3));
   r.setTextViewText(id(c, "summary"), text[0]); r.setTextViewText(id(c, "subtitle"), text[1]); r.setOnClickPendingIntent(id(c, "summary"), Quick.pending(c, overview(c)));
   r.setViewVisibility(id(c, "info"), WidgetPolicy.info(type, layout, hdp, font) ? View.VISIBLE : View.GONE);
   // Only the detail layout uses the third text entry, and it is capped at the computed line
   // count.
   if (layout == 5) { r.setInt(id(c, "detail"), "setMaxLines", lines); r.setTextViewText(id(c, "detail"), text[2]); r.setTextColor(id(c, "detail"), fg); r.setOnClickPendingIntent(id(c, "detail"), Quick.pending(c, overview(c))); }
  }
  return r;
 }
 /**
  * Maps the configured app key to the action id that opens its main screen, e.g. "CAL" gives
  * "agenda"; unknown or missing keys give "home".
  */
 static String overview(Context c) {
  String key = Quick.config(c).optString("appKey");
  return key.equals("MAIL") ? "inbox" : key.equals("CAL") ? "agenda" : key.equals("NEWS") ? "current" : key.equals("WETTER") ? "today" : "home";
 }
 /**
  * Uses the configured launcher activity's icon, falling back to the application icon if the key
  * is missing or the lookup fails, and draws it into a 96x96 bitmap because RemoteViews only
  * accept bitmaps here.
  */
 static Bitmap appIcon(Context c) { Drawable d; try { d = c.getPackageManager().getActivityInfo(ComponentName.unflattenFromString(Quick.config(c).getString("launcher")), 0).loadIcon(c.getPackageManager()); } catch (Exception e) { d = c.getApplicationInfo().loadIcon(c.getPackageManager()); } Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(b); d.setBounds(0, 0, 96, 96); d.draw(canvas); return b; }
 static void update(Context c, int wid) {
  AppWidgetManager m = AppWidgetManager.getInstance(c); int type = variant(c, wid); JSONObject o = WidgetOptions.load(c, wid); Bundle opt = m.getAppWidgetOptions(wid); int[] d = WidgetPolicy.SIZES[type]; RemoteViews r = null;
  // Entries with a non-positive size are skipped and at most 8 sizes are rendered; the
  // LinkedHashMap keeps the launcher's order.
  if (Build.VERSION.SDK_INT >= 31) { ArrayList<SizeF> sizes = opt.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES); if (sizes != null && !sizes.isEmpty()) { Map<SizeF, RemoteViews> views = new LinkedHashMap<>(); for (SizeF s : sizes) if (s != null && s.getWidth() > 0 && s.getHeight() > 0 && views.size() < 8) views.put(s, render(c, wid, type, Math.round(s.getWidth()), Math.round(s.getHeight()), o)); if (!views.isEmpty()) r = new RemoteViews(views); } }
  // Landscape pairs the max width with the min height, and portrait pairs the min width with the
  // max height, each at least 48 dp; with no options, both fall back to the type's SIZES entry.
  if (r == null) { int minW = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, d[0]), maxH = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, d[1]), maxW = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minW), minH = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, maxH); r = new RemoteViews(render(c, wid, type, Math.max(48, maxW), Math.max(48, minH), o), render(c, wid, type, Math.max(48, minW), Math.max(48, maxH), o)); }
  m.updateAppWidget(wid, r);
 }
 /**
  * A failing widget is skipped so that the remaining widgets still refresh.
  */
 static void updateAll(Context c) { AppWidgetManager m = AppWidgetManager.getInstance(c); for (Class<?> t : TYPES) for (int wid : m.getAppWidgetIds(new ComponentName(c, t))) try { update(c, wid); } catch (Exception ignored) {} }
}
