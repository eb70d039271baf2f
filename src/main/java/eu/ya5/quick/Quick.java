/*
 * What the widgets know of this app: its configuration (the browser activity, the actions a widget
 * offers and their icons), the WebView on a screen, and the intent that opens the browser at an
 * action. MainActivity reads the action from the extra "quick".
 */
package eu.ya5.quick;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import eu.ya5.browser.R;

public final class Quick {
    public static final String EXTRA = "quick";
    static final String MAIN = "eu.ya5.browser.MainActivity";

    /**
     * Builds the configuration afresh on each call. The actions and icons arrays are paired by
     * index, so both must keep the same length and order. Any exception leaves config empty,
     * because the action list is finished before the first key is put.
     */
    public static JSONObject config(Context c) {
        JSONObject config = new JSONObject();
        try {
            String[][] actions = {{"search", "Suchen", "Suche"}, {"private", "Privater Tab", "Privat"}, {"favorites", "Favoriten", "Favoriten"}, {"history", "Verlauf", "Verlauf"}, {"downloads", "Downloads", "Downloads"}};
            int[] icons = {R.drawable.yw2_search, R.drawable.yw2_private, R.drawable.yw2_favorite, R.drawable.yw2_history, R.drawable.yw2_download};
            JSONArray list = new JSONArray();
            for (int i = 0; i < actions.length; i++) list.put(new JSONObject().put("id", actions[i][0]).put("label", actions[i][1]).put("short", actions[i][2]).put("iconRes", icons[i]));
            // launcher joins package name and activity class with a slash, so for a package p it
            // reads p/eu.ya5.browser.MainActivity.
            config.put("main", MAIN).put("appKey", "WEB").put("actions", list).put("homeIcon", R.mipmap.ic_launcher)
                .put("title", "YA5 WEB").put("description", "Suchen, Favoriten und Verlauf direkt erreichen.")
                .put("widgetTitle", "YA5 WEB").put("widgetDetail", "Deine Seiten").put("launcher", c.getPackageName() + "/" + MAIN);
        } catch (Exception ignored) { }
        return config;
    }

    /**
     * Depth-first search in child order: the root itself if it is a WebView, else the first
     * WebView found under it, else null.
     */
    public static WebView web(View root) {
        if (root instanceof WebView) return (WebView) root;
        if (root instanceof ViewGroup) { ViewGroup group = (ViewGroup) root; for (int i = 0; i < group.getChildCount(); i++) { WebView found = web(group.getChildAt(i)); if (found != null) return found; } }
        return null;
    }

    public static PendingIntent pending(Context c, String id) {
        // The ya5-quick:<id> data makes the intents of different actions unequal for PendingIntent
        // matching, even when their request codes collide.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("ya5-quick:" + id)).setClassName(c, MAIN).putExtra(EXTRA, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code id.hashCode() keeps one PendingIntent per action, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        return PendingIntent.getActivity(c, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Quick() { }
}
