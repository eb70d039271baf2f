/*
 * Looks for a newer build of this app on the update server and offers it. check() reads
 * version.json from the server (address: preference "server" in "ya5.updates", else the string
 * resource update_server) and, when its versionCode is above the installed one, downloads
 * update.apk into files/ya5-updates through a .part file that is only renamed once size and
 * SHA-256 match. resume() offers a waiting update on the attached activity and hands it to the
 * installer through UpdateProvider.
 */
package eu.ya5.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import eu.ya5.browser.R;
import eu.ya5.install.ApkInstallActivity;

public final class UpdateClient {
    /**
     * One worker thread runs checks one after another, so two downloads never write
     * update.apk.part at the same time.
     */
    final Application app;
    final ExecutorService work = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    Activity activity;
    AlertDialog offer;

    public UpdateClient(Application app) { this.app = app; }

    SharedPreferences prefs() { return app.getSharedPreferences("ya5.updates", Context.MODE_PRIVATE); }
    File file() { return new File(app.getFilesDir(), "ya5-updates/update.apk"); }
    /**
     * Returns 0 when the package info can't be read, so any positive versionCode from the server
     * then counts as newer.
     */
    long installed() { try { return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode(); } catch (Exception e) { return 0; } }

    public void attach(Activity a) { activity = a; }

    public void detach(Activity a) {
        // A detach from a screen that is no longer the attached one is ignored, so a newer screen
        // that attached first stays attached.
        if (activity != a) return;
        if (offer != null) offer.dismiss();
        offer = null; activity = null;
    }

    public void check() {
        work.execute(() -> {
            try {
                String server = prefs().getString("server", app.getString(R.string.update_server));
                JSONObject latest = new JSONObject(new String(read(new URL(new URL(server), "version.json")), "UTF-8"));
                long code = latest.getLong("versionCode");
                // The installed build is current or newer, so any stored file and its version are
                // dropped and resume has nothing to offer.
                if (code <= installed()) { file().delete(); prefs().edit().remove("version").apply(); return; }
                // The same version is already fully downloaded, so it is offered without
                // downloading again.
                if (file().isFile() && prefs().getLong("version", 0) == code) { ui.post(this::resume); return; }
                download(new URL(new URL(server), "update.apk"), latest.getLong("size"), latest.getString("sha256"));
                // Written only after download returned, so a failed or rejected download never
                // records a version for the file.
                prefs().edit().putLong("version", code).putString("name", latest.optString("versionName", String.valueOf(code))).commit();
                ui.post(this::resume);
            } catch (Exception ignored) { }
        });
    }

    static byte[] read(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection(); c.setConnectTimeout(5000); c.setReadTimeout(15000);
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            in.transferTo(out); return out.toByteArray();
        } finally { c.disconnect(); }
    }

    void download(URL url, long size, String sha256) throws Exception {
        File target = file(), part = new File(target.getParentFile(), "update.apk.part");
        target.getParentFile().mkdirs();
        HttpURLConnection c = (HttpURLConnection) url.openConnection(); c.setConnectTimeout(5000); c.setReadTimeout(15000);
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[65536]; long total = 0;
            // The same bytes are written, hashed and counted in one pass, so size and SHA-256 are
            // checked on exactly what went to disk.
            for (int n; (n = in.read(buffer)) != -1; ) { out.write(buffer, 0, n); digest.update(buffer, 0, n); total += n; }
            // b & 255 turns the signed byte into 0..255, so byte -1 becomes ff rather than
            // ffffffff, and the digest ends as 64 lowercase hex digits.
            StringBuilder hex = new StringBuilder(); for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            // A short stream fails on size and a changed one on the hash; either way the catch
            // deletes the .part file and rethrows.
            if (total != size || !hex.toString().equalsIgnoreCase(sha256)) throw new IOException("Update unvollständig");
        } catch (Exception e) { part.delete(); throw e; } finally { c.disconnect(); }
        // The rename runs after the stream is closed, and update.apk only ever comes from a .part
        // file that passed both checks.
        if (!part.renameTo(target)) { part.delete(); throw new IOException("Update konnte nicht gespeichert werden"); }
    }

    public void resume() {
        Activity a = activity;
        // No offer while there is no usable screen, on the installer screen itself, or while an
        // offer is already showing.
        if (a == null || a.isFinishing() || a instanceof ApkInstallActivity || (offer != null && offer.isShowing())) return;
        // A stored version not above the installed one means the update is already in, so nothing
        // is offered.
        if (!file().isFile() || prefs().getLong("version", 0) <= installed()) return;
        offer = new AlertDialog.Builder(a).setTitle("Update verfügbar")
            .setMessage("Version " + prefs().getString("name", "") + " ist geladen und kann installiert werden.")
            .setNegativeButton("Später", null)
            .setPositiveButton("Installieren", (d, w) -> ApkInstallActivity.open(a, Uri.parse("content://" + a.getPackageName() + ".ya5updates/update.apk")))
            .show();
    }
}
