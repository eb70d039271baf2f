/*
 * Maps a MIME type and file name to a target package name without Android APIs. Extensions apk,
 * zip, html/htm and pdf decide the type first; otherwise the reported type, or octet-stream when
 * it is null, is used. The type then selects the installer, files, browser or view package, or
 * null when nothing matches.
 */
package eu.ya5.routing;

import java.util.Locale;

/** Routing policy without Android framework dependencies. */
public final class RoutingPolicy {
    public static String target(String reported, String filename) {
        String lower = filename.toLowerCase(Locale.ROOT);
        String type;
        // filename must be non-null; a matching extension wins even over a conflicting reported
        // type.
        if (lower.endsWith(".apk")) type = "application/vnd.android.package-archive";
        else if (lower.endsWith(".zip")) type = "application/zip";
        else if (lower.endsWith(".html") || lower.endsWith(".htm")) type = "text/html";
        else if (lower.endsWith(".pdf")) type = "application/pdf";
        else type = reported == null ? "application/octet-stream" : reported;

        // The APK type goes to the installer package.
        if (type.equals("application/vnd.android.package-archive")) return "eu.ya5.installer";
        // Both common zip MIME spellings go to the files package.
        if (type.equals("application/zip") || type.equals("application/x-zip-compressed")) return "eu.ya5.files.next";
        // Checked before the text/ prefix test, so text/html goes to the browser and not to the
        // view package.
        if (type.equals("text/html") || type.equals("application/xhtml+xml")) return "eu.ya5.browser";
        // Media, text and a few document types go to the view package; for example "notes.txt"
        // reported as text/plain lands here.
        if (type.startsWith("image/") || type.startsWith("audio/") || type.startsWith("video/")
            || type.startsWith("text/") || type.equals("application/pdf") || type.equals("application/json")
            || type.equals("application/xml") || type.equals("application/ogg") || type.equals("application/x-matroska")) return "eu.ya5.view";
        // Null means no preferred app, for example for application/octet-stream with "x.bin".
        return null;
    }
}
