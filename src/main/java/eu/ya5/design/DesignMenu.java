/*
 * Shows a dialog for previewing and applying a shared design to this app and other YA5 apps, and
 * offers a direct save path for this app alone. Work that reads or writes the stored policy runs
 * on the single-thread IO executor, and its results are posted back with runOnUiThread. open shows
 * the dialog shell at once and loads the app list and current policy in the background. It then
 * fills the body with controls that edit a JSON draft and redraw the preview through one shared
 * present runnable. Applying hands a copy of the draft to DesignPolicy.apply and DesignStore.save,
 * then calls DesignRuntime.refresh.
 */
package eu.ya5.design;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.ya5.catalog.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DesignMenu {
    /**
     * One worker thread, so tasks submitted here run one at a time in submission order and one
     * save never overlaps another read-modify-write of the policy.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Display names matched by position to DesignPolicy.IDS. Both arrays must keep the same length
     * and order, because the preview indexes NAMES with a position found in IDS.
     */
    static final String[] NAMES = {"YA5 Glas", "YA5 Kompakt", "YA5 Klar", "YA5 Karten", "YA5 Fokus"};

    /**
     * Stores values for this app's package only, since everywhere is false, starting from the
     * latest policy DesignStore finds across the listed apps. Any exception, including
     * DesignPolicy.apply rejecting values that fail its checks, ends the task without a refresh
     * and with a notice, as does a save that names apps it could not write to. The refresh and
     * notice are skipped when the activity was destroyed while the save ran.
     */
    public static void saveBrowser(Activity activity, JSONObject values) {
        IO.execute(() -> {
            try {
                List<DesignStore.App> apps = DesignStore.apps(activity);
                String failed = DesignStore.save(activity, DesignPolicy.apply(DesignStore.latest(activity, apps), values, false,
                        Collections.<String>singletonList(activity.getPackageName()), System.currentTimeMillis()), apps);
                activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed()) DesignRuntime.refresh(activity);
                    if (!activity.isDestroyed() && !failed.isEmpty()) Toast.makeText(activity, "Noch nicht gespeichert: " + failed, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> { if (!activity.isDestroyed()) Toast.makeText(activity, "Übernahme fehlgeschlagen. Bitte erneut versuchen.", Toast.LENGTH_LONG).show(); });
            }
        });
    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation; for example, 18
     * dp at density 2.75 gives 49.5 + 0.5 = 50 px.
     */
    static int dp(Activity activity, int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Light text with 4 dp side padding and 8 dp vertical padding, used for the headings and
     * status lines of the dialog.
     */
    static TextView label(Activity activity, String text, int sizeSp) {
        TextView out = new TextView(activity);
        out.setText(text);
        out.setTextSize(sizeSp);
        out.setTextColor(0xFFEDF5FF);
        out.setPadding(dp(activity, 4), dp(activity, 8), dp(activity, 4), dp(activity, 8));
        return out;
    }

    /**
     * Passes an empty string and a no-op runnable to Ui.button, so callers attach their own click
     * listener. The button is sized full width and 48 dp high, with 6 dp above and below.
     */
    static Button button(Activity activity, String text) {
        Button out = Ui.button(activity, "", text, () -> {});
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 48));
        params.setMargins(0, dp(activity, 6), 0, dp(activity, 6));
        out.setLayoutParams(params);
        return out;
    }

    public static void open(Activity activity) {
        open(activity, null);
    }

    /**
     * closed runs whenever the dialog is dismissed, by the close button or otherwise. Nothing is
     * shown for a finishing activity.
     */
    public static void open(Activity activity, Runnable closed) {
        if (activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18), dp(activity, 12));
        root.setBackground(new Glass(dp(activity, 26), 0xEB101C2B, 0xFF8FCAFF, true));
        LinearLayout header = new LinearLayout(activity);
        header.addView(label(activity, "Design · YA5 Apps", 22), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button close = button(activity, "@back|");
        close.setContentDescription("Design schließen");
        header.addView(close, new LinearLayout.LayoutParams(dp(activity, 52), dp(activity, 52)));
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(header);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button apply = button(activity, "Design übernehmen");
        root.addView(apply);
        TextView status = label(activity, "Apps werden geladen …", 14);
        root.addView(status);
        // Stays disabled until the background load has built the controls, so nothing can be
        // applied before a draft exists.
        apply.setEnabled(false);
        dialog.setContentView(root);
        dialog.setOnDismissListener(value -> { if (closed != null) closed.run(); });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the background of root define the visible
            // shape.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Each side is the smaller of the screen less a margin and a cap; for example, a 1080
            // px wide screen at density 2.75 gives min(1080 − 55, 1485) = 1025 px.
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 20), dp(activity, 540)),
                    Math.min(activity.getResources().getDisplayMetrics().heightPixels - dp(activity, 80), dp(activity, 820)));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // On the IO thread, loads the latest policy across the listed apps, then the entry for
        // this app, falling back to the defaults when there is none.
        IO.execute(() -> {
            List<DesignStore.App> apps = DesignStore.apps(activity);
            JSONObject loaded = DesignPolicy.forApp(DesignStore.latest(activity, apps), activity.getPackageName());
            JSONObject draft;
            // The draft is a parsed copy, so edits in the dialog never change the object returned
            // by forApp. From here on it is touched only on the UI thread until Apply copies it
            // again.
            try { draft = new JSONObject((loaded == null ? DesignPolicy.defaults() : loaded).toString()); }
            catch (Exception e) { activity.runOnUiThread(() -> status.setText("Design konnte nicht geladen werden.")); return; }
            activity.runOnUiThread(() -> {
                // The user may have closed the dialog while loading; in that case no controls are
                // built.
                if (!dialog.isShowing()) return;
                body.addView(label(activity, "Vorschau", 18));
                TextView preview = label(activity, "YA5 Glas\nDeine Apps. Dein Stil.\n←   ↑   ↓   ⋯", 21);
                preview.setPadding(dp(activity, 18), dp(activity, 20), dp(activity, 18), dp(activity, 20));
                body.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 152)));
                // Redraws the preview from the draft. Every control calls it after writing its
                // key, so the preview follows the draft.
                Runnable present = () -> {
                    String layout = draft.optString("layout");
                    // An unknown or missing layout gives indexOf −1, which is clamped to 0, so the
                    // preview falls back to the first name.
                    int index = Math.max(0, Arrays.asList(DesignPolicy.IDS).indexOf(layout));
                    preview.setText(NAMES[index] + "\nDeine Apps. Dein Stil.\n←   ↑   ↓   ⋯");
                    boolean light = "light".equals(draft.optString("brightness"));
                    // Opacity percentage becomes the alpha byte of the surface colour
                    int alpha = Math.max(0, draft.optInt("opacity", 82)) * 255 / 100;
                    // With opacity 82 the alpha is 82 × 255 / 100 = 209 in integer division, so a
                    // dark fill becomes 0xD1243C54.
                    int fill = alpha << 24 | (light ? 0x00EDF4FF : 0x00243C54);
                    preview.setTextColor(light ? 0xFF152538 : 0xFFF4F8FF);
                    // Size is a percentage of a 20 sp base: 110 gives 22 sp.
                    preview.setTextSize(draft.optInt("size", 100) * 20 / 100f);
                    // Corner radius depends on layout: compact gets 8 dp, clear 4 dp and all
                    // others 22 dp. Only glass sets the last Glass flag and the higher 7 dp
                    // elevation.
                    preview.setBackground(new Glass(dp(activity, "compact".equals(layout) ? 8 : "clear".equals(layout) ? 4 : 22),
                            fill, DesignRuntime.accent(draft), "glass".equals(layout)));
                    preview.setElevation(dp(activity, "glass".equals(layout) ? 7 : 2));
                };
                present.run();
                for (int i = 0; i < NAMES.length; i++) {
                    Button layoutButton = button(activity, NAMES[i]);
                    body.addView(layoutButton);
                    // A final copy of i for the lambda; it selects the matching id in
                    // DesignPolicy.IDS.
                    final int choice = i;
                    layoutButton.setOnClickListener(v -> {
                        // Only the draft and the preview change here; nothing is saved until
                        // Apply.
                        try { draft.put("layout", DesignPolicy.IDS[choice]); } catch (Exception ignored) {}
                        present.run();
                    });
                }
                body.addView(label(activity, "Helligkeit", 18));
                String[] brightness = {"auto", "dark", "light"};
                String[] brightnessNames = {"Automatisch", "Dunkel", "Hell"};
                choices(activity, body, draft, "brightness", brightness, brightnessNames, present);
                body.addView(label(activity, "Akzentfarbe", 18));
                choices(activity, body, draft, "accent", new String[]{"blue", "teal", "violet", "rose"},
                        new String[]{"Blau", "Türkis", "Violett", "Rosé"}, present);
                body.addView(label(activity, "Schriftgröße", 18));
                choices(activity, body, draft, "size", new String[]{"100", "110", "120"},
                        new String[]{"100 %", "110 %", "120 %"}, present);
                // Opacity defaults to 82, the same value as in DesignPolicy.defaults, when the
                // draft lacks the key.
                TextView opacityLabel = label(activity, "Deckkraft: " + draft.optInt("opacity", 82) + " %", 18);
                body.addView(opacityLabel);
                SeekBar opacity = new SeekBar(activity);
                opacity.setMax(100); opacity.setProgress(draft.optInt("opacity", 82));
                opacity.setContentDescription("Deckkraft der Flächen");
                body.addView(opacity, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 52)));
                // The listener is attached after setProgress, so the initial value does not
                // rewrite the draft. Each later change writes a value from 0 to 100 and updates
                // the label and the preview.
                opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int value, boolean user) {
                        try { draft.put("opacity", value); } catch (Exception ignored) {}
                        opacityLabel.setText("Deckkraft: " + value + " %"); present.run();
                    }
                    public void onStartTrackingTouch(SeekBar bar) {}
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                body.addView(label(activity, "Übernehmen für", 18));
                CheckBox allApps = new CheckBox(activity);
                allApps.setText("Alle Apps · auch zukünftige YA5 Apps");
                allApps.setTextColor(0xFFEDF5FF); allApps.setTextSize(16); allApps.setMinHeight(dp(activity, 52));
                // While All apps is checked, the per-app boxes stay checked and disabled;
                // unchecking it enables them for a manual choice.
                allApps.setChecked(true); body.addView(allApps);
                // Keyed by package name in app-list order; the keys of checked boxes become the
                // target packages.
                LinkedHashMap<String, CheckBox> boxes = new LinkedHashMap<>();
                for (DesignStore.App item : apps) {
                    CheckBox box = new CheckBox(activity);
                    box.setText(item.name); box.setTextColor(0xFFEDF5FF); box.setTextSize(16); box.setMinHeight(dp(activity, 50));
                    box.setChecked(true); box.setEnabled(false); boxes.put(item.pkg, box); body.addView(box);
                }
                allApps.setOnCheckedChangeListener((button, checked) -> {
                    for (CheckBox box : boxes.values()) box.setEnabled(!checked);
                });
                body.addView(label(activity, "Vorschau bleibt hier. Erst „Design übernehmen“ ändert die ausgewählten Apps. Hintergründe wählst du weiterhin in der jeweiligen App.", 14));
                status.setText(apps.size() + " Apps · Design 1.1.1 · " + version(activity));
                apply.setEnabled(true);
                // Collects the checked packages and refuses an empty manual selection. Apply is
                // then disabled until the save finishes, so repeated taps cannot queue more saves.
                apply.setOnClickListener(button -> {
                    ArrayList<String> selected = new ArrayList<>();
                    for (Map.Entry<String, CheckBox> entry : boxes.entrySet()) if (entry.getValue().isChecked()) selected.add(entry.getKey());
                    if (!allApps.isChecked() && selected.isEmpty()) { status.setText("Bitte mindestens eine App auswählen."); return; }
                    // The checkbox state is read here on the UI thread, because the IO task must
                    // not touch views.
                    boolean all = allApps.isChecked(); apply.setEnabled(false);
                    status.setText("Design wird übernommen …");
                    IO.execute(() -> {
                        try {
                            // The draft is serialized into a fresh object, so later edits on the
                            // UI thread cannot race with this save. The latest policy is read
                            // again rather than reused, so changes saved since the dialog opened
                            // are kept. A non-empty string returned by save is shown as not yet
                            // saved; an empty one counts as success.
                            String failed = DesignStore.save(activity, DesignPolicy.apply(
                                    DesignStore.latest(activity, apps), new JSONObject(draft.toString()),
                                    all, selected, System.currentTimeMillis()), apps);
                            activity.runOnUiThread(() -> {
                                apply.setEnabled(true);
                                status.setText(failed.isEmpty() ? "Übernommen · andere Apps wechseln beim Öffnen."
                                        : "Noch nicht gespeichert: " + failed);
                                DesignRuntime.refresh(activity);
                            });
                        } catch (Exception e) {
                            activity.runOnUiThread(() -> { apply.setEnabled(true); status.setText("Übernahme fehlgeschlagen. Bitte erneut versuchen."); });
                        }
                    });
                });
            });
        });
    }

    /**
     * Returns versionName and versionCode as "name (code)", or an empty string when the package
     * lookup fails.
     */
    static String version(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Adds a spinner that shows names while the draft stores the value at the same position, so
     * values and names must be parallel arrays.
     */
    static void choices(Activity activity, LinearLayout parent, JSONObject draft, String key, String[] values, String[] names, Runnable changed) {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, names) {
            // Recolours each drop-down row to match the dark dialog.
            public View getDropDownView(int p, View c, ViewGroup g) {
                View v = super.getDropDownView(p, c, g);
                v.setBackgroundColor(0xFF1E3047);
                if (v instanceof TextView) ((TextView) v).setTextColor(0xFFEDF5FF);
                return v;
            }
        });
        // Starts on the current value in the draft; an unknown or missing value selects the first
        // entry.
        spinner.setSelection(Math.max(Arrays.asList(values).indexOf(draft.optString(key)), 0));
        parent.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 52)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The view shown in the closed spinner is recoloured on each selection.
                if (view instanceof TextView) ((TextView) view).setTextColor(0xFFEDF5FF);
                // size is stored as an int, for example "110" becomes 110, to match the numeric
                // check in DesignPolicy.config and the arithmetic in the preview. Other keys stay
                // strings.
                try { if ("size".equals(key)) draft.put(key, Integer.parseInt(values[position])); else draft.put(key, values[position]); }
                catch (Exception ignored) {}
                changed.run();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
}
