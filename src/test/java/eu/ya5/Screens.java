package eu.ya5;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Test helpers: starting the app the way the launcher does and reading or tapping what shows. */
public final class Screens {
    /** Resolves the manifest's launcher activity and starts it with its Application. */
    public static Activity launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("no launcher activity");
        Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, main.setClassName(app, type.getName())).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    public static void idle() { ShadowLooper.idleMainLooper(); }

    /** Lets background work (design store, downloads) finish and its results reach the screen. */
    public static void settle() { for (int i = 0; i < 15; i++) { try { Thread.sleep(20); } catch (InterruptedException e) { return; } idle(); } }

    /** Every text on screen, in order, including empty-text buttons' descriptions. */
    public static List<String> texts(View view) {
        ArrayList<String> out = new ArrayList<>(); collect(view, out); return out;
    }
    static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) { CharSequence t = ((TextView) view).getText(); out.add(t.length() > 0 ? t.toString() : ((TextView) view).getHint() != null ? ((TextView) view).getHint().toString() : String.valueOf(view.getContentDescription())); }
        else if (view.getContentDescription() != null) out.add(view.getContentDescription().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view.getContentDescription() != null && view.getContentDescription().toString().equals(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View hit = find(((ViewGroup) view).getChildAt(i), text); if (hit != null) return hit; }
        return null;
    }

    /** Reaches the app's data folder through a link, as the platform's /data/user/0 does. */
    public static void linkDataDir(android.content.Context c) throws Exception {
        java.io.File link = new java.io.File(java.nio.file.Files.createTempDirectory("user").toFile(), "0");
        java.nio.file.Files.createSymbolicLink(link.toPath(), new java.io.File(c.getApplicationInfo().dataDir).toPath());
        c.getApplicationInfo().dataDir = link.getPath();
    }

    public static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** Taps the entry of the newest dialog whose text starts with the given words. */
    public static void tap(String text) {
        Dialog d = dialog(); View hit = d == null ? null : find(d.getWindow().getDecorView(), text);
        if (hit == null) throw new AssertionError("'" + text + "' not in " + (d == null ? "no dialog" : texts(d.getWindow().getDecorView())));
        hit.performClick(); idle();
    }

    private Screens() { }
}
