/*
 * Defines the design policy format. It checks single configs and whole policy documents, finds the
 * config that applies to a package, and builds a new policy revision from edited values. A policy
 * holds protocol, revision, an optional global config and an overrides object keyed by package,
 * and forApp prefers an override over global.
 */
package eu.ya5.design;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DesignPolicy {
    /**
     * Layout ids, in the same order as the display names DesignMenu shows for them.
     */
    public static final String[] IDS = {"glass", "compact", "clear", "cards", "focus"};

    public static JSONObject defaults() {
        JSONObject out = new JSONObject();
        try { out.put("layout", "glass").put("brightness", "auto").put("opacity", 82).put("accent", "blue").put("size", 100); }
        catch (Exception ignored) {}
        return out;
    }

    static boolean contains(String[] values, String value) {
        for (String item : values) if (item.equals(value)) return true;
        return false;
    }

    /**
     * Requires all five keys, since a missing key throws from getString or getInt. Size must be
     * 100, 110 or 120, and opacity must be from 0 to 100 inclusive.
     */
    public static void config(JSONObject c) throws JSONException {
        if (!contains(IDS, c.getString("layout")) || !contains(new String[]{"auto", "dark", "light"}, c.getString("brightness"))
                || !contains(new String[]{"blue", "teal", "violet", "rose"}, c.getString("accent"))
                || c.getInt("opacity") < 0 || c.getInt("opacity") > 100
                || !contains(new String[]{"100", "110", "120"}, String.valueOf(c.getInt("size")))) {
            throw new JSONException("Ungültiges Design");
        }
    }

    /**
     * Also rejects more than 100 overrides, a missing overrides object, and any key that is not a
     * dotted name with at least two segments; for example, eu.ya5 passes and ya5 fails.
     */
    public static void validate(JSONObject policy) throws JSONException {
        if (policy.getInt("protocol") != 1 || policy.getLong("revision") <= 0) throw new JSONException("Protokoll");
        if (policy.has("global")) config(policy.getJSONObject("global"));
        JSONObject overrides = policy.getJSONObject("overrides");
        if (overrides.length() > 100) throw new JSONException("Zu viele Apps");
        for (Iterator<String> it = overrides.keys(); it.hasNext();) {
            String pkg = it.next();
            if (!pkg.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+")) throw new JSONException("Paket");
            config(overrides.getJSONObject(pkg));
        }
    }

    public static JSONObject forApp(JSONObject policy, String pkg) {
        JSONObject overrides = policy.optJSONObject("overrides");
        // Returns null when there is neither an override nor a global config; DesignMenu then uses
        // the defaults.
        if (overrides != null && overrides.optJSONObject(pkg) != null) return overrides.optJSONObject(pkg);
        return policy.optJSONObject("global");
    }

    public static JSONObject apply(JSONObject current, JSONObject values, boolean everywhere, List<String> packages, long now) throws JSONException {
        config(values);
        JSONObject out = new JSONObject(current.toString());
        // The revision never goes backwards, even if the clock does: a stored 5000 with now at
        // 4000 gives 5001.
        out.put("protocol", 1).put("revision", Math.max(now, current.optLong("revision", 0) + 1));
        JSONObject overrides = out.optJSONObject("overrides");
        if (overrides == null) overrides = new JSONObject();
        // Applying everywhere replaces global and clears every override, so all apps fall back to
        // global. Otherwise only the listed packages get copies, and global stays as it was.
        if (everywhere) {
            out.put("global", new JSONObject(values.toString()));
            overrides = new JSONObject();
        } else {
            for (String pkg : packages) overrides.put(pkg, new JSONObject(values.toString()));
        }
        out.put("overrides", overrides);
        // Checking the result also catches a selection that pushes overrides past 100.
        validate(out);
        return out;
    }
}
