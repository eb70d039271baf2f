/*
 * Takes a JSON snapshot from the main activity's web page every 30 seconds, stores it in the
 * widget preferences, and turns it into the status, title and body texts that widgets show. start
 * and stop manage one repeating main-thread task per activity. capture runs a page function and,
 * when the result is valid, redraws every widget. snapshot and lines read the stored data back at
 * render time.
 */
package eu.ya5.quick;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class WidgetData {
    /**
     * Weakly keyed so that a finished activity is not kept alive; a runnable keeps repeating only
     * while its activity is still a key in the map, and reaches it only through a weak reference so
     * that the value does not hold its own key.
     */
    static final WeakHashMap<Activity, Runnable> loops = new WeakHashMap<>();
    static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the activity named by the config's main entry is polled. Any earlier loop is stopped
     * first. The first capture runs after 900 ms, then one every 30 s until stop removes the entry
     * or the activity is finishing or destroyed.
     */
    public static void start(Activity a) { if (!a.getClass().getName().equals(Quick.config(a).optString("main"))) return; stop(a, false); WeakReference<Activity> ref = new WeakReference<>(a); Runnable r = new Runnable() { @Override public void run() { Activity held = ref.get(); if (held == null || !loops.containsKey(held) || held.isDestroyed() || held.isFinishing()) return; capture(held); handler.postDelayed(this, 30000); } }; loops.put(a, r); handler.postDelayed(r, 900); }
    /**
     * After cancelling, immediate true runs one last capture.
     */
    public static void stop(Activity a, boolean immediate) { Runnable r = loops.remove(a); if (r != null) { handler.removeCallbacks(r); if (immediate) capture(a); } }
    /**
     * The page result arrives JSON-encoded, and the script returns JSON.stringify output, so a
     * usable result decodes to a String. Null, any other type, and strings longer than 24000 chars
     * are dropped. The capture time is added before storing, then all widgets are redrawn.
     */
    static void capture(Activity a) { String key = Quick.config(a).optString("appKey"); if (!Arrays.asList("MAIL", "CAL", "NEWS", "WETTER", "CHRONO").contains(key)) return; WebView wv = Quick.web(a.getWindow().getDecorView()); if (wv == null) return; String url = wv.getUrl(); if (url == null || (!url.startsWith("https://mail.app-host.example/") && !url.startsWith("https://cal.app-host.example/") && !url.startsWith("https://appassets.androidplatform.net/") && !url.startsWith("https://chrono.local/"))) return; wv.evaluateJavascript("(function(){try{return typeof window.YA5WidgetSnapshot==='function'?JSON.stringify(window.YA5WidgetSnapshot()):null;}catch(e){return null;}})()", value -> { try { Object parsed = new JSONTokener(value).nextValue(); if (!(parsed instanceof String) || ((String)parsed).length() > 24000) return; JSONObject s = new JSONObject((String)parsed); s.put("captured", System.currentTimeMillis()); a.getSharedPreferences(WidgetOptions.PREF, Activity.MODE_PRIVATE).edit().putString("snapshot", s.toString()).apply(); WidgetRenderer.updateAll(a); } catch (Exception ignored) {} }); }
    /**
     * Missing or unparsable data gives an empty object, which lines treats as never captured.
     */
    static JSONObject snapshot(Context c) { try { return new JSONObject(c.getSharedPreferences(WidgetOptions.PREF, Context.MODE_PRIVATE).getString("snapshot", "{}")); } catch (Exception e) { return new JSONObject(); } }
    /**
     * Returns status, title and body. With a snapshot, the title shows the capture time. MAIL and
     * CAL list entries only when private is true; otherwise they show counts and a hint. For
     * example, MAIL with count 20 and unread 3 gives the status "20 geladen · 3 ungelesen". An
     * empty body is replaced by a placeholder.
     */
    static String[] lines(Context c, JSONObject options, boolean detail, int size) { JSONObject config = Quick.config(c), s = snapshot(c); boolean privateMode = options.optBoolean("private", false); String status = config.optString("widgetTitle", "Deine Funktionen"), title = config.optString("description", "Deine wichtigsten Aktionen direkt erreichen."), body = ""; long captured = s.optLong("captured"); String key = config.optString("appKey"); if (captured > 0) { title = "Stand " + new SimpleDateFormat("dd.MM. · HH:mm", Locale.GERMANY).format(new Date(captured)) + " · zuletzt in der App geladen"; JSONArray items = s.optJSONArray("items"); if (key.equals("MAIL")) { status = s.optInt("count") + " geladen · " + s.optInt("unread") + " ungelesen"; body = privateMode ? list(items, size, false) : "Zum Lesen Posteingang öffnen.\n\nAbsender und Betreff lassen sich über das Zahnrad für dieses Widget freigeben."; } else if (key.equals("CAL")) { status = "Deine nächsten Termine"; body = privateMode ? list(items, size, true) : ((items == null ? 0 : items.length()) + " anstehende Termine im zuletzt geladenen Kalenderstand.\n\nTermintitel über das Zahnrad freigeben."); } else if (key.equals("NEWS")) { status = s.optInt("count") + " geladene Nachrichten"; body = list(items, size, false); } else if (key.equals("WETTER")) { status = s.optString("title", "Wetter öffnen"); body = s.optString("detail", ""); } else if (key.equals("CHRONO")) { status = s.optString("title", "Uhr & Zeit"); body = s.optString("detail", ""); } } else if (Arrays.asList("MAIL", "CAL", "NEWS", "WETTER", "CHRONO").contains(key)) body = "App einmal öffnen, um den aktuellen lokalen Stand zu laden.\n\nDie Aktionstasten sind sofort verwendbar."; else body = config.optString("widgetDetail", title); return new String[] { status, title, body.isEmpty() ? "Hier sind noch keine passenden Einträge im gespeicherten Stand vorhanden." : body }; }
    /**
     * Takes at most max entries; a non-object entry is skipped but still uses up a slot. Entries
     * are separated by a blank line, and events get a date line when start is set.
     */
    static String list(JSONArray a, int max, boolean events) { if (a == null || a.length() == 0) return "Keine passenden Einträge im zuletzt geladenen Stand."; StringBuilder b = new StringBuilder(); for (int i = 0; i < Math.min(max, a.length()); i++) { JSONObject x = a.optJSONObject(i); if (x == null) continue; if (b.length() > 0) b.append("\n\n"); if (events && x.optLong("start") > 0) b.append(new SimpleDateFormat("EEE, dd.MM. · HH:mm", Locale.GERMANY).format(new Date(x.optLong("start")))).append("\n"); if (!x.optString("sender").isEmpty()) b.append(x.optString("sender")).append("\n"); b.append(x.optString("title", "Eintrag")); } return b.toString(); }

}
