/*
 * Creates random private-session names and deletes the WebView profile and cache directories that
 * carry them. suffix names a session and records it in the shared static current, cleanProfile
 * removes one session's directories, and clean removes those of every session; both pass each path
 * to remove for recursive deletion.
 */
package eu.ya5.browser;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

public final class PrivateSession {
    public static String current;

    /**
     * Each call makes a new 32-hex-digit name and overwrites current, so current only ever holds
     * the latest name.
     */
    public static String suffix() {
        current = "ya5_private_" + UUID.randomUUID().toString().replace("-", "");
        return current;
    }

    public static void cleanProfile(Context context, String suffix) {
        // Suffixes that do not match the pattern are rejected, so only directory names of the form
        // suffix produces are ever built.
        if (suffix == null || !suffix.matches("ya5_private_[a-f0-9]+")) return;
        remove(new File(context.getApplicationInfo().dataDir, "app_webview_" + suffix));
        remove(new File(context.getCacheDir(), "WebView_" + suffix));
    }

    public static void clean(Context context) {
        File[] profiles = new File(context.getApplicationInfo().dataDir).listFiles();
        // Every private profile and cache is removed, not only the one named by current.
        if (profiles != null) for (File profile : profiles) if (profile.getName().startsWith("app_webview_ya5_private_")) remove(profile);
        File[] caches = context.getCacheDir().listFiles();
        if (caches != null) for (File cache : caches) if (cache.getName().startsWith("WebView_ya5_private_")) remove(cache);
    }

    static void remove(File file) {
        try {
            // Skip symbolic links so nothing outside the profile is deleted.
            if (Files.isSymbolicLink(file.toPath())) return;
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                // Children are removed first because File.delete can only remove an empty
                // directory.
                if (children != null) for (File child : children) remove(child);
            }
            file.delete();
        } catch (Exception ignored) {}
    }

    private PrivateSession() {}
}
