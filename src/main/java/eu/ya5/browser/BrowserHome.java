/*
 * Builds the HTML start page shown at a fixed address and keeps the browsing history it draws on.
 * The page is made by filling placeholders in one template. The sections are built from three
 * kinds of SharedPreferences data: "bookmark." keys for favourites, "favorite.order." longs for
 * their order, and a JSON array under "history". remember() writes that array newest first and
 * capped at 100 entries, and sectionMarkup() reads it back for the most-visited and recent
 * sections. section(), tile() and empty() append fragments to one shared StringBuilder, so each
 * caller must close every section it opens. Preview and logo image sources come from PagePreviews.
 */
package eu.ya5.browser;

import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BrowserHome {
    /** Address under which the generated start page is shown. */
    static final String URL = "https://start.ya5.invalid/";
    /**
     * Inline SVG globe drawn on tiles that have no logo to show. Its stroke is currentColor, so
     * the CSS colour rules for .fallback svg tint it.
     */
    static final String GLOBE =
            "<svg viewBox='0 0 32 32' fill='none' stroke='currentColor' stroke-width='1.3' aria-hidden='true'>" +
            "<circle cx='16' cy='16' r='12'/><ellipse cx='16' cy='16' rx='5' ry='12'/>" +
            "<path d='M4 16h24M6 10h20M6 22h20'/></svg>";
    /**
     * Every placeholder is filled by String.replace, which replaces all occurrences, so
     * %%WALLPAPER%% is filled in both places it appears. The Content-Security-Policy allows images
     * only from data: URIs and inline styles only. Any brand, preview, logo or wallpaper source
     * inserted here therefore loads only if it is a data: URI. Form submissions are limited to the
     * search host used by the form.
     */
    static final String TEMPLATE = """
<!doctype html><html lang="de"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1"><meta http-equiv="Content-Security-Policy" content="default-src 'none'; img-src data:; style-src 'unsafe-inline'; base-uri 'none'; form-action https://www.google.com"><title>YA5 WEB · Startseite</title><style>
*{box-sizing:border-box}html{color-scheme:dark}body{margin:0;font:15px system-ui,-apple-system,sans-serif;color:#f0f7ff;background:#10273c;background-image:linear-gradient(125deg,rgba(7,22,37,.84),rgba(15,57,76,.76)),url('%%WALLPAPER%%');background-position:center;background-size:cover;background-attachment:fixed}main{max-width:1160px;margin:auto;padding:12px 28px 30px}.hero{text-align:center;padding:15px 0 24px}.brand{display:block;width:clamp(200px,24vw,290px);height:124px;object-fit:contain;margin:0 auto 14px;filter:drop-shadow(0 7px 18px #0008)}.textbrand{display:block;font-size:64px;font-weight:900;font-style:italic;color:#d74230;padding:16px}.search{display:flex;max-width:640px;height:52px;margin:auto;border:1px solid #b5defa88;border-radius:28px;background:linear-gradient(140deg,#d8edff38,#8fb9dc1c);box-shadow:inset 0 1px #ffffff3b,0 8px 26px #0002;backdrop-filter:blur(16px);align-items:center;padding:0 7px 0 19px;gap:12px}.search>svg{width:21px;height:21px;color:#c3d9eb;flex:none}input{font:inherit;color:inherit;min-width:0;width:100%;border:0;outline:0;background:transparent;height:100%}input::placeholder{color:#d6e7f0b8}button{font:inherit;cursor:pointer}.search button{border:0;color:white;background:linear-gradient(#3f97d8,#1b629f);border-radius:50%;height:38px;width:38px;display:grid;place-items:center;flex:none;box-shadow:inset 0 1px #ffffff55}.search button svg{width:20px;height:20px}.section{margin:0 0 23px}.sectionhead{display:flex;align-items:center;justify-content:space-between;gap:12px;margin:0 0 11px}h2{font-size:17px;font-weight:600;margin:0;letter-spacing:.01em}.sectionhead a{font-size:12px;color:#bcdff8;text-decoration:none;padding:5px 0}.count{font-size:11px;color:#bad3e6;background:#a1d5ff16;border:1px solid #afd6ef24;padding:2px 7px;border-radius:8px;margin-left:8px;vertical-align:middle}.strip{display:grid;grid-template-columns:repeat(5,minmax(0,1fr));gap:12px}.card{color:inherit;text-decoration:none;min-width:0;border-radius:14px;overflow:hidden;border:1px solid #b2d6f13b;background:linear-gradient(145deg,#b4d9f122,#68a3cb12);box-shadow:inset 0 1px #fff2,0 5px 16px #0002;backdrop-filter:blur(14px);display:block;transition:transform .15s,border-color .15s}.card:hover{transform:translateY(-2px);border-color:#a6d9ff}.card:focus-visible,.sectionhead a:focus-visible,button:focus-visible,.search:focus-within{outline:2px solid #ffdb8e;outline-offset:3px}.preview{display:block;position:relative;aspect-ratio:16/9;width:100%;background:#173d59;overflow:hidden;border-bottom:1px solid #b2d6f126}.preview img{display:block;width:100%;height:100%;object-fit:cover}.preview.fallback{display:flex;flex-direction:column;align-items:center;justify-content:center;gap:7px;background:radial-gradient(ellipse at 25% 5%,#5f9dc85e,transparent 70%),linear-gradient(145deg,#224e6b,#112c44)}.fallback svg{width:32px;height:32px;color:#badbf2}.fallback .site{font-size:12px;max-width:90%;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;opacity:.85}.fallback .sitebrand{width:80px;height:42px;object-fit:contain;filter:drop-shadow(0 2px 4px #0006)}.caption{display:block;padding:9px 11px 11px;min-width:0}b{font-size:13px;font-weight:500;line-height:1.35;display:-webkit-box;-webkit-line-clamp:2;-webkit-box-orient:vertical;overflow:hidden;min-height:35px;overflow-wrap:anywhere}small{display:block;color:#b8d0e0;font-size:11px;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;margin-top:4px}.empty{font-size:13px;line-height:1.5;color:#c5d9e8;padding:12px 15px;border:1px solid #b4d4ed30;border-radius:12px;background:#d5ebff0c;width:100%}.recent{display:grid;grid-template-columns:repeat(2,minmax(0,1fr));gap:9px}.recent .card{display:flex;align-items:center;min-height:65px}.recent .preview{width:102px;height:64px;aspect-ratio:auto;flex:none;border-bottom:0;border-right:1px solid #b2d6f126}.recent .caption{min-width:0;flex:1;padding:8px 11px}.recent b{min-height:0;display:block;white-space:nowrap;text-overflow:ellipsis}.recent .fallback svg{width:24px;height:24px}.recent .fallback .site{display:none}.mode{position:absolute;top:10px;right:18px;font-size:11px;color:#c7dbe8}.light{color-scheme:light;color:#17344b;background-image:linear-gradient(125deg,#e9f4ffdf,#d4e8f3d9),url('%%WALLPAPER%%')}.light .search,.light .card{background:linear-gradient(140deg,#ffffffaa,#edf8ff66);border-color:#648faf60}.light input::placeholder{color:#526c80}.light .sectionhead a,.light small,.light .count,.light .empty{color:#365a72}.light .count{background:#497ea914}.light .empty{background:#fff5;border-color:#6596b942}.light .search>svg{color:#365a72}@media(max-width:600px){main{padding:8px 14px 24px}.hero{padding:8px 0 22px}.brand{width:210px;height:106px;margin-bottom:10px}.search{height:48px;padding-left:15px;gap:9px}.search button{height:34px;width:34px}h2{font-size:16px}.section{margin-bottom:21px}.strip{grid-template-columns:none;grid-auto-flow:column;grid-auto-columns:40%;overflow-x:auto;scroll-snap-type:x mandatory;padding:2px 2px 8px;gap:10px;scrollbar-width:thin;scrollbar-color:#a0c9e944 transparent}.strip .card{scroll-snap-align:start}.caption{padding:8px 9px 9px}b{font-size:12px;min-height:32px}.recent{grid-template-columns:1fr}.recent .preview{width:94px;height:60px}.recent b{font-size:13px}.mode{top:4px;right:12px}}@media(min-width:1200px){main{padding-top:10px}.hero{padding-top:10px}.brand{height:132px}.section{margin-bottom:22px}}.tv .hero{padding:4px 0 18px}.tv .brand{height:108px;margin-bottom:10px}.tv .strip .preview{aspect-ratio:2.4}.tv .strip b{min-height:0;display:block;white-space:nowrap;text-overflow:ellipsis}.tv .caption{padding:8px 10px}.tv .recent{grid-template-columns:repeat(5,minmax(0,1fr))}.tv .recent .preview{width:46px;height:48px}.tv .recent .caption{padding:6px}.tv .recent b{font-size:11px}.tv .recent small{font-size:10px}@media(max-height:650px){.tv main{padding:4px 16px 8px}.tv .hero{padding:0 0 8px}.tv .brand{height:48px;width:128px;margin-bottom:4px}.tv .search{height:32px;max-width:520px}.tv .search button{width:24px;height:24px}.tv .section{margin-bottom:8px}.tv .sectionhead{margin-bottom:5px}.tv .sectionhead a{padding:2px 0}.tv .strip .preview{aspect-ratio:3.3}.tv .strip .caption{padding:4px 8px}.tv .strip b{font-size:11px}.tv .strip small{font-size:10px;margin-top:2px}.tv h2{font-size:14px}.tv .recent{gap:6px}.tv .recent .preview{height:38px}.tv .recent .card{min-height:38px}}@media(prefers-reduced-motion:reduce){.card{transition:none}}

/* Compact five-across shortcuts, including small phones. */
.strip{gap:8px}.strip .preview{aspect-ratio:1.65}.strip .caption{padding:6px 7px}.strip b{min-height:0;display:block;white-space:nowrap;text-overflow:ellipsis;font-size:12px}.strip small{display:none}.preview .weblogo{width:38px;height:38px;object-fit:contain}.preview .logobadge{position:absolute;left:5px;bottom:5px;width:22px;height:22px;object-fit:contain;background:#fffe;border-radius:5px;padding:2px}.fallback .site{display:none}.recent .preview{width:76px;height:48px}.recent .card{min-height:49px}.recent .preview .weblogo{width:28px;height:28px}.recent .caption{padding:7px 10px}.section{margin-bottom:17px}
@media(max-width:600px){.strip{display:grid;grid-template-columns:repeat(5,minmax(0,1fr));grid-auto-flow:row;grid-auto-columns:auto;overflow:visible;padding:0;gap:7px;scroll-snap-type:none}.strip .card{border-radius:10px}.strip .preview{aspect-ratio:1.35}.strip .caption{padding:5px 4px}.strip b{font-size:10px;text-align:center;line-height:1.35}.preview .weblogo{width:28px;height:28px}.preview .sitebrand{width:46px;height:28px}.fallback svg{width:25px;height:25px}.preview .logobadge{left:3px;bottom:3px;width:16px;height:16px;padding:1px;border-radius:4px}.recent .preview{width:66px;height:46px}.recent .preview .weblogo{width:26px;height:26px}.recent .card{min-height:47px}.recent b{font-size:12px}.recent small{font-size:10px}h2{font-size:15px}.sectionhead a{font-size:11px}.sectionhead{margin-bottom:9px}.section{margin-bottom:17px}}
.shortname{display:none}.strip .shortname{display:block;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;font-size:12px;line-height:1.35}.strip b{display:none}@media(max-width:600px){.strip .shortname{font-size:10px;text-align:center}}

/* The native wallpaper and dimmer stay live behind this transparent page. */
html,body,body.light{background:transparent!important;background-image:none!important}.search button{background:var(--accent,#3289c8)}.card:focus-visible,.sectionhead a:focus-visible,button:focus-visible,.search:focus-within{outline-color:var(--accent,#70b2ff)}
</style></head><body class="%%THEME%%"><main>%%MODE%%<div class="hero">%%BRAND%%<form class="search" action="https://www.google.com/search" method="get" role="search"><svg viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="1.8" aria-hidden="true"><circle cx="10.5" cy="10.5" r="6.5"/><path d="m16 16 5 5"/></svg><input type="search" name="q" placeholder="Das Web durchsuchen" aria-label="Das Web durchsuchen" autocomplete="off" maxlength="4096"><button type="submit" aria-label="Suchen"><svg viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="2"><path d="M5 12h14m-6-6 6 6-6 6"/></svg></button></form></div><div id="home-sections">%%SECTIONS%%</div></main></body></html>
""";

    /**
     * The check is exact string equality, so the address without its trailing slash or with a
     * query added does not count as home.
     */
    static boolean isHome(String url) {
        return URL.equals(url);
    }

    /**
     * Ampersands are replaced first; otherwise the "&" in "&lt;" produced by later steps would be
     * escaped again. Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". A null value throws
     * a NullPointerException.
     */
    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    static boolean safe(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                && uri.getHost() != null && !isHome(url);
    }

    /**
     * A missing key reads as "[]". Unparsable text or a non-array value is swallowed and yields an
     * empty array, so callers never see an exception.
     */
    static JSONArray history(SharedPreferences preferences) {
        try { return new JSONArray(preferences.getString("history", "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * Rewrites the history so the visited URL becomes the first entry, with any older entry for
     * the same URL removed. Its visit count is carried over and raised by one. Example: stored
     * [A(visits 3), B] and a visit to A gives [A(visits 4, new lastVisited), B]. A missing or
     * empty title is replaced by the URL itself.
     */
    static void remember(SharedPreferences preferences, String url, String title) {
        if (!safe(url)) return;
        try {
            JSONArray old = history(preferences), updated = new JSONArray();
            long visits = 1;
            // The loop does not stop at the first match, so if the URL appears more than once, the
            // count of the last match is used.
            for (int i = 0; i < old.length(); i++) {
                JSONObject entry = old.optJSONObject(i);
                if (entry != null && url.equals(entry.optString("url"))) {
                    // Caps the count at one billion, so repeated visits cannot grow it without
                    // limit.
                    visits = Math.min(1_000_000_000L, entry.optLong("visits", 1) + 1);
                }
            }
            updated.put(new JSONObject().put("url", url)
                    .put("title", title == null || title.isEmpty() ? url : title)
                    .put("visits", visits)
                    .put("lastVisited", System.currentTimeMillis()));
            // Stops once the new array holds 100 entries, the fresh one included. The oldest
            // entries beyond that are dropped.
            for (int i = 0; i < old.length() && updated.length() < 100; i++) {
                JSONObject entry = old.optJSONObject(i);
                if (entry != null && !url.equals(entry.optString("url"))) updated.put(entry);
            }
            // apply() stores the value in memory at once and writes it to disk in the background.
            preferences.edit().putString("history", updated.toString()).apply();
        } catch (JSONException ignored) { }
    }

    /**
     * Uses the text heading instead of a brand image, an empty wallpaper and a null app directory.
     */
    static String page(SharedPreferences preferences, boolean privateTab, boolean light) {
        return page(preferences, privateTab, light, "", "", null);
    }

    /**
     * An empty ya5Brand gives the italic "YA5" text heading; any other value is used as the brand
     * image source.
     */
    static String page(SharedPreferences preferences, boolean privateTab, boolean light,
                       String ya5Brand, String wallpaper, File appDir) {
        return TEMPLATE.replace("%%WALLPAPER%%", wallpaper)
                .replace("%%THEME%%", light ? "light" : "dark")
                .replace("%%MODE%%", privateTab ? "<span class='mode'>Privater Tab</span>" : "")
                .replace("%%BRAND%%", ya5Brand.isEmpty() ? "<strong class='textbrand'>YA5</strong>"
                        : "<img class='brand' src='" + ya5Brand + "' alt='YA5 WEB'>")
                .replace("%%SECTIONS%%",
                        sectionMarkup(preferences, privateTab, ya5Brand, appDir));
    }

    /**
     * Emits three sections in order: favourites, most visited and recently visited. Each is opened
     * by section() and closed here by appending "</section>". In a private tab, favourites are not
     * collected and the history is replaced by an empty array, so all three sections show their
     * empty messages.
     */
    static String sectionMarkup(SharedPreferences preferences, boolean privateTab,
                                String ya5Brand, File appDir) {
        StringBuilder html = new StringBuilder();
        ArrayList<String> favorites = new ArrayList<>();
        if (!privateTab) {
            // Nine is the length of "bookmark.", so the substring is the bookmarked URL. The value
            // stored under that key is used later as the tile title.
            for (String key : preferences.getAll().keySet()) {
                if (key.startsWith("bookmark.") && safe(key.substring(9))) {
                    favorites.add(key.substring(9));
                }
            }
        }
        order(preferences, favorites);
        // The count badge shows at most 5, and section() leaves the badge out when the count is 0.
        section(html, "Favoriten", Math.min(5, favorites.size()), "Favoriten verwalten",
                "ya5-home://favorites");
        if (!favorites.isEmpty()) {
            html.append("<div class='strip'>");
            for (int i = 0; i < Math.min(5, favorites.size()); i++) {
                String url = favorites.get(i);
                tile(html, url, preferences.getString("bookmark." + url, url),
                        appDir, ya5Brand, true);
            }
            html.append("</div>");
        } else {
            empty(html, privateTab
                    ? "Privater Tab · Deine gespeicherten Seiten bleiben ausgeblendet."
                    : "Noch keine Favoriten. Speichere deine Lieblingsseiten über das Stern-Menü.");
        }
        html.append("</section>");

        // Each history entry is one URL. This section groups them by host, so a site with many
        // pages appears only once.
        JSONArray history = privateTab ? new JSONArray() : history(preferences);
        // Aggregate URL-level visit counts by host, then show each site once.
        HashMap<String, Long> totals = new HashMap<>();
        HashMap<String, JSONObject> representatives = new HashMap<>();
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.optJSONObject(i);
            if (entry == null) continue;
            String url = entry.optString("url");
            if (!safe(url)) continue;
            // safe() has already ensured a host exists. Lower-casing merges "Example.org" and
            // "example.org" into one site.
            String host = Uri.parse(url).getHost().toLowerCase(Locale.ROOT);
            // Counts below 1 are treated as 1, so every entry adds at least one visit. Example: /x
            // with 3 visits plus /y with 0 visits gives the host a total of 4.
            totals.put(host, totals.getOrDefault(host, 0L)
                    + Math.max(1, entry.optLong("visits", 1)));
            // Because remember() stores the newest entry first, the first entry kept per host is
            // its most recent page. That entry's URL and title become the site's tile.
            representatives.putIfAbsent(host, entry);
        }
        ArrayList<String> hosts = new ArrayList<>(totals.keySet());
        // Sorts by total visits, highest first, and breaks ties by alphabetical host name.
        hosts.sort((first, second) -> {
            int byVisits = Long.compare(totals.get(second), totals.get(first));
            return byVisits == 0 ? first.compareTo(second) : byVisits;
        });
        section(html, "Meistbesucht", Math.min(5, hosts.size()), "Top 5", null);
        if (!hosts.isEmpty()) {
            html.append("<div class='strip'>");
            for (int i = 0; i < Math.min(5, hosts.size()); i++) {
                JSONObject entry = representatives.get(hosts.get(i));
                // The host name is used as the title only when the entry has no "title" key at
                // all.
                tile(html, entry.optString("url"),
                        entry.optString("title", hosts.get(i)), appDir, ya5Brand, true);
            }
            html.append("</div>");
        } else {
            empty(html, privateTab
                    ? "Hier wird kein Verlauf gespeichert."
                    : "Deine fünf meistbesuchten Websites erscheinen hier automatisch.");
        }
        html.append("</section>");
        // The private tab gets neither a history link nor a label.
        section(html, "Zuletzt besucht", Math.min(10, history.length()),
                privateTab ? "" : "Verlauf öffnen",
                privateTab ? null : "ya5-home://history");
        if (history.length() == 0) {
            empty(html, "Noch keine besuchten Seiten.");
        } else {
            html.append("<div class='recent'>");
            int shown = 0;
            // shown counts only tiles actually drawn, so null or unsafe entries do not use up any
            // of the ten slots.
            for (int i = 0; i < history.length() && shown < 10; i++) {
                JSONObject entry = history.optJSONObject(i);
                if (entry == null || !safe(entry.optString("url"))) continue;
                // Recent tiles do not prefer the logo, so a stored page preview is shown whenever
                // one exists.
                tile(html, entry.optString("url"),
                        entry.optString("title", entry.optString("url")), appDir, ya5Brand);
                shown++;
            }
            html.append("</div>");
        }
        return html.append("</section>").toString();
    }

    // Higher "favorite.order." values come first, and equal values fall back to alphabetical
    // URL order. A missing order counts as 0. Example: A has order 5, B has 2 and C has none,
    // giving A, B, C.
    static void order(SharedPreferences preferences, ArrayList<String> favorites) {
        favorites.sort((first, second) -> {
            long a = preferences.getLong("favorite.order." + first, 0L);
            long b = preferences.getLong("favorite.order." + second, 0L);
            int order = Long.compare(b, a);
            return order == 0 ? first.compareTo(second) : order;
        });
    }

    /**
     * Appends the opening <section> and its heading but not the closing tag, which the caller must
     * add. A non-null destination turns the action into a link. Otherwise a non-empty action
     * becomes a plain label, as with "Top 5". Title and action are appended unescaped; the callers
     * in this class pass fixed text only.
     */
    static void section(StringBuilder html, String title, int count,
                        String action, String destination) {
        html.append("<section class='section'><div class='sectionhead'><h2>").append(title);
        if (count > 0) html.append("<span class='count'>").append(count).append("</span>");
        html.append("</h2>");
        if (destination != null) {
            html.append("<a href='").append(destination).append("'>").append(action).append("</a>");
        } else if (!action.isEmpty()) {
            html.append("<small>").append(action).append("</small>");
        }
        html.append("</div>");
    }

    /**
     * The message is appended unescaped; every call here passes fixed text.
     */
    static void empty(StringBuilder html, String message) {
        html.append("<div class='empty'>").append(message).append("</div>");
    }

    /**
     * Shorthand that never lets a logo replace an existing preview.
     */
    static void tile(StringBuilder html, String url, String title, File appDir,
                     String ya5Brand) {
        tile(html, url, title, appDir, ya5Brand, false);
    }

    // With logoFallback set, a known logo is preferred over the page preview.
    static void tile(StringBuilder html, String url, String title, File appDir,
                     String ya5Brand, boolean logoFallback) {
        String host = Uri.parse(url).getHost().replaceFirst("^www\\.", "");
        // Elsewhere in this method an empty string from PagePreviews is treated as "no image".
        String preview = PagePreviews.source(appDir, url);
        String logo = PagePreviews.logoSource(appDir, url);
        // When no logo is stored, the two fixed hosts and any host starting "ya5-" borrow the
        // brand image. If ya5Brand is empty, logo stays empty.
        if (logo.isEmpty() && (host.equals("brand-site.example") || host.startsWith("ya5-")
                || host.equals("partner-site.example"))) logo = ya5Brand;
        // The title tooltip combines the page title and host, for example "News · example.org".
        // Both are escaped because they come from stored history.
        html.append("<a class='card' href=\"").append(escape(url)).append("\" title=\"")
                .append(escape(title + " · " + host)).append("\">");
        // Uses the fallback box when there is no preview, or when logos are preferred and one
        // exists. Example: a favourite with both a preview and a logo shows the logo. A recent
        // tile with both shows the preview, with the logo as a corner badge.
        if (preview.isEmpty() || (logoFallback && !logo.isEmpty())) {
            html.append("<span class='preview fallback'>");
            if (!logo.isEmpty()) {
                html.append("<img class='weblogo' src='").append(logo).append("' alt=''>");
            } else if (!host.equals("brand-site.example") || ya5Brand.isEmpty()) {
                html.append(GLOBE);
            } else {
                html.append("<img class='sitebrand' src='").append(ya5Brand).append("' alt=''>");
            }
            html.append("<span class='site'>").append(escape(host)).append("</span></span>");
        } else {
            html.append("<span class='preview'><img src='").append(preview)
                    .append("' alt='' loading='lazy'>");
            if (!logo.isEmpty()) {
                html.append("<img class='logobadge' src='").append(logo).append("' alt=''>");
            }
            html.append("</span>");
        }
        // The short name drops one leading "m." or "de." from the host, so "m.example.org" shows
        // as "example.org". The CSS shows this short name only inside .strip, where the bold title
        // is hidden. Recent tiles show the title and full host instead.
        html.append("<span class='caption'><span class='shortname'>")
                .append(escape(host.replaceFirst("^(m|de)\\.", ""))).append("</span>")
                .append("<b>").append(escape(title)).append("</b><small>")
                .append(escape(host)).append("</small></span></a>");
    }
}
