/*
 * Copies an APK chosen by the user or passed in an intent into the cache, checks it, and shows a
 * report with its version, signer, SHA-256 and any blocking warning. It then streams the file into
 * a PackageInstaller session and commits it with a broadcast PendingIntent tagged by a random
 * per-APK token. Results reach the activity in two ways: receive() hands them to the live instance
 * whose token matches, and restoreResult() reads a status stored in SharedPreferences under that
 * token. A generation counter makes stale background inspections drop their results. The token,
 * session, busy flag, pending-permission flag and cached file path survive recreation through the
 * saved instance state.
 */
package eu.ya5.install;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import eu.ya5.catalog.Ui;
import eu.ya5.routing.FileRouter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * The activity builds its whole UI in code, and every UI change made from worker threads goes
 * through runOnUiThread.
 */
public final class ApkInstallActivity extends Activity {
    /**
     * Held weakly so this static field does not keep a destroyed activity alive; receive() reads
     * it and onDestroy clears it only if it still points to that instance.
     */
    static WeakReference<ApkInstallActivity> live = new WeakReference<>(null);
    LinearLayout content, details;
    TextView status;
    ProgressBar progress;
    Button install;
    /**
     * The token is a random UUID per selected APK; it prefixes the preference keys ".report",
     * ".status" and ".message" and tags the result broadcast. The report is the text that is
     * shown, copied and persisted.
     */
    String token, report = "";
    /**
     * -1 means no installer session has been created; otherwise the id is also the PendingIntent
     * request code.
     */
    int session = -1;
    /**
     * busy lasts from staging until a final status and blocks pick() and startInstall();
     * permissionPending makes onResume retry the install after the settings screen.
     */
    boolean busy, permissionPending;
    /**
     * Bumped by each inspect() and by onDestroy; callbacks carrying an older value are ignored.
     */
    long generation;
    /**
     * The cached APK copy; while it is set and still on disk, inspect() reuses it instead of
     * reading the URI again.
     */
    File file;
    PackageInfo incoming;

    /**
     * The URI is also set as ClipData so the read grant applies to it as well as to the data
     * field.
     */
    public static void open(Context c, Uri uri) {
        Intent i = new Intent(c, ApkInstallActivity.class).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setClipData(ClipData.newRawUri("APK", uri));
        c.startActivity(i);
    }

    /**
     * One private preferences file holds the per-token entries and "lastToken".
     */
    SharedPreferences state() {
        return getSharedPreferences("ya5.install.sessions", MODE_PRIVATE);
    }

    /**
     * Appends a full-width button with a 12dp top margin, so buttons appear in the order they are
     * created.
     */
    Button button(String icon, String label, Runnable run) {
        Button b = Ui.button(this, icon, label, run);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = dp(12);
        content.addView(b, p); return b;
    }

    /**
     * Converts dp to pixels and rounds; at density 2.75, dp(16) = 44.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    void line(LinearLayout parent, String text) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextIsSelectable(true); t.setTextColor(0xffedf4fc);
        t.setTextSize(16); t.setPadding(0,dp(8),0,dp(8)); parent.addView(t);
    }

    /**
     * With no saved state, a fresh token is generated and the session starts at -1; otherwise all
     * install state is restored from the bundle.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); live = new WeakReference<>(this);
        token = saved == null ? UUID.randomUUID().toString() : saved.getString("token");
        session = saved == null ? -1 : saved.getInt("session", -1);
        busy = saved != null && saved.getBoolean("busy");
        permissionPending = saved != null && saved.getBoolean("permission");
        // A restored path lets inspect() re-read the existing copy, which is why the intent URI
        // may be null later.
        if (saved != null && saved.getString("file") != null) file = new File(saved.getString("file"));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(0xff111c2c);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16),dp(16),dp(16),dp(16)); scroll.addView(content); setContentView(scroll);
        // Adds the system bar insets on top of the fixed 16dp base padding on each side.
        content.setOnApplyWindowInsetsListener((v,i) -> { content.setPadding(dp(16)+i.getSystemWindowInsetLeft(),dp(16)+i.getSystemWindowInsetTop(),dp(16)+i.getSystemWindowInsetRight(),dp(16)+i.getSystemWindowInsetBottom()); return i; });

        line(content, "YA5 INSTALLER"); status = new TextView(this); status.setTextColor(0xffedf4fc); status.setTextSize(17); content.addView(status);
        progress = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100); content.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(8)));
        details = new LinearLayout(this); details.setOrientation(LinearLayout.VERTICAL); content.addView(details);
        // Stays disabled until an inspection passes without a warning.
        install = button("download", "Installation starten", this::startInstall); install.setEnabled(false);
        button("folder", "Andere APK auswählen", this::pick);
        button("copy", "Prüfbericht kopieren", this::copyReport);
        button("settings", "Standard-Apps einrichten", () -> FileRouter.setup(this));
        button("more", "Letzten Installationsbericht anzeigen", this::lastReport);
        button("back", "Schließen", this::finish);
        Uri uri = getIntent().getData();
        // The screen only prompts when there is neither an existing cached file nor intent data;
        // if only the file exists, inspect(null) never touches the URI.
        if ((file == null || !file.isFile()) && uri == null) { status.setText("APK auswählen oder eine heruntergeladene APK mit YA5 Installer öffnen."); progress.setVisibility(View.GONE); }
        else inspect(uri);
    }

    void pick() {
        // Refused while busy so the token and session are not replaced in the middle of an
        // install.
        if (busy) { Toast.makeText(this, "Bitte die laufende Installation abschließen.", Toast.LENGTH_LONG).show(); return; }
        // Request code 20 is the one onActivityResult checks for.
        try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/vnd.android.package-archive").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 20); }
        catch (Exception ignored) { status.setText("Keine Dateiauswahl verfügbar. Bitte eine APK in YA5 Files öffnen."); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 20 && result == RESULT_OK && data != null && data.getData() != null) {
            // Clearing the file forces a new copy, and the new token keeps this APK's report and
            // status apart from the previous one.
            file = null; incoming = null; session = -1; token = UUID.randomUUID().toString(); inspect(data.getData());
        }
    }

    void inspect(Uri uri) {
        // results of an older inspection are ignored once the ticket no longer matches
        final long ticket = ++generation;
        install.setEnabled(false); status.setText("APK wird geprüft …"); progress.setVisibility(View.VISIBLE); progress.setIndeterminate(true);
        new Thread(() -> {
            try {
                // The token in the name gives each selection its own cache file.
                // A restored path whose file was cleared meanwhile is copied again from the URI.
                File copy = file != null && file.isFile() ? file : new File(getCacheDir(), "install-" + token + ".apk");
                if (copy != file) {
                    try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
                        if (in == null) throw new IOException("Datei nicht lesbar");
                        // The limit is 600 × 1024 × 1024 = 629,145,600 bytes; the check runs
                        // before each write, so an oversize stream aborts the copy.
                        byte[] buffer = new byte[65536]; long total = 0, limit = 600L * 1024L * 1024L;
                        for (int read; (read = in.read(buffer)) != -1;) { total += read; if (total > limit) throw new IOException("APK größer als 600 MB"); out.write(buffer, 0, read); }
                    }
                }
                // The file is kept even if parsing fails below, so a later inspect() reuses it
                // instead of copying again; like incoming and report, it is taken over on the UI
                // thread only while this is still the newest inspection.
                runOnUiThread(() -> { if (ticket == generation) file = copy; });
                // On API 28+ the signing certificates, including rotation history, are requested;
                // older versions use the legacy signatures field.
                PackageInfo pkg = getPackageManager().getPackageArchiveInfo(copy.getAbsolutePath(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                if (pkg == null || pkg.applicationInfo == null) throw new IOException("Keine lesbare APK. Die Datei ist beschädigt, unvollständig oder kein einzelnes APK-Paket.");
                // Pointing the source dirs at the copy lets loadLabel and loadIcon read resources
                // from the uninstalled archive.
                pkg.applicationInfo.sourceDir = copy.getAbsolutePath(); pkg.applicationInfo.publicSourceDir = copy.getAbsolutePath();
                PackageInfo existing = null;
                // NameNotFoundException leaves existing null, which is treated as "not installed
                // or not visible".
                try { existing = getPackageManager().getPackageInfo(pkg.packageName, Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES); } catch (PackageManager.NameNotFoundException ignored) {}
                String warning = null;
                // Each later check overwrites the warning, so only one is shown, in this priority:
                // min SDK, then signer mismatch, then downgrade.
                if (existing != null && version(existing) > version(pkg)) warning = "Die APK ist älter als die installierte App. Bitte ein aktuelles Update verwenden.";
                if (existing != null && !compatible(existing, pkg)) warning = "Anderer Signaturschlüssel: Diese APK kann die vorhandene App nicht aktualisieren. Bitte eine passend signierte APK verwenden.";
                if (pkg.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) warning = "Die APK benötigt Android API " + pkg.applicationInfo.minSdkVersion + " oder neuer.";
                final String finalWarning = warning;
                String installed = existing == null ? "Nicht installiert oder für diese App nicht sichtbar; Android prüft abschließend." : existing.versionName + " · Code " + version(existing);
                String hash = hash(copy);
                String text = "App: " + pkg.applicationInfo.loadLabel(getPackageManager()) + "\nPaket: " + pkg.packageName
                    + "\nAPK-Version: " + pkg.versionName + " · Code " + version(pkg) + "\nInstalliert: " + installed
                    + "\nGröße: " + Formatter.formatFileSize(this, copy.length()) + "\nAndroid: " + Build.VERSION.RELEASE + " · API " + Build.VERSION.SDK_INT
                    + "\nGeräte-CPU: " + TextUtils.join(", ", Build.SUPPORTED_ABIS) + "\nSHA-256: " + hash + "\nSignatur: " + fingerprint(pkg);
                final String checked = finalWarning == null ? text : text + "\nVorprüfung: " + finalWarning;
                // The ticket check discards results when a newer inspect() started or the activity
                // was destroyed; restoreResult() then shows any final status already stored for
                // this token.
                runOnUiThread(() -> { if (isDestroyed() || ticket != generation) return; incoming = pkg; report = checked; details.removeAllViews(); ImageView icon = new ImageView(this); icon.setImageDrawable(pkg.applicationInfo.loadIcon(getPackageManager())); details.addView(icon, new LinearLayout.LayoutParams(dp(64), dp(64))); line(details, report);
                    status.setText(finalWarning != null ? finalWarning : busy ? "Installation läuft; Android-Bestätigung abschließen." : "Bereit zur Installation. Android prüft die APK abschließend.");
                    // Install is enabled only with no warning and no install running.
                    progress.setIndeterminate(false); progress.setProgress(0); progress.setVisibility(busy ? View.VISIBLE : View.GONE); install.setEnabled(finalWarning == null && !busy); restoreResult(); });
            } catch (Exception e) { final String failed = "APK-Vorbereitung fehlgeschlagen: " + e.getClass().getSimpleName() + " · " + e.getMessage(); runOnUiThread(() -> { if (isDestroyed() || ticket != generation) return; report = failed; status.setText(report); progress.setVisibility(View.GONE); }); }
        }).start();
    }

    /**
     * Uses the 64-bit long version code on API 28+ and the int versionCode before that.
     */
    static long version(PackageInfo p) { return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode; }
    /**
     * On API 28+ with signingInfo present it returns the current content signers; otherwise it
     * returns the legacy signatures array.
     */
    @SuppressWarnings("deprecation") static Signature[] signers(PackageInfo p) { return Build.VERSION.SDK_INT >= 28 && p.signingInfo != null ? p.signingInfo.getApkContentsSigners() : p.signatures; }
    /**
     * Compares as sets, so order does not matter; a null array on either side counts as different.
     */
    static boolean same(Signature[] a, Signature[] b) { return a != null && b != null && a.length == b.length && new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b))); }
    /**
     * Accepts an exact signer match. Otherwise, on API 28+ with a single incoming signer, it
     * accepts when the installed single signer appears in the incoming rotation history. Example:
     * installed signed by A, incoming signed by B with history [A, B], gives true.
     */
    static boolean compatible(PackageInfo installed, PackageInfo incoming) {
        if (same(signers(installed), signers(incoming))) return true;
        if (Build.VERSION.SDK_INT < 28 || incoming.signingInfo == null || incoming.signingInfo.hasMultipleSigners()) return false;
        Signature[] history = incoming.signingInfo.getSigningCertificateHistory(), current = signers(installed); if (history == null || current == null || current.length != 1) return false;
        for (Signature old : history) if (old.equals(current[0])) return true; return false;
    }
    /**
     * Only the first signer is hashed; a missing or empty signer list yields the placeholder text.
     */
    static String fingerprint(PackageInfo p) throws Exception { Signature[] s = signers(p); return s == null || s.length == 0 ? "nicht auslesbar" : hex(MessageDigest.getInstance("SHA-256").digest(s[0].toByteArray())); }
    static String hash(File f) throws Exception { MessageDigest d = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(f)) { byte[] b = new byte[65536]; for (int n; (n = in.read(b)) != -1; ) d.update(b, 0, n); } return hex(d.digest()); }
    /**
     * The & 255 keeps a negative byte from sign-extending, so byte -1 prints as "ff".
     */
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 255)); return s.toString(); }

    /**
     * Does nothing without an inspected package and file, or while busy.
     */
    void startInstall() {
        if (busy || incoming == null || file == null) return;
        // On API 26+ without the unknown-sources grant, it opens settings and returns; onResume
        // continues when permissionPending is set.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            permissionPending = true; status.setText("Bitte Installieren aus dieser Quelle erlauben und hierher zurückkehren.");
            try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); } catch (Exception e) { status.setText("Installationsfreigabe in Android → Apps → Spezieller App-Zugriff erteilen."); }
            return;
        }
        // busy is set on the UI thread before the worker starts, so a second tap cannot start a
        // second session.
        busy = true; install.setEnabled(false); progress.setVisibility(View.VISIBLE); progress.setIndeterminate(false); status.setText("APK wird für Android vorbereitet …");
        new Thread(() -> {
            PackageInstaller.Session writer = null; boolean committed = false;
            try {
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(incoming.packageName); params.setSize(file.length());
                // On API 31+ the user must confirm, so the first callback is
                // STATUS_PENDING_USER_ACTION with a confirmation intent that result() launches.
                if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                session = installer.createSession(params);
                // commit() writes synchronously. Removing the old status and message for this
                // token stops restoreResult() from showing a previous attempt's outcome, and
                // lastToken feeds lastReport().
                state().edit().putString("lastToken", token).putString(token + ".report", report).remove(token + ".status").remove(token + ".message").commit();
                writer = installer.openSession(session);
                try (InputStream in = new FileInputStream(file); OutputStream out = writer.openWrite("base.apk", 0, file.length())) {
                    byte[] buffer = new byte[65536]; long total = 0;
                    // The percentage is computed from bytes written; 32 MiB of 128 MiB gives p =
                    // 25 and a staging progress of 0.25.
                    for (int read; (read = in.read(buffer)) != -1;) { out.write(buffer, 0, read); total += read; final int p = (int)(total * 100 / file.length()); writer.setStagingProgress(p / 100f); runOnUiThread(() -> progress.setProgress(p)); }
                    // fsync makes sure the staged bytes reach storage before the stream closes and
                    // the session commits.
                    writer.fsync(out);
                }
                // The token in the data URI makes each intent distinct when PendingIntents are
                // matched, so FLAG_UPDATE_CURRENT does not overwrite another token's extras.
                Intent receiver = new Intent(this, InstallResultReceiver.class).setAction(getPackageName() + ".INSTALL_RESULT").setData(Uri.parse("ya5-install:" + token)).putExtra("token", token);
                // On API 31+ the PendingIntent must be mutable so the installer can add its status
                // extras.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent result = PendingIntent.getBroadcast(this, session, receiver, flags);
                writer.commit(result.getIntentSender()); committed = true; runOnUiThread(() -> status.setText("Bitte die Android-Installation bestätigen."));
            } catch (Exception e) {
                // a session that was never committed is abandoned so it does not linger
                if (session >= 0 && !committed) { try { getPackageManager().getPackageInstaller().abandonSession(session); } catch (Exception ignored) {} }
                // The error is appended to the report and persisted under the token so
                // lastReport() shows it.
                final String error = "Installation konnte nicht gestartet werden: " + e.getMessage(); report += "\n" + error; state().edit().putString(token + ".report", report).commit();
                // busy is cleared and the button re-enabled so the user can retry.
                runOnUiThread(() -> { busy = false; install.setEnabled(true); progress.setVisibility(View.GONE); status.setText(error); });
            } finally { if (writer != null) writer.close(); }
        }).start();
    }

    @Override protected void onResume() {
        // restoreResult() here picks up a status stored while the activity was in the background.
        super.onResume(); live = new WeakReference<>(this); restoreResult();
        // The flag is cleared before the retry, so returning from settings triggers at most one
        // automatic attempt.
        if (permissionPending && Build.VERSION.SDK_INT >= 26) { permissionPending = false; if (getPackageManager().canRequestPackageInstalls() && incoming != null) startInstall(); }
    }
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putString("token", token); out.putString("file", file == null ? null : file.getAbsolutePath()); out.putInt("session", session); out.putBoolean("busy", busy); out.putBoolean("permission", permissionPending); }
    /**
     * Delivers only to a live, undestroyed instance whose token matches the intent's token, and
     * handles it on the UI thread; otherwise it returns false.
     */
    static boolean receive(Intent i) { ApkInstallActivity a = live.get(); if (a == null || a.isDestroyed() || !Objects.equals(a.token, i.getStringExtra("token"))) return false; a.runOnUiThread(() -> a.result(i)); return true; }
    void restoreResult() {
        if (token != null && state().contains(token + ".status")) {
            int status = state().getInt(token + ".status", PackageInstaller.STATUS_FAILURE);
            // A stored pending-user-action status is not final, so it is not shown as a result.
            if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) showResult(status, state().getString(token + ".message", ""));
        }
    }
    void result(Intent i) {
        int code = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // A pending status launches Android's confirmation screen and leaves busy set until the
        // final status arrives.
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                try { startActivity(confirmation); }
                catch (Exception e) { status.setText("Android-Bestätigung konnte nicht geöffnet werden. APK erneut öffnen."); }
            }
            return;
        }
        showResult(code, i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
    void showResult(int s, String message) {
        // After any failure the install button comes back if a package was inspected; after a
        // success it stays off.
        busy = false; install.setEnabled(s != PackageInstaller.STATUS_SUCCESS && incoming != null); progress.setVisibility(View.GONE);
        // The report is reloaded from preferences so it includes errors appended under this token.
        report = state().getString(token + ".report", report); status.setText(explain(s) + (message == null || message.isEmpty() ? "" : "\nAndroid: " + message));
    }
    static String explain(int s) {
        switch (s) { case PackageInstaller.STATUS_SUCCESS: return "App erfolgreich installiert.";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "Android hat die APK als ungültig abgelehnt. Datei erneut herunterladen oder korrigierte APK verwenden.";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "Konflikt mit einer vorhandenen App. Paketname und Signaturschlüssel prüfen.";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "Nicht genug Speicherplatz. Speicher freigeben und erneut versuchen.";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "Diese APK passt nicht zum Gerät oder zur Android-Version.";
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "Installation abgebrochen. Die vorhandene App bleibt erhalten.";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "Installation blockiert. Installationsfreigabe oder Android-Sicherheitsmeldung prüfen.";
            // Unlisted codes show the raw status number so it can be copied into the report.
            default: return "Installation fehlgeschlagen · Android-Status " + s + ". Technischen Bericht kopieren."; } }
    void copy(String text) { ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("YA5 Installationsbericht", text)); Toast.makeText(this, "Bericht kopiert.", Toast.LENGTH_LONG).show(); }
    void copyReport() { copy(report.isEmpty() ? "Noch kein Prüfbericht vorhanden." : report); }
    /**
     * Shows the report saved for the most recently started session, or placeholder text if none
     * was stored.
     */
    void lastReport() { String id = state().getString("lastToken", ""), text = state().getString(id + ".report", "Noch kein Installationsbericht vorhanden."); new AlertDialog.Builder(this).setTitle("Letzte Installation").setMessage(text).setPositiveButton("Kopieren",(d,w)->copy(text)).setNegativeButton("Schließen",null).show(); }
    /**
     * Bumping the generation discards pending inspection callbacks, and the weak reference is
     * cleared only if it still points to this instance, so a newer instance stays reachable.
     */
    @Override protected void onDestroy() { generation++; if (live.get() == this) live.clear(); super.onDestroy(); }
}
