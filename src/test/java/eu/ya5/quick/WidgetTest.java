/*
 * Robolectric tests for six home-screen widget providers, run against the shadow AppWidgetManager.
 * place() creates a widget for one variant with its layout, registers provider info for the id and
 * calls onUpdate, so that the drawn RemoteViews can be read back as visible texts. resize() pushes
 * new size options and calls onAppWidgetOptionsChanged the way a launcher would. The tests then
 * check labels at various widths, a tap that opens the browser, the config screen saving a theme,
 * and pending pin options that are applied by token only while they are fresh.
 */
package eu.ya5.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import eu.ya5.Screens;
import eu.ya5.browser.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The six home-screen widgets: drawn with real actions, resized, configured, pinned, tapped. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    final Context app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    final ShadowAppWidgetManager widgets = shadowOf(manager);

    int place(int variant) throws Exception {
        // Indexed by variant, so this order must match WidgetRenderer.TYPES; only variants 0 to 5
        // exist.
        int[] layouts = {R.layout.yw2_mini, R.layout.yw2_duo, R.layout.yw2_bar, R.layout.yw2_grid, R.layout.yw2_panel, R.layout.yw2_detail};
        // asSubclass throws ClassCastException if a TYPES entry is not an ActionWidget.
        Class<? extends ActionWidget> type = WidgetRenderer.TYPES[variant].asSubclass(ActionWidget.class);
        int id = widgets.createWidget(type, layouts[variant]);
        // Gives the id provider info whose ComponentName points at the variant's class, as a real
        // launcher bind would.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo(); info.provider = new ComponentName(app, type); widgets.putWidgetInfo(id, info);
        // A fresh provider instance draws the id, and the result lands in the shadow manager's
        // view for that id.
        type.getDeclaredConstructor().newInstance().onUpdate(app, manager, new int[]{id});
        return id;
    }

    @Test public void everyVariantDrawsItsActionsAndFollowsResizing() throws Exception {
        // Variants 3 and up are also expected to show the "YA5 WEB" title, and every variant must
        // keep "Suche" even at 80x60.
        for (int variant = 0; variant < 6; variant++) {
            int id = place(variant);
            String shown = Screens.texts(widgets.getViewFor(id)).toString();
            assertTrue(variant + " " + shown, shown.contains("Suche"));
            if (variant >= 3) assertTrue(variant + " " + shown, shown.contains("YA5 WEB"));
            assertTrue(resize(variant, id, 80, 60).toString().contains("Suche"));
        }
    }

    java.util.List<String> resize(int variant, int id, int width, int height) throws Exception {
        // Min and max are set equal so the provider sees one exact size in dp rather than a range.
        Bundle size = new Bundle(); size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width); size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height); size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        manager.updateAppWidgetOptions(id, size);
        // Storing the options alone redraws nothing, so the provider callback is invoked by hand
        // with the same bundle.
        WidgetRenderer.TYPES[variant].asSubclass(ActionWidget.class).getDeclaredConstructor().newInstance().onAppWidgetOptionsChanged(app, manager, id, size);
        return Screens.texts(widgets.getViewFor(id));
    }

    @Test public void actionsAndLabelsFitTheWidgetsWidth() throws Exception {
        int grid = place(3);
        // The "Verlauf" label appears somewhere between 164 and 200 wide at the same height.
        assertFalse(resize(3, grid, 164, 188).contains("Verlauf"));
        assertTrue(resize(3, grid, 200, 188).contains("Verlauf"));
        int mini = place(0);
        assertTrue(resize(0, mini, 100, 60).contains("Suche"));
        // Both sizes cover the same area (6000), so only width decides whether "Suche" fits: 100
        // wide shows it, 60 wide hides it.
        assertFalse(resize(0, mini, 60, 100).contains("Suche"));
    }

    @Test public void tappingAnActionOpensTheBrowserThere() throws Exception {
        int id = place(4);
        // The click fires the view's pending intent, which Robolectric records as a started
        // activity on the application.
        Screens.find(widgets.getViewFor(id), "Favoriten").performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent names the tapped action under Quick.EXTRA as the key "favorites".
        assertEquals("favorites", open.getStringExtra(Quick.EXTRA));
        // Starting MainActivity with that intent should open the favorites dialog, which shows a
        // count of 0 in a fresh test app, and register the activity in WidgetData.loops.
        Activity browser = Robolectric.buildActivity(eu.ya5.browser.MainActivity.class, open).setup().get();
        assertTrue(Screens.texts(Screens.dialog().getWindow().getDecorView()).toString().contains("Favoriten · 0"));
        assertTrue(WidgetData.loops.containsKey(browser));
    }

    @Test public void configurationIsSavedForTheWidget() throws Exception {
        int id = place(5);
        // The config screen learns which widget it edits from the standard widget id extra.
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((android.widget.RadioGroup) Screens.find(config.getWindow().getDecorView(), "Perlglas").getParent()).check(102);
        // Saving must report RESULT_OK to the host and persist the chosen theme under this
        // widget's id.
        Screens.find(config.getWindow().getDecorView(), "Widget speichern").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(2, WidgetOptions.load(app, id).optInt("theme"));
    }

    @Test public void pinnedWidgetTakesItsPendingOptionsOnceAndInTime() throws Exception {
        int id = place(3);
        // Two pending entries: "t1" is created now with theme 1, and "old" has a created time of 1
        // ms after the epoch with theme 2. commit() writes them synchronously before the receiver
        // reads.
        app.getSharedPreferences(WidgetOptions.PREF, 0).edit().putString("pending.t1", new JSONObject().put("options", new JSONObject().put("theme", 1)).put("created", System.currentTimeMillis()).toString())
            .putString("pending.old", new JSONObject().put("options", new JSONObject().put("theme", 2)).put("created", 1).toString()).commit();
        new WidgetPinReceiver().onReceive(app, new Intent().putExtra("token", "t1").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals(1, WidgetOptions.load(app, id).optInt("theme"));
        // The "old" entry is past any freshness window, so the theme stays at 1 from "t1" instead
        // of becoming 2.
        new WidgetPinReceiver().onReceive(app, new Intent().putExtra("token", "old").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals(1, WidgetOptions.load(app, id).optInt("theme"));
    }
}
