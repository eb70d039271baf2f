/*
 * Shows a scrollable screen that reports whether the saved snapshot archive exists and lets the
 * user export it or schedule a restore. onCreate builds the views in code through note and action
 * and checks Snapshot.archive once. The export and restore buttons appear only when that archive
 * is a regular file. Export goes through the system document picker and finishes in
 * onActivityResult, which streams the archive into the chosen URI. Restore only writes a marker
 * file and ends the process, and Snapshot.prepare does the actual replacement later.
 */
package eu.ya5.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import eu.ya5.catalog.Ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BackupActivity extends Activity {

    /**
     * Static launcher that BackupProvider's JavaScript bridge calls with its Activity as the
     * context.
     */
    public static void open(Context c) {
        c.startActivity(new Intent(c, BackupActivity.class));
    }

    /**
     * Appends one light-coloured text row. Text size is in sp, and the padding is in raw pixels
     * that are not scaled by density, unlike the outer padding.
     */
    void note(LinearLayout l, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(0xffedf4fc);
        t.setTextSize(16);
        t.setPadding(0, 16, 0, 16);
        l.addView(t);
    }

    /**
     * Appends a full-width button with 8px vertical margins. icon, label and action are handed to
     * Ui.button as they are.
     */
    void action(LinearLayout l, String icon, String label,
                Runnable action) {
        Button b = Ui.button(this, icon, label, action);
        LinearLayout.LayoutParams p =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        p.setMargins(0, 8, 0, 8);
        l.addView(b, p);
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp to pixels, so at density 2.0 this gives 40px. The cast truncates any
        // fraction.
        int pad = (int)(20 *
            getResources().getDisplayMetrics().density);
        l.setPadding(pad, pad, pad, pad);
        l.setBackgroundColor(0xff111c2c);
        scroll.addView(l);
        setContentView(scroll);
        note(l, "YA5 · Datensicherung");
        // The archive is checked only here, and its isFile result picks the status text and
        // decides whether the two action buttons are added. The screen does not change if the
        // archive appears while it is open.
        File a = Snapshot.archive(this);
        note(l, a.isFile() ?
            ("Der interne App-Stand vor dem ersten Start dieser Design-Version ist lokal gesichert.\n\nDateigröße: " +
            Formatter.formatShortFileSize(this, a.length())) :
            "Es konnte noch keine Sicherung erstellt werden. Bitte vor einem Wechsel wichtige Daten über die vorhandenen Exportfunktionen sichern."
        );
        note(l, "Die Sicherung umfasst interne Einstellungen und Daten, soweit sie im App-Speicher liegen. Fotos, Dokumente und Downloads außerhalb der App bleiben an ihrem bisherigen Ort. Eine exportierte Sicherung kann Zugangsdaten enthalten.");
        if (a.isFile()) action(l, "save",
            "Sicherung als ZIP exportieren", () ->
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE,
                    getPackageName() +
                    "-vor-Design.zip"), 1));
        if (a.isFile()) action(l, "refresh",
            "Gesicherten Datenstand wiederherstellen", () ->
            new AlertDialog.Builder(this)
                .setTitle("Alten Datenstand wiederherstellen?")
                .setMessage("Alle seit dieser Sicherung geänderten internen App-Daten werden beim nächsten Start durch den gesicherten Stand ersetzt. Die App wird dafür beendet. Externe Benutzerdateien bleiben erhalten.")
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Wiederherstellen", (d, x) -> {
                    // The restore is only scheduled here. Snapshot.prepare, called from
                    // BackupProvider.onCreate, sees the empty restore-request marker in a later
                    // process. If the marker already exists, createNewFile returns false without
                    // throwing, so the process still ends.
                    try {
                        new File(Snapshot.dir(this),
                            "restore-request").createNewFile();
                        // The process has to end so that the next start passes through
                        // BackupProvider.onCreate, where the marker is acted on.
                        finishAffinity();
                        android.os.Process.killProcess(
                            android.os.Process.myPid());
                    } catch (Exception e) {
                        // If the marker cannot be created, the process keeps running and the
                        // failure is only reported.
                        Toast.makeText(this,
                            "Wiederherstellung konnte nicht vorgemerkt werden.",
                            Toast.LENGTH_LONG).show();
                    }
                })
                .show());
        action(l, "back", "Zurück zur App", () -> finish());
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the export request is handled. A cancelled picker yields a non-OK result or no data
        // URI and is ignored.
        if (request == 1 && result == RESULT_OK && data != null &&
                data.getData() != null) {
            try (InputStream in = new FileInputStream(
                     Snapshot.archive(this));
                 OutputStream out = getContentResolver()
                     .openOutputStream(data.getData())) {
                // openOutputStream may return null, and turning that into an IOException routes it
                // to the same failure toast.
                if (out == null) throw new IOException();
                // Copies the archive unchanged. copy closes neither stream, so try-with-resources
                // closes both.
                Snapshot.copy(in, out);
                Toast.makeText(this,
                    "Sicherung exportiert.",
                    Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // Export only reads the local archive, so the archive is unchanged whatever step
                // failed.
                Toast.makeText(this,
                    "Export fehlgeschlagen. " +
                    "Die lokale Sicherung bleibt erhalten.",
                    Toast.LENGTH_LONG).show();
            }
        }
    }
}
