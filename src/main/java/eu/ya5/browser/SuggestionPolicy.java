/*
 * Helpers for the address bar decide whether typed text matches a saved title or URL, whether it
 * looks like an address, and whether it may be sent for online suggestions. `searchUrl` turns text
 * into a Google search URL.
 */
package eu.ya5.browser;

import java.net.URLEncoder;
import java.util.Locale;

public final class SuggestionPolicy {
    public static String fold(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT).trim(); }

    public static boolean matches(String query, String title, String url) {
        String q = fold(query);
        return q.isEmpty() || fold(title).contains(q) || fold(url).contains(q);
    }

    public static boolean addressLike(String text) {
        String s = fold(text);
        // "example.com" counts as an address (no space, a dot), while "a.b c" does not.
        return s.contains("://") || s.startsWith("localhost") || s.indexOf('/') >= 0 || s.indexOf('@') >= 0 ||
                s.indexOf(':') >= 0 || (s.indexOf(' ') < 0 && s.indexOf('.') >= 0);
    }

    public static boolean onlineAllowed(String raw, boolean privateTab, boolean enabled) {
        String q = raw == null ? "" : raw.trim();
        // The query must be 2 to 80 characters after trimming, and private tabs never qualify.
        return enabled && !privateTab && q.length() >= 2 && q.length() <= 80 && !addressLike(q) &&
                q.indexOf('=') < 0 && q.indexOf('?') < 0 && q.indexOf('\\') < 0;
    }

    public static String searchUrl(String query) {
        // The encoder writes spaces as "+", so they are turned into "%20", while a literal "+" is
        // already "%2B". A null query returns null.
        try { return "https://www.google.com/search?q=" + URLEncoder.encode(query.trim(), "UTF-8").replace("+", "%20"); }
        catch (Exception e) { return null; }
    }

    private SuggestionPolicy() { }
}
