/*
 * Picks the most specific HTTPS route on a host and returns its topic, or "" when nothing matches.
 */
package eu.ya5.remote;

import java.util.Locale;

/** Ordnet HTTPS-Adressen anhand von Host und längstem passenden Pfad einem Hilfethema zu. */
public final class RemoteHelpRoutes {
    private RemoteHelpRoutes() {}

    /** Jeder Eintrag: Host, Pfad, Remote-Help-Topic. */
    public static String resolve(String scheme, String host, String path, String[][] entries) {
        if (!"https".equalsIgnoreCase(scheme) || host == null || path == null) return "";
        host = host.toLowerCase(Locale.ROOT);
        String topic = ""; int best = -1;
        for (String[] e : entries) {
            String route = e[1];
            // Matches only at segment boundaries, so "/a" matches "/a" and "/a/b" but not "/ab".
            // Entry hosts must already be lowercase. On equal lengths, the earlier entry wins.
            if (host.equals(e[0]) && (path.equals(route) || path.startsWith(route.endsWith("/") ? route : route + "/")) && route.length() > best) {
                topic = e[2]; best = route.length();
            }
        }
        return topic;
    }
}
