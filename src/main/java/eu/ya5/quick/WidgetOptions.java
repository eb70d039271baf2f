/*
 * Stores one JSON options object per widget id in a private preference file, and falls back to
 * defaults when nothing is stored or the stored text cannot be parsed.
 */
package eu.ya5.quick;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class WidgetOptions {
    static final String PREF = "ya5.responsive.widgets.v2";
    /**
     * The put chain stops at its first failure: if no first action is configured, the result holds
     * only theme 0 and opacity 3.
     */
    static JSONObject defaults(Context c) { JSONObject o = new JSONObject(); try { o.put("theme", 0).put("opacity", 3).put("primary", Quick.config(c).getJSONArray("actions").getJSONObject(0).getString("id")).put("private", false); } catch (Exception e) {} return o; }
    static JSONObject load(Context c, int id) { try { return new JSONObject(c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("widget." + id, defaults(c).toString())); } catch (Exception e) { return defaults(c); } }
    static void save(Context c, int id, JSONObject v) { c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("widget." + id, v.toString()).apply(); }
    /**
     * Removes all the given ids in one edit.
     */
    static void delete(Context c, int[] ids) { SharedPreferences.Editor e = c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit(); for (int id : ids) e.remove("widget." + id); e.apply(); }
}
