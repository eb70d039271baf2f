/*
 * Tracks the foreground activity and attaches a RemoteHelpMonitor to its largest visible WebView,
 * supplying a callback that classifies the current layer by reading activity fields reflectively.
 * On resume it stops the previous monitor, publishes a blank page context and waits 150 ms before
 * looking for a WebView. Pausing the owner stops the monitor, and destroying the monitored
 * activity stops and clears it. install registers these callbacks at most once per process.
 */
package eu.ya5.remote;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;

public final class RemoteHelpLifecycle implements Application.ActivityLifecycleCallbacks {
    static boolean installed;
    Activity owner;
    RemoteHelpMonitor monitor;

    /**
     * The flag is set only after registration succeeds, so a context without an Application leaves
     * it false and a later call can try again.
     */
    public synchronized static void install(Context context) {
        if (installed) return;
        Context app = context.getApplicationContext();
        if (!(app instanceof Application)) return;
        ((Application) app).registerActivityLifecycleCallbacks(new RemoteHelpLifecycle());
        installed = true;
    }

    /**
     * Walks up the class hierarchy, so private fields declared in superclasses are found; it
     * returns null when no class has the field, access fails, or the value itself is null.
     */
    static Object field(Activity activity, String name) {
        Class<?> type = activity.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(activity);
            } catch (Exception ignored) {
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Checks run in priority order: a PrivateActivity counts as private in any package, other
     * packages count as page, and inside the browser a non-Browser section counts as files before
     * controls and pointer mode are considered.
     */
    static String layer(Activity activity, WebView view) {
        if (activity.getClass().getName().contains("PrivateActivity")) return "private";
        if (!activity.getPackageName().equals("eu.ya5.browser")) return "page";
        Object section = field(activity, "section");
        if (section != null && !section.equals("Browser")) return "files";
        if (Boolean.TRUE.equals(field(activity, "controlsVisible")) && !view.hasFocus()) {
            return "browser";
        }
        return Boolean.TRUE.equals(field(activity, "pointerMode")) ? "pointer" : "page";
    }

    /**
     * Depth-first search that prunes invisible subtrees and keeps the WebView with the largest
     * width times height, where the first one found wins a tie.
     */
    static WebView largest(View root) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof WebView) return (WebView) root;
        if (!(root instanceof ViewGroup)) return null;
        WebView best = null;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            WebView child = largest(group.getChildAt(i));
            if (child != null && (best == null || child.getWidth() * child.getHeight()
                    > best.getWidth() * best.getHeight())) best = child;
        }
        return best;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (monitor != null) monitor.stop();
        owner = activity;
        // The blank context stays published until the monitor for the new activity reports.
        RemoteHelpContext.publish("", "page", "page");
        // The delay lets the resumed window lay out first, since largest compares measured sizes.
        activity.getWindow().getDecorView().postDelayed(() -> {
            // Gives up if another activity became the owner in the meantime or this one is
            // finishing.
            if (owner != activity || activity.isFinishing()) return;
            WebView view = largest(activity.getWindow().getDecorView());
            if (view == null) return;
            // A pause and resume within the delay leaves two lookups; the later one replaces the
            // monitor the earlier one started.
            if (monitor != null) monitor.stop();
            // The layer is passed as a callback, so it is recomputed whenever the monitor asks for
            // it rather than fixed now.
            monitor = new RemoteHelpMonitor(activity, view,
                    () -> layer(activity, view));
            monitor.start();
        }, 150);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause from any activity other than the current owner is ignored.
        if (owner == activity) {
            if (monitor != null) monitor.stop();
            owner = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the activity the monitor is attached to tears it down; other destroyed activities
        // leave it running.
        if (monitor != null && monitor.activity == activity) {
            monitor.stop();
            monitor.clear();
            owner = null;
            monitor = null;
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle b) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle o) {
    }
}
