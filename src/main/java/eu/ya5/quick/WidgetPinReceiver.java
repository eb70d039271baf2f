/*
 * Handles the pin callback that WidgetConfigActivity.save registers: it moves the options parked
 * under the callback's token to the id of the newly pinned widget, then redraws that widget.
 */
package eu.ya5.quick;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class WidgetPinReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        String token = i.getStringExtra("token");
        int widget = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Both the token and the widget id added by the host are required.
        if (token == null || widget == AppWidgetManager.INVALID_APPWIDGET_ID) return;
        SharedPreferences p = c.getSharedPreferences(WidgetOptions.PREF, Context.MODE_PRIVATE);
        String raw = p.getString("pending." + token, null);
        if (raw == null) return;
        // The entry is removed before it is used, so each token is applied at most once.
        p.edit().remove("pending." + token).apply();
        try {
            JSONObject pending = new JSONObject(raw);
            // Parked options older than one hour (3600000 ms) are dropped.
            if (System.currentTimeMillis() - pending.optLong("created") > 3600000L) return;
            WidgetOptions.save(c, widget, pending.getJSONObject("options"));
            WidgetRenderer.update(c, widget);
        } catch (Exception ignored) {}
    }
}
