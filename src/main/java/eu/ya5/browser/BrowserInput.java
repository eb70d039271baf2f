/*
 * Turns what is typed into the address bar into a URL to load. Text with a web scheme is kept,
 * "localhost" and plain IPv4 addresses get http://, and other address-like text gets https://.
 * Anything else, or a scheme other than http and https, gives null, and the caller searches.
 */
package eu.ya5.browser;

import android.net.Uri;

final class BrowserInput {
    static String resolve(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty() || value.indexOf(' ') >= 0) return null;
        if (value.contains("://")) {
            Uri uri = Uri.parse(value);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null ? value : null;
        }
        // A scheme without "//", such as mailto: or about:, is not a port after a host name.
        if (value.matches("[a-zA-Z][a-zA-Z0-9+.-]*:(?!\\d).*") || !SuggestionPolicy.addressLike(value)) return null;
        String host = value.split("[/:?#]", 2)[0];
        if (host.isEmpty() || host.contains("@")) return null;
        boolean plain = host.equalsIgnoreCase("localhost") || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        return (plain ? "http://" : "https://") + value;
    }

    private BrowserInput() { }
}
