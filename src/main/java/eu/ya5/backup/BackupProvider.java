/*
 * Runs setup from a ContentProvider. onCreate first takes or restores the data snapshot through
 * Snapshot.prepare, then registers activity lifecycle callbacks for the whole application. Those
 * callbacks walk each activity's view tree with attach, which finds WebViews whose URL starts with
 * one of the accepted prefixes. attach adds the YA5Backup and YA5Design JavaScript objects and
 * reloads each such WebView once with an extra query parameter. The refreshed map is the only
 * shared state, and the data methods serve nothing.
 */
package eu.ya5.backup;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import eu.ya5.design.DesignMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Startet früh im Prozess, sichert den App-Stand und bindet die
 * Sicherungs- und Design-Brücken an passende WebViews.
 */
public final class BackupProvider extends ContentProvider {

    /**
     * Weak keys let WebViews of destroyed activities be collected. Only key presence counts, and
     * the Boolean value is never read. The map is touched from lifecycle callbacks and from
     * runnables posted to the main looper.
     */
    static final WeakHashMap<WebView, Boolean> refreshed =
        new WeakHashMap<>();

    @Override public boolean onCreate() {
        Context c = getContext();
        // A failed snapshot or restore must not stop the provider from starting, so the error is
        // only recorded.
        try {
            Snapshot.prepare(c);
        } catch (Exception e) {
            try {
                // Writes the exception's class name to error.txt in the same ya5-rollback folder
                // that Snapshot.dir uses, overwriting any earlier note. Any failure while writing
                // it is swallowed as well.
                File f = new File(
                    c.getNoBackupFilesDir(), "ya5-rollback");
                f.mkdirs();
                try (FileOutputStream o =
                         new FileOutputStream(new File(f, "error.txt"))) {
                    o.write(("Sicherung fehlgeschlagen: " +
                        e.getClass().getSimpleName())
                        .getBytes("UTF-8"));
                }
            } catch (Exception ignored) {}
        }
        // These callbacks see every activity of the application created after this point.
        Application app =
            (Application) c.getApplicationContext();
        app.registerActivityLifecycleCallbacks(
            new Application.ActivityLifecycleCallbacks() {
                // At creation and start the tree may not yet contain WebViews or URLs, which is
                // why attach also runs later after resume.
                @Override public void onActivityCreated(
                        Activity a, Bundle b) {
                    attach(a,
                        a.getWindow().getDecorView());
                }
                @Override public void onActivityStarted(Activity a) {
                    attach(a,
                        a.getWindow().getDecorView());
                }
                @Override public void onActivityResumed(Activity a) {
                    // The backup screen builds its views without a WebView, so it is skipped.
                    if (a instanceof BackupActivity) return;
                    Handler h = new Handler(
                        Looper.getMainLooper());
                    // Three passes, at 0, 400 and 1400 ms, catch WebViews whose URL is still null
                    // right after resume. The isDestroyed check avoids walking a torn-down window.
                    // Every resume schedules its own three passes.
                    for (int d : new int[]{0, 400, 1400}) {
                        h.postDelayed(() -> {
                            if (!a.isDestroyed())
                                attach(a,
                                    a.getWindow().getDecorView());
                        }, d);
                    }
                }
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivitySaveInstanceState(
                        Activity a, Bundle b) {}
                @Override public void onActivityDestroyed(Activity a) {}
            });
        return true;
    }

    /**
     * Walks the view tree depth first. A WebView is handled itself and, being a ViewGroup, its
     * children are then walked too.
     */
    static void attach(Activity a, View v) {
        if (v instanceof WebView) {
            WebView w = (WebView) v;
            String u = w.getUrl();
            // Only pages under the listed prefixes get the bridges. A WebView with no URL yet is
            // passed over until a later pass.
            if (u != null && (
                    u.startsWith("https://chrono.local/assets/") ||
                    u.startsWith("file:///android_asset/") ||
                    u.startsWith("https://appassets.androidplatform.net/") ||
                    u.startsWith("https://ya5-cal.sample-host.example/") ||
                    u.startsWith("https://ya5-mail.sample-host.example/"))) {
                // The bridges are added again on every pass. Page script can see an object added
                // with addJavascriptInterface only from the next page load on.
                w.addJavascriptInterface(
                    new Bridge(a), "YA5Backup");
                w.addJavascriptInterface(
                    new ThemeBridge(a), "YA5Design");
                // Reloads each WebView at most once, because either the marker parameter or an
                // entry in refreshed blocks further reloads. For example, page.html becomes
                // page.html?ya5ui=111, page.html?a=1 becomes page.html?a=1&ya5ui=111, and
                // page.html#/week becomes page.html?ya5ui=111#/week, so the page really reloads.
                if (!u.contains("ya5ui=111") &&
                        !refreshed.containsKey(w)) {
                    refreshed.put(w, true);
                    // Caching is turned off for this WebView before the reload and stays off
                    // afterwards.
                    w.getSettings().setCacheMode(
                        WebSettings.LOAD_NO_CACHE);
                    int hash = u.indexOf('#');
                    String base = hash < 0 ? u : u.substring(0, hash);
                    w.loadUrl(base +
                        (base.contains("?") ? "&" : "?") +
                        "ya5ui=111" + u.substring(base.length()));
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                attach(a, g.getChildAt(i));
        }
    }

    /**
     * The provider exposes no data. These stubs fill in ContentProvider's abstract methods and
     * return empty results.
     */
    @Override public Cursor query(Uri u, String[] p, String s,
            String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) {
        return null;
    }
    @Override public int delete(Uri u, String s, String[] a) {
        return 0;
    }
    @Override public int update(Uri u, ContentValues v, String s,
            String[] a) { return 0; }

    /**
     * Exposed to page script as YA5Backup. The weak reference keeps a WebView that holds this
     * bridge from also keeping the activity alive.
     */
    static final class Bridge {
        final WeakReference<Activity> ref;
        Bridge(Activity a) { ref = new WeakReference<>(a); }
        @JavascriptInterface
        public void open() {
            Activity a = ref.get();
            // JavaScript interface calls arrive off the UI thread, so the launch is posted to it.
            // If the activity has already been collected, the call does nothing.
            if (a != null) a.runOnUiThread(() ->
                BackupActivity.open(a));
        }
    }

    /**
     * Follows the same pattern as Bridge, but is exposed as YA5Design and opens DesignMenu.
     */
    static final class ThemeBridge {
        final WeakReference<Activity> ref;
        ThemeBridge(Activity a) { ref = new WeakReference<>(a); }
        @JavascriptInterface
        public void open() {
            Activity a = ref.get();
            if (a != null) a.runOnUiThread(() ->
                DesignMenu.open(a));
        }
    }
}
