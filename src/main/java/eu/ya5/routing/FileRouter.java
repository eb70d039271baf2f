/*
 * Works out a file's display name and effective MIME type from a content URI, then hands the file
 * to an activity. open first tries preferred, which asks RoutingPolicy for a target package, picks
 * a fixed activity class in it and starts it explicitly with read access granted. If that returns
 * false, APKs go to ApkInstallActivity and everything else goes to a system chooser. Extensions
 * apk, zip, html/htm and pdf override the reported type, while other extensions only replace a
 * null or generic octet-stream type.
 */
package eu.ya5.routing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import eu.ya5.install.ApkInstallActivity;

import java.util.Locale;

/** Central download-to-application dispatcher. */
public final class FileRouter {
    /**
     * Uses the provider's DISPLAY_NAME. A query that fails, gives no cursor or gives no row falls
     * back to the URI's last path segment, and then to a fixed placeholder.
     */
    public static String name(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) { }
        return uri.getLastPathSegment() == null ? "Datei" : uri.getLastPathSegment();
    }
    /**
     * filename must be non-null. Example: ("application/octet-stream", "notes.txt") takes
     * extension "txt" and returns MimeTypeMap's guess if it has one, while ("image/png", "a.bin")
     * keeps image/png.
     */
    public static String type(String reported, String filename) {
        String lower = filename.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".pdf")) return "application/pdf";
        // Takes the text after the last dot, so "a.tar.gz" gives "gz"; a name with no dot gives an
        // empty extension.
        String extension = lower.contains(".") ? lower.substring(lower.lastIndexOf('.') + 1) : "";
        String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if ((reported == null || reported.equals("application/octet-stream")) && guessed != null) return guessed;
        return reported == null ? "application/octet-stream" : reported;
    }

    /**
     * Resolves the type first, so RoutingPolicy sees the same type that the started intent will
     * carry.
     */
    public static String target(String reported, String filename) {
        return RoutingPolicy.target(type(reported, filename), filename);
    }

    public static boolean preferred(Activity source, Uri uri, String reported, String filename) {
        String mime = type(reported, filename);
        // Passes the resolved type as the reported one; RoutingPolicy repeats the same extension
        // overrides, so the result matches target(reported, filename).
        String pkg = target(mime, filename);
        // Returns false when no package is mapped, or when the target is the calling app itself,
        // except for the browser package; open then falls back.
        if (pkg == null || (pkg.equals(source.getPackageName()) && !pkg.equals("eu.ya5.browser"))) return false;
        // Each mapped package has one fixed entry class; any package not named here, which in
        // practice is the view package, gets tools.MainActivity.
        String cls = pkg.equals("eu.ya5.installer") ? "eu.ya5.install.ApkInstallActivity"
            : pkg.equals("eu.ya5.files.next") ? "eu.ya5.tools.FilesActivity" : pkg.equals("eu.ya5.browser") ? "eu.ya5.browser.MainActivity" : "eu.ya5.tools.MainActivity";
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            .setClassName(pkg, cls).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Puts the URI in ClipData as well as in the data field, so the read grant from the flag
        // also covers it there.
        intent.setClipData(ClipData.newRawUri(filename, uri));
        // A missing or non-startable target ends in false instead of an exception, which lets open
        // try the next route.
        try { source.startActivity(intent); return true; } catch (ActivityNotFoundException | SecurityException ignored) { return false; }
    }

    /**
     * Unlike preferred, exceptions from startActivity here are not caught and reach the caller.
     */
    public static void external(Activity source, Uri uri, String reported, String filename) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type(reported, filename))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri(filename, uri));
        source.startActivity(Intent.createChooser(intent, "Andere App auswählen"));
    }

    /**
     * Order matters: the preferred app always comes first, and only a rejected or failed start
     * reaches the APK installer or the chooser.
     */
    public static void open(Activity source, Uri uri, String reported, String filename) {
        if (preferred(source, uri, reported, filename)) return;
        if (type(reported, filename).equals("application/vnd.android.package-archive")) ApkInstallActivity.open(source, uri);
        else external(source, uri, reported, filename);
    }

    /**
     * Opens the DefaultsActivity screen from the given activity.
     */
    public static void setup(Activity source) { source.startActivity(new Intent(source, DefaultsActivity.class)); }
}
