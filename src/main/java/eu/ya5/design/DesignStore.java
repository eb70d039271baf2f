/*
 * Lists the apps taking part in the shared design and reads or writes the policy through each
 * app's provider call methods. latest keeps the highest revision, and save reports which apps
 * failed.
 */
package eu.ya5.design;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class DesignStore {
    public static class App { public String pkg,name; App(String p,String n){pkg=p;name=n;} }
    /**
     * Starts with the calling app, then adds packages answering the participant intent that
     * DesignProvider.trusted accepts. Keying by package collapses duplicates, and the result is
     * sorted by label ignoring case.
     */
    public static List<App> apps(Context c) {
        LinkedHashMap<String, App> map = new LinkedHashMap<>();
        map.put(c.getPackageName(), new App(c.getPackageName(), c.getApplicationInfo().loadLabel(c.getPackageManager()).toString()));
        Intent i = new Intent(DesignProvider.ACTION);
        for (ResolveInfo r : c.getPackageManager().queryIntentActivities(i, 0)) if (DesignProvider.trusted(c, r.activityInfo.packageName)) map.put(r.activityInfo.packageName, new App(r.activityInfo.packageName, r.activityInfo.applicationInfo.loadLabel(c.getPackageManager()).toString()));
        ArrayList<App> out = new ArrayList<>(map.values()); Collections.sort(out,(a,b)->a.name.compareToIgnoreCase(b.name)); return out;
    }
    static Uri uri(String p){ return Uri.parse("content://" + p + ".ya5design"); }
    /**
     * Starts from the local policy and takes any app's policy reporting protocol 1 with a strictly
     * higher revision, missing counting as 0. Local 4, A 6, B 5 gives A's.
     */
    public static JSONObject latest(Context c,List<App> apps){JSONObject best;try{best=new JSONObject(DesignProvider.prefs(c).getString("policy","{}"));}catch(Exception e){best=new JSONObject();}for(App a:apps){try{Bundle r=c.getContentResolver().call(uri(a.pkg),"read",null,null);if(r==null||r.getInt("protocol")!=1)continue;JSONObject p=new JSONObject(r.getString("policy","{}"));if(p.optLong("revision",0)>best.optLong("revision",0)){DesignPolicy.validate(p);best=p;}}catch(Exception ignored){}}return best;}
    /**
     * Returns comma-joined names of apps whose call threw, returned null or lacked saved true;
     * empty means all succeeded.
     */
    public static String save(Context c,JSONObject p,List<App> apps){ArrayList<String>fail=new ArrayList<>();for(App a:apps){try{Bundle b=new Bundle();b.putString("policy",p.toString());Bundle r=c.getContentResolver().call(uri(a.pkg),"write",null,b);if(r==null||!r.getBoolean("saved"))fail.add(a.name);}catch(Exception e){fail.add(a.name);}}return TextUtils.join(", ",fail);}
}
