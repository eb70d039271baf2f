/*
 * Builds and shows the browser's main menu as a dialog with a title header and close button, a
 * fixed row of five icon buttons, and a scrollable list of labelled entries. The list entries are
 * collected into two parallel lists through add before any button exists. Every button dismisses
 * the dialog first and then runs its action on the activity. Private mode changes the title and
 * one label, adds a close-all entry, turns history into a notice and drops the backup and
 * default-app entries. After show, the window is sized from the activity's visible frame and
 * placed at the top right.
 */
package eu.ya5.browser;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.ya5.backup.BackupActivity;
import eu.ya5.routing.FileRouter;

import java.util.ArrayList;

final class BrowserMenu {
  static void show(MainActivity activity) {
    Dialog d = new Dialog(activity); d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root = activity.col(); root.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(12));
    // The backdrop snapshots activity.root once, while the menu is being built, so it blurs
    // whatever is on screen at that moment.
    root.setBackground(new GlassBackdrop(activity, UiTheme.glass(activity, false, true)));
    LinearLayout header = activity.row(); TextView title = activity.text(activity.isPrivate() ? "YA5 WEB · Privat" : "YA5 WEB", 18); title.setTypeface(null, Typeface.BOLD); header.addView(title, new LinearLayout.LayoutParams(0, activity.dp(48), 1)); Button close = activity.button("@close|", d::dismiss); close.setContentDescription("Menü schließen"); header.addView(close, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48))); root.addView(header);
    // ids, labels and acts are matched by index, so an entry must go at the same position in all
    // three arrays.
    LinearLayout icons = activity.row(); String[] ids = {"back", "forward", "favorite", "download", "refresh"}, labels = {"Zurück", "Vorwärts", "Seite als Favorit speichern", "Downloads", "Neu laden"}; Runnable[] acts = {activity::goBack, activity::goForward, activity::bookmark, () -> activity.showFiles(activity.downloads), () -> activity.web.reload()};
    // index is a per-iteration copy because the lambda cannot capture the changing loop variable;
    // positions 0 and 1 are enabled from activity.web's back and forward state, read once when the
    // menu opens.
    for (int i = 0; i < ids.length; i++) { int index = i; Button b = activity.button("@" + ids[i] + "|", () -> { d.dismiss(); acts[index].run(); }); b.setContentDescription(labels[i]); if (i == 0) b.setEnabled(activity.web.canGoBack()); if (i == 1) b.setEnabled(activity.web.canGoForward()); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, activity.dp(48), 1); lp.setMargins(activity.dp(2), 0, activity.dp(2), 0); icons.addView(b, lp); }
    root.addView(icons);
    // Height 0 with weight 1 gives the scroll view only the height left after the header and icon
    // row, so a long list scrolls instead of growing the dialog.
    ScrollView sv = new ScrollView(activity); sv.setClipToPadding(false); sv.setPadding(0, activity.dp(8), 0, 0); LinearLayout content = activity.col(); sv.addView(content); root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    // entryLabels and entryActions stay in step through add: the label at position i belongs to the
    // action at position i.
    ArrayList<String> entryLabels = new ArrayList<>(); ArrayList<Runnable> entryActions = new ArrayList<>();
    add(entryLabels, entryActions, "@add|Neuer Tab", activity::newTab);
    add(entryLabels, entryActions, "@private|" + (activity.isPrivate() ? "Weitere private Tabs" : "Neuer privater Tab"), activity::privateTab);
    add(entryLabels, entryActions, "@folder|Tabs & Gruppen", activity::tabMenu);
    if (activity.isPrivate()) add(entryLabels, entryActions, "@close|Alle privaten Tabs schließen", activity::finish);
    add(entryLabels, entryActions, "@favorite|Favoriten / Lesezeichen", activity::bookmarks);
    add(entryLabels, entryActions, "@history|Verlauf", () -> { if (activity.isPrivate()) activity.notice("Private Seiten werden nicht im Verlauf gespeichert."); else activity.history(); });
    add(entryLabels, entryActions, "@history|Zuletzt geschlossene Tabs", activity::recentlyClosed);
    add(entryLabels, entryActions, "@delete|Browserdaten löschen", activity::clearBrowserData);
    add(entryLabels, entryActions, "@settings|Website-Einstellungen", activity::siteSettings);
    add(entryLabels, entryActions, "@shield|Werbeblocker · " + (activity.adblockFor(activity.web.getUrl()) ? "an" : "aus"), activity::adblockMenu);
    add(entryLabels, entryActions, "@share|Teilen …", activity::sharePage);
    add(entryLabels, entryActions, "@search|Auf Seite suchen", activity::findPage);
    add(entryLabels, entryActions, "@translate|Übersetzen …", activity::translatePage);
    add(entryLabels, entryActions, "@file|Lesemodus", activity::readingMode);
    add(entryLabels, entryActions, "@add|Zum Startbildschirm hinzufügen", activity::shortcut);
    add(entryLabels, entryActions, "@desktop|Desktopansicht", activity::toggleDesktop);
    add(entryLabels, entryActions, "@expand|Vollbild", () -> { activity.scanFullscreen = true; activity.enterPage(); });
    add(entryLabels, entryActions, "@scan|QR / Barcode scannen", activity::scan);
    add(entryLabels, entryActions, "@folder|Dateien & Freigaben", activity::openFilesApp);
    add(entryLabels, entryActions, "@design|Design & Glasoptik", activity::themes);
    add(entryLabels, entryActions, "@image|Hintergrund & Abdunklung", activity::backgroundMenu);
    add(entryLabels, entryActions, "@settings|Weitere Funktionen", activity::legacyMenu);
    if (!activity.isPrivate()) { add(entryLabels, entryActions, "@save|Datensicherung", () -> BackupActivity.open(activity)); add(entryLabels, entryActions, "@settings|Standard-Apps einrichten", () -> FileRouter.setup(activity)); }
    add(entryLabels, entryActions, "@info|Hilfe & Version 0.6.0", activity::browserHelp);
    // Rows are left-aligned and vertically centred, full width with fixed height activity.dp(54),
    // and allow two lines, so long labels wrap.
    for (int i = 0; i < entryLabels.size(); i++) { int j = i; Button b = activity.button(entryLabels.get(i), () -> { d.dismiss(); entryActions.get(j).run(); }); b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); b.setTextSize(15); b.setSingleLine(false); b.setMaxLines(2); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(54)); lp.topMargin = activity.dp(5); content.addView(b, lp); }
    // The transparent window background lets the rounded backdrop show without a dialog frame.
    // Sizes are set after show(): width is the screen width less activity.dp(20), capped at
    // activity.dp(440); height is the visible frame height less activity.dp(24), never below
    // activity.dp(180), using the display height when the frame reports 0. With TOP|RIGHT gravity,
    // x and y are offsets from the right and top edges.
    d.setContentView(root); Window w = d.getWindow(); w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setDimAmount(.28f); w.setGravity(Gravity.TOP | Gravity.RIGHT); d.show(); Rect visible = new Rect(); activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible); int visibleHeight = visible.height() > 0 ? visible.height() : activity.getResources().getDisplayMetrics().heightPixels; w.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - activity.dp(20), activity.dp(440)), Math.max(activity.dp(180), visibleHeight - activity.dp(24))); WindowManager.LayoutParams p = w.getAttributes(); p.y = activity.dp(12); p.x = activity.dp(10); w.setAttributes(p);
  }

  /**
   * Appends to both lists at once so they keep the same length and order.
   */
  static void add(ArrayList<String> l, ArrayList<Runnable> r, String label, Runnable action) { l.add(label); r.add(action); }

  private BrowserMenu() {}
}
