/*
 * Styles the app's activities with a shared design policy through activity lifecycle callbacks
 * that install registers once. On resume, refresh reads the newest policy on a background thread.
 * Back on the main thread it writes the policy into the activity's own preferences by reflection,
 * calls that activity's redraw methods, and walks the view tree to style tagged buttons and push
 * the policy into internal WebViews. The applied map holds each activity's last policy JSON
 * string, and the layout listener, dialogs and web polling re-parse it.
 */
package eu.ya5.design;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import eu.ya5.backup.BackupActivity;
import eu.ya5.catalog.R;
import eu.ya5.catalog.Ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DesignRuntime implements Application.ActivityLifecycleCallbacks {
    /**
     * Set once the callbacks and observer are registered, so later install calls do nothing; it
     * stays false if the application context is not an Application.
     */
    static boolean installed;
    /**
     * Activities between resume and pause; content changes refresh only these.
     */
    static final WeakHashMap<Activity, Boolean> live = new WeakHashMap<>();
    /**
     * Last policy string per activity; an equal string skips the preference writes and redraw
     * calls, and it is cleared on destroy.
     */
    static final WeakHashMap<Activity, String> applied = new WeakHashMap<>();
    static final WeakHashMap<View, Boolean> hooked = new WeakHashMap<>();
    static final WeakHashMap<Activity, ViewTreeObserver.OnGlobalLayoutListener> observers = new WeakHashMap<>();
    static final WeakHashMap<View, Boolean> touched = new WeakHashMap<>(),symbols = new WeakHashMap<>();
    static final WeakHashMap<WebView, Boolean> webReady = new WeakHashMap<>();
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so policy reads run one at a time in submission order.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    public static void initialize(Activity activity) { install(activity); }

    public static void install(Context context) {
        if (installed) return;
        Context app = context.getApplicationContext();
        if (!(app instanceof Application)) return;
        installed = true;
        ((Application) app).registerActivityLifecycleCallbacks(new DesignRuntime());
        // A change notified under this app's design URI, or any descendant URI, refreshes each
        // live activity, iterating over a copied snapshot of the key set.
        app.getContentResolver().registerContentObserver(Uri.parse("content://" + app.getPackageName() + ".ya5design"), true,
                new ContentObserver(UI) { @Override public void onChange(boolean s) {
                    for (Activity a : new ArrayList<>(live.keySet())) refresh(a);
                }});
    }

    /**
     * Any value other than teal, violet or rose, including a missing key, gives the blue default;
     * for example "violet" gives 0xFFC0A5FF.
     */
    static int accent(JSONObject policy) {
        String v = policy.optString("accent", "blue");
        return "teal".equals(v) ? 0xFF64D8CF : "violet".equals(v) ? 0xFFC0A5FF : "rose".equals(v) ? 0xFFFFADC4 : 0xFF70B2FF;
    }
    /**
     * Searches the class and then each superclass for the named field; a null object, an absent
     * field or a read failure gives null.
     */
    static Object field(Object o,String n){ if(o==null)return null;Class<?>c=o.getClass();while(c!=null){try{Field f=c.getDeclaredField(n);f.setAccessible(true);return f.get(o);}catch(Exception e){c=c.getSuperclass();}}return null;}
    /**
     * Same superclass search for a no-argument method; returns false on a null object or an absent
     * method, or if the found method throws.
     */
    static boolean invoke(Object o,String n){if(o==null)return false;Class<?>c=o.getClass();while(c!=null){try{Method m=c.getDeclaredMethod(n);m.setAccessible(true);m.invoke(o);return true;}catch(NoSuchMethodException e){c=c.getSuperclass();}catch(Exception e){return false;}}return false;}
    /**
     * Light for "light", or for "auto" when the night-mode bits are not night-yes; "dark", empty
     * or other values give false.
     */
    static boolean light(Activity a,JSONObject p){String b=p.optString("brightness");return "light".equals(b)||("auto".equals(b)&&(a.getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES);}
    /**
     * The policy read runs on IO because DesignStore.latest calls other apps' providers; if
     * DesignPolicy.forApp returns null, the defaults with brightness forced to dark are used.
     */
    public static void refresh(Activity activity) {
        if (activity instanceof DesignActivity || activity instanceof BackupActivity) return;
        IO.execute(() -> {
            JSONObject p = DesignPolicy.forApp(DesignStore.latest(activity, DesignStore.apps(activity)), activity.getPackageName());
            if (p == null) { p = DesignPolicy.defaults(); try { p.put("brightness","dark"); } catch (Exception ignored) {} }
            JSONObject fp = p;
            activity.runOnUiThread(() -> {
                // The activity may be destroyed while the policy is read, so the UI step stops
                // there.
                if (activity.isDestroyed()) return;
                String key = fp.toString();
                // Only a changed policy string rewrites prefs and redraws; an unchanged one on
                // resume still runs the web and button passes below.
                if (!key.equals(applied.get(activity))) {
                    applied.put(activity, key);
                    // Nothing runs without a SharedPreferences field named prefs; opacity defaults
                    // to 82 and size to 100. A skin field leads to loadSpec then redrawAppearance;
                    // otherwise two named packages get their own method calls.
                    Object prefs=field(activity,"prefs");if(prefs instanceof SharedPreferences){SharedPreferences.Editor e=((SharedPreferences)prefs).edit();e.putString("layout",fp.optString("layout")).putString("brightness",fp.optString("brightness")).putBoolean("light",light(activity,fp)).putInt("opacity",fp.optInt("opacity",82)).putString("accent",fp.optString("accent")).putInt("size",fp.optInt("size",100));if(activity.getPackageName().equals("eu.ya5.browser")||activity.getPackageName().equals("eu.ya5.tv"))e.putString("theme",light(activity,fp)?"light":"dark");e.apply();Object skin=field(activity,"skin");if(skin!=null){invoke(skin,"loadSpec");invoke(activity,"redrawAppearance");}else if(activity.getPackageName().equals("eu.ya5.browser"))invoke(activity,"applySharedDesign");else if(activity.getPackageName().equals("eu.ya5.tv")){invoke(activity,"applyTheme");invoke(activity,"drawShell");invoke(activity,"renderChannels");invoke(activity,"renderContent");}}
                }
                // This package gets the policy object on every refresh, not only on change, and
                // failures are ignored.
                if(activity.getPackageName().equals("eu.ya5.widgets")){try{activity.getClass().getDeclaredMethod("applySharedDesign",JSONObject.class).invoke(activity,fp);}catch(Exception ignored){}}
                applyWeb(activity,activity.getWindow().getDecorView(),fp);
                decorate(activity, activity.getWindow().getDecorView(), fp);
            });
        });
    }
    /**
     * The window.YA5Uniform guard makes the call a no-op until the page script has defined it; a
     * null policy is passed as JSON null.
     */
    static void applyWeb(Activity activity,View root,JSONObject policy){if(root instanceof WebView){WebView w=(WebView)root;if(internal(activity,w))w.evaluateJavascript("window.YA5Uniform&&YA5Uniform.apply("+(policy==null?"null":policy.toString())+")",null);}if(root instanceof ViewGroup){ViewGroup g=(ViewGroup)root;for(int i=0;i<g.getChildCount();i++)applyWeb(activity,g.getChildAt(i),policy);}}
    /**
     * A null URL is never internal; otherwise the URL must start with one of the fixed origins
     * listed.
     */
    static boolean internal(Activity activity,WebView w){String u=w.getUrl();return u!=null&&(u.startsWith("file:///android_asset/")||u.startsWith("https://appassets.androidplatform.net/")||u.startsWith("https://chrono.local/assets/")||u.startsWith("https://mail.app.example/")||u.startsWith("https://calendar.app.example/"));}
    /**
     * Any failure, such as a missing asset, yields an empty string.
     */
    static String script(Activity a){try{InputStream in=a.getAssets().open("ya5-shared-design.js");ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]d=new byte[4096];int n;while((n=in.read(d))!=-1)o.write(d,0,n);in.close();return new String(o.toByteArray(),"UTF-8");}catch(Exception e){return "";}}

    static void decorate(Activity activity, View root, JSONObject policy) {
        if (root instanceof Button && policy != null) {
            // The first tag holds the button's style name; the second stores that name plus the
            // policy string, so a button is restyled only when either changes.
            Button b = (Button) root; Object t = b.getTag(R.id.eu_ya5_catalog_tag); String key = String.valueOf(t) + policy.toString();
            // Text size scales 15 by the size percent, so size 120 gives 18.
            if (t instanceof String && !key.equals(b.getTag(R.id.eu_ya5_catalog_tag_applied))) { b.setTag(R.id.eu_ya5_catalog_tag_applied, key); Ui.decorate(b, (String) t, light(activity, policy) ? 0xFF182D47 : 0xFFEDF4FC, accent(policy)); b.setTextSize(policy.optInt("size", 100) * 15 / 100f); }
        }
        // Each internal WebView gets the bridge and polling only once, tracked in webReady; a
        // WebView's children are not walked.
        if (root instanceof WebView) { WebView web = (WebView) root; if (internal(activity, web) && !webReady.containsKey(web)) { webReady.put(web, true); web.addJavascriptInterface(new Bridge(activity), "YA5Design"); poll(activity, web, "", policy, 0); } return; }
        if (root instanceof ViewGroup) { ViewGroup g = (ViewGroup) root; for (int i = 0; i < g.getChildCount(); i++) decorate(activity, g.getChildAt(i), policy); }
    }

    /**
     * Appending stops once the text reaches 150 characters, though the last child appended can
     * carry it past that.
     */
    static String labels(View v) { if (v instanceof TextView) return ((TextView) v).getText().toString().trim(); StringBuilder sb = new StringBuilder(); if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i=0; i<g.getChildCount() && sb.length()<150; i++) sb.append(labels(g.getChildAt(i))); } return sb.toString(); }

    static void dialogs(Activity activity) {
        Object skin = field(activity, "skin"); Object d = field(skin, "dialog");
        // With no applied policy, decorate gets null, so only WebView handling applies, since
        // button styling needs a policy.
        if (d instanceof Dialog && ((Dialog) d).isShowing()) { Window w = ((Dialog) d).getWindow(); if (w != null) { JSONObject policy = null; try { String key = applied.get(activity); if (key != null) policy = new JSONObject(key); } catch (Exception ignored) {} decorate(activity, w.getDecorView(), policy); } }
    }

    /**
     * Checks every 200 ms, at most 30 times, whether the page defines window.YA5Uniform, pushing
     * the policy each time it does so reloaded pages get it too. It stops early once the activity
     * is destroyed or the URL leaves the internal origins.
     */
    static void poll(Activity activity, WebView web, String key, JSONObject policy, int count) {
        if (activity.isDestroyed() || count >= 30) return;
        UI.postDelayed(() -> {
            if (!internal(activity, web)) return;
            web.evaluateJavascript("!!window.YA5Uniform", value -> {
                if ("true".equals(value)) {
                    // The applied string is re-parsed so a policy changed since polling began wins
                    // over the one passed in.
                    JSONObject current = policy; try { String k=applied.get(activity); if(k!=null)current=new JSONObject(k);}catch(Exception ignored){}
                    if(current!=null)applyWeb(activity,web,current);
                }
                poll(activity, web, key, policy, count + 1);
            });
        }, 200);
    }
    /**
     * The listener re-decorates the whole decor view on each layout pass so later-added views are
     * styled; before the first refresh the policy is null. It is kept in observers so destroy can
     * remove it.
     */
    @Override public void onActivityCreated(Activity a, Bundle b) { if (a instanceof DesignActivity) return; View root=a.getWindow().getDecorView();ViewTreeObserver.OnGlobalLayoutListener l=()->{JSONObject p=null;try{String k=applied.get(a);if(k!=null)p=new JSONObject(k);}catch(Exception e){}decorate(a,root,p);};observers.put(a,l);root.getViewTreeObserver().addOnGlobalLayoutListener(l);}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityResumed(Activity a) { live.put(a, true); refresh(a); }
    @Override public void onActivityPaused(Activity a) { live.remove(a); }
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    /**
     * Removes the listener and the applied string so neither outlives the activity.
     */
    @Override public void onActivityDestroyed(Activity a) { ViewTreeObserver.OnGlobalLayoutListener l=observers.remove(a);if(l!=null)a.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(l);applied.remove(a); }

    /**
     * Holds the activity weakly so the page does not keep it alive; open hops to the UI thread
     * because JavaScript interface calls arrive off the main thread.
     */
    static class Bridge {
        WeakReference<Activity> activityRef;
        Bridge(Activity a) { activityRef = new WeakReference<>(a); }
        @JavascriptInterface public void open() { Activity a = activityRef.get(); if (a != null) a.runOnUiThread(() -> DesignMenu.open(a)); }
    }
}
