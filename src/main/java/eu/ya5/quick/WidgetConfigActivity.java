/*
 * Lets the user set a home-screen widget's look and main action, either for an existing widget id
 * or for a new widget to be pinned. onCreate loads the variant and settings and builds the form in
 * code. Each control writes into the shared settings object through put and then calls render to
 * redraw the live preview. save either stores the settings under the existing id and returns
 * RESULT_OK, or parks them under a random token for WidgetPinReceiver and asks the launcher to pin
 * the widget.
 */
package eu.ya5.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public final class WidgetConfigActivity extends Activity {
    /**
     * widget is INVALID_APPWIDGET_ID when the screen was opened to create a new widget; variant
     * indexes WidgetPolicy.SIZES and NAMES; settings is the JSON every control edits.
     */
    int widget, variant; boolean editing; JSONObject settings;
    /**
     * previewWidth is in dp and is reused by every render call.
     */
    FrameLayout preview; TextView opacityLabel; int previewWidth;
    /**
     * Converts dp to pixels with rounding, e.g. 20 dp at density 2.625 gives 52.5, rounded to 53
     * px.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    TextView text(String s, int sp) { TextView t = new TextView(this); t.setText(s); t.setTextColor(0xffeef5fc); t.setTextSize(sp); t.setPadding(0, dp(10), 0, dp(8)); return t; }
    @Override public void onCreate(Bundle b) {
        // The result is set to cancelled first, so backing out or any early finish tells the
        // widget host that setup did not complete.
        super.onCreate(b); setResult(RESULT_CANCELED); widget = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID); editing = getIntent().getBooleanExtra("editing", false);
        // A widget id that is not bound to a provider of this package ends the screen at once.
        if (widget != AppWidgetManager.INVALID_APPWIDGET_ID) { AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widget); if (info == null || !getPackageName().equals(info.provider.getPackageName())) { finish(); return; } }
        // Without a widget id the variant comes from the extra, default 4, clamped to 0..5 so it
        // can index SIZES and NAMES; with an id it is read from the widget itself.
        variant = widget == AppWidgetManager.INVALID_APPWIDGET_ID ? WidgetPolicy.clamp(getIntent().getIntExtra("variant", 4), 0, WidgetPolicy.SIZES.length - 1) : WidgetRenderer.variant(this, widget);
        settings = widget == AppWidgetManager.INVALID_APPWIDGET_ID ? WidgetOptions.defaults(this) : WidgetOptions.load(this, widget);
        // After recreation the options saved by onSaveInstanceState replace the loaded ones; if
        // parsing fails, the loaded settings stay.
        if (b != null) try { settings = new JSONObject(b.getString("options")); } catch (Exception ignored) {}
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(0xff0d192a);
        // The insets listener replaces the initial 24 dp top and bottom padding with 20 dp plus
        // the system window insets.
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(20), dp(24), dp(20), dp(24)); scroll.addView(form); setContentView(scroll); form.setOnApplyWindowInsetsListener((v, i) -> { form.setPadding(dp(20) + i.getSystemWindowInsetLeft(), dp(20) + i.getSystemWindowInsetTop(), dp(20) + i.getSystemWindowInsetRight(), dp(20) + i.getSystemWindowInsetBottom()); return i; });
        form.addView(text(Quick.config(this).optString("title") + " · " + WidgetPolicy.NAMES[variant], 22));
        // Preview width in dp is the variant's width, capped at the screen width in dp minus 40
        // and never below 72. For example, variant 4 (332 dp) on a 1080 px screen at density
        // 2.625: 1080/2.625 - 40 = 371, so 332 dp.
        preview = new FrameLayout(this); int hostWidth = getResources().getDisplayMetrics().widthPixels; previewWidth = Math.max(72, Math.min(WidgetPolicy.SIZES[variant][0], (int) (hostWidth / getResources().getDisplayMetrics().density) - 40)); LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(dp(previewWidth), dp(WidgetPolicy.SIZES[variant][1])); form.addView(preview, hp);
        // Radio ids are 100 plus the theme index, so a stored theme checks the matching button and
        // the listener gets the index back by subtracting 100.
        form.addView(text("Glasdarstellung", 17)); RadioGroup rg = new RadioGroup(this); String[] themes = {"Nachtglas","Eisglas","Perlglas"}; for (int i = 0; i < 3; i++) { RadioButton r = new RadioButton(this); r.setId(100 + i); r.setText(themes[i]); r.setTextColor(0xffffffff); rg.addView(r); } rg.check(100 + settings.optInt("theme")); rg.setOnCheckedChangeListener((g, id) -> { put("theme", id - 100); render(); }); form.addView(rg);
        // Five opacity steps, 0..4, default 3; the label text is filled in by render.
        opacityLabel = text("", 15); form.addView(opacityLabel); SeekBar seek = new SeekBar(this); seek.setMax(4); seek.setProgress(settings.optInt("opacity", 3)); seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar sb, int p, boolean u) { put("opacity", p); render(); } public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} }); form.addView(seek);
        // Ids are 200 plus the index into actionItems. Because the home action is skipped, ids can
        // have gaps but still map back to the right entry, and the bounds check guards that
        // mapping.
        form.addView(text("Wichtigste Aktion", 17)); RadioGroup primaryGroup = new RadioGroup(this); ArrayList<JSONObject> actionItems = WidgetRenderer.actions(this, settings); for (int i = 0; i < actionItems.size(); i++) { JSONObject a = actionItems.get(i); if (a.optString("id").equals("home")) continue; RadioButton r = new RadioButton(this); r.setId(200 + i); r.setText(a.optString("label")); r.setTextColor(0xffffffff); primaryGroup.addView(r); if (a.optString("id").equals(settings.optString("primary"))) r.setChecked(true); } primaryGroup.setOnCheckedChangeListener((g, id) -> { int i = id - 200; if (i >= 0 && i < actionItems.size()) { put("primary", actionItems.get(i).optString("id")); render(); } }); form.addView(primaryGroup);
        // The checkbox appears only for the MAIL and CAL app keys, whose widget text lists
        // senders, subjects or event titles when private is true.
        String appKey = Quick.config(this).optString("appKey"); if (appKey.equals("MAIL") || appKey.equals("CAL")) { CheckBox priv = new CheckBox(this); priv.setText("Absender / Betreff bzw. Termintitel im Widget anzeigen"); priv.setTextColor(0xffffffff); priv.setChecked(settings.optBoolean("private")); priv.setOnCheckedChangeListener((b2, v) -> { put("private", v); render(); }); form.addView(priv); }
        Button save = new Button(this); save.setText(widget != AppWidgetManager.INVALID_APPWIDGET_ID ? "Widget speichern" : "Zum Startbildschirm hinzufügen"); save.setOnClickListener(v -> save()); form.addView(save); Button cancel = new Button(this); cancel.setText("Abbrechen"); cancel.setOnClickListener(v -> finish()); form.addView(cancel);
        // The first render comes after every control exists, because render needs both preview and
        // opacityLabel.
        render();
    }
    /**
     * A failed JSON put is ignored and the previous value stays.
     */
    void put(String name, Object value) { try { settings.put(name, value); } catch (Exception ignored) {} }
    /**
     * The RemoteViews are built the same way as for the home screen and inflated into the preview.
     * A clickable overlay on top takes the taps, so the preview's actions do not fire. A render
     * error leaves the preview empty, but the label still updates. Step maps to percent as
     * (step+1)*20, so the default 3 gives 80 %.
     */
    void render() { if (preview == null) return; preview.removeAllViews(); try { RemoteViews rv = WidgetRenderer.render(this, widget, variant, previewWidth, WidgetPolicy.SIZES[variant][1], settings); View v = rv.apply(this, preview); preview.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); View block = new View(this); block.setContentDescription("Widget-Vorschau"); block.setClickable(true); preview.addView(block, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); } catch (Exception ignored) {} opacityLabel.setText("Deckkraft · " + ((settings.optInt("opacity",3)+1)*20) + " %"); }
    /**
     * For an existing id, the options are stored, the widget is redrawn and RESULT_OK carries the
     * id. On API 26+ a new widget's options and a timestamp are committed synchronously under a
     * random token in the same preference file that WidgetOptions.PREF names, so the receiver can
     * find them. The per-token action and request code keep callbacks apart. FLAG_MUTABLE on API
     * 31+ lets the host add the widget id. If the pin request is refused, the entry is removed and
     * a toast is shown; older platforms get a dialog with manual steps.
     */
    void save() { if (widget != AppWidgetManager.INVALID_APPWIDGET_ID) { WidgetOptions.save(this, widget, settings); WidgetRenderer.update(this, widget); setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)); finish(); return; } AppWidgetManager m = AppWidgetManager.getInstance(this); if (Build.VERSION.SDK_INT >= 26 && m.isRequestPinAppWidgetSupported()) { String token = UUID.randomUUID().toString(); try { JSONObject pending = new JSONObject().put("options", settings).put("created", System.currentTimeMillis()); getSharedPreferences(WidgetOptions.PREF, MODE_PRIVATE).edit().putString("pending." + token, pending.toString()).commit(); Intent callback = new Intent(this, WidgetPinReceiver.class).setAction("eu.ya5.WIDGET_PIN." + token).putExtra("token", token); PendingIntent cb = PendingIntent.getBroadcast(this, token.hashCode(), callback, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)); ComponentName provider = new ComponentName(this, WidgetRenderer.TYPES[variant]); if (m.requestPinAppWidget(provider, null, cb)) { finish(); return; } getSharedPreferences(WidgetOptions.PREF, MODE_PRIVATE).edit().remove("pending." + token).apply(); } catch (Exception ignored) {} Toast.makeText(this, "Widget konnte nicht angeheftet werden. Bitte über die Widgets-Auswahl des Startbildschirms hinzufügen.", Toast.LENGTH_LONG).show(); return; } new AlertDialog.Builder(this).setTitle("Über den Startbildschirm hinzufügen").setMessage("Freie Stelle auf dem Startbildschirm gedrückt halten → Widgets → " + Quick.config(this).optString("title") + ". Dort die Variante auswählen und ihre Darstellung einstellen.").setPositiveButton("Verstanden", null).show(); }
    /**
     * Keeps the edited options so that onCreate can restore them after recreation.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putString("options", settings.toString()); }
}
