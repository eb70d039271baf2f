/*
 * Content provider that exposes files from several app-private directories to one caller package,
 * verified by its package name and the SHA-256 of its single signing certificate; the app's own
 * uid skips that check. onCreate registers roots in a fixed order, and a root's index becomes the
 * prefix of every file id "index:relative path". query lists all roots with size, date and a lock
 * flag, call deletes or renames files, and openFile returns read-only descriptors. Non-editable
 * roots only show files named .apk, .part or .tmp, and their subdirectories are not walked.
 */
package eu.ya5.storage;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Signature-gated provider: only the Files TV app role may enumerate this private storage. */
public final class StorageProvider extends ContentProvider {
    /**
     * Package name that the calling uid must contain.
     */
    static final String FILES = "eu.ya5.files.tv";
    /**
     * Expected lowercase hex SHA-256 of the caller's certificate, compared with the string built
     * in check.
     */
    static final String CERT = "4c0396ccf936c86f62dce370a9b43b9d6e9c62be1cbf8475daa487645bdb2781";
    /**
     * Column order must match the row array built in list.
     */
    static final String[] COLUMNS = {"id", "name", "size", "modified", "area", "editable", "locked", "uri"};
    /**
     * Filled only in onCreate; list positions are part of every file id, so reordering changes
     * ids.
     */
    ArrayList<Root> roots = new ArrayList<>();

    /**
     * A listed directory, the area title shown per row, and whether delete, rename and recursive
     * listing are allowed.
     */
    static final class Root { File file; String title; boolean editable; Root(File file, String t, boolean e) { this.file=file;title=t;editable=e; } }

    /**
     * Both "Downloads" and "Download" are registered in external and internal storage, all as
     * editable roots with the same title.
     */
    @Override public boolean onCreate() {
        Context c = getContext(); File ext = c.getExternalFilesDir(null);
        if (ext != null) { add(new File(ext, "Downloads"), "Downloads", true); add(new File(ext, "Download"), "Downloads", true); }
        add(new File(c.getFilesDir(), "Downloads"), "Downloads", true); add(new File(c.getFilesDir(), "Download"), "Downloads", true);
        add(new File(c.getFilesDir(), "ya5-updates"), "App-Updates", false);
        // The cache directory itself comes last and is non-editable, so list does not descend into
        // it, and exports and bundle-install are reached only through their own roots.
        add(new File(c.getCacheDir(), "exports"), "Installationskopien", false); add(new File(c.getCacheDir(), "bundle-install"), "Paketinstaller", false); add(c.getCacheDir(), "Updatecache", false);
        return true;
    }
    void add(File f, String title, boolean editable) { roots.add(new Root(f, title, editable)); }

    void check() {
        // Calls from the app's own uid return at once without any package or signature check.
        int uid = Binder.getCallingUid(); if (uid == android.os.Process.myUid()) return; try { PackageManager pm = getContext().getPackageManager();
        String[] packages = pm.getPackagesForUid(uid); if (packages == null || !Arrays.asList(packages).contains(FILES)) throw new SecurityException();
        // Requires exactly one signature, so a package with several signers is refused.
        PackageInfo info = pm.getPackageInfo(FILES, PackageManager.GET_SIGNATURES); if (info.signatures == null || info.signatures.length != 1) throw new SecurityException();
        // Masking with 255 turns a signed byte into 0..255, so %02x always gives two digits, e.g.
        // byte -1 becomes "ff".
        MessageDigest d = MessageDigest.getInstance("SHA-256"); StringBuilder sb = new StringBuilder(); for (byte b : d.digest(info.signatures[0].toByteArray())) sb.append(String.format(Locale.ROOT, "%02x", b & 255));
        // Every failure, including a missing package and the checks' own SecurityExceptions,
        // becomes one SecurityException with a fixed message.
        if (!CERT.equals(sb.toString())) throw new SecurityException(); } catch (Exception e) { throw new SecurityException("Nur die signierte YA5 Files TV App darf diesen Speicher verwalten"); }
    }
    /** Locks young temp files, recently changed files and files of unfinished downloads. */
    boolean active(File file) {
        // Drops the caller's identity so the DownloadManager query runs as this app; finally
        // restores it on every path.
        long token = Binder.clearCallingIdentity();
        try {
            // .part and .tmp files stay locked for 24 hours (86,400,000 ms) after their last
            // change.
            if ((file.getName().endsWith(".part") || file.getName().endsWith(".tmp")) && System.currentTimeMillis()-file.lastModified() < 24L*60*60*1000) return true;
            // Any file changed in the last two minutes (120,000 ms) counts as active.
            if (System.currentTimeMillis()-file.lastModified() < 2L*60*1000) return true;
            DownloadManager manager=(DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // The status bitmask ORs pending, running and paused, so finished downloads are not
            // matched.
            try (Cursor cursor=manager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED))) {
                if (cursor != null) { int uriIndex=cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI); while (cursor.moveToNext()) {
                    // Compares canonical paths, so different spellings of the same file still
                    // match the download's local file.
                    String uri=uriIndex<0?null:cursor.getString(uriIndex); if (uri != null && file.getCanonicalPath().equals(new File(Uri.parse(uri).getPath()).getCanonicalPath())) return true;
                } } return false;
            }
        } catch (Exception e) { return false; } finally { Binder.restoreCallingIdentity(token); }
    }
    /**
     * Example: root 1 and "music/a.mp3" give "1:music/a.mp3".
     */
    String id(int root, String relative) { return root + ":" + relative; }
    /**
     * appendPath encodes the id as one segment, so openFile gets it back whole through
     * getLastPathSegment.
     */
    Uri uri(String id) { return new Uri.Builder().scheme("content").authority(getContext().getPackageName()+".ya5storage").appendPath("file").appendPath(id).build(); }
    /**
     * Rejects a missing or leading colon and out-of-range indexes, lets StoragePolicy confine the
     * path to the root, and in non-editable roots only accepts installer-named files; a
     * non-numeric prefix throws NumberFormatException.
     */
    File resolve(String id) throws IOException { int colon = id.indexOf(':'); if (colon < 1) throw new IOException("Datei fehlt"); int index = Integer.parseInt(id.substring(0, colon)); if (index < 0 || index >= roots.size()) throw new IOException("Unbekannter Speicherbereich"); File file = StoragePolicy.resolve(roots.get(index).file, id.substring(colon + 1)); if (!file.isFile() || (!roots.get(index).editable && !StoragePolicy.installer(file))) throw new IOException("Datei ist nicht freigegeben"); return file; }
    /**
     * Assumes the id already passed resolve, which checked the colon and the index.
     */
    int rootIndex(String id) { return Integer.parseInt(id.substring(0, id.indexOf(':'))); }
    void list(int rootIndex, File dir, String prefix, int depth, MatrixCursor cursor, Set<String> emitted) {
        // Recursion stops below depth 16, and the 5000-row cap is checked when each directory is
        // entered.
        if (depth > 16 || cursor.getCount() >= 5000) return; File[] children = dir.listFiles(); if (children == null) return;
        for (File child : children) {
            // Dot-prefixed names are skipped here because StoragePolicy.resolve would reject them
            // anyway.
            String name = child.getName(); if (name.startsWith(".")) continue; String relative = prefix + name;
            // Re-validating each child through StoragePolicy makes a link whose canonical path
            // differs from its path fail and be skipped by the catch.
            try { File safe = StoragePolicy.resolve(roots.get(rootIndex).file, relative); if (safe.isDirectory()) {
                if (roots.get(rootIndex).editable) list(rootIndex, safe, relative + "/", depth + 1, cursor, emitted);
            } else if (safe.isFile() && (roots.get(rootIndex).editable || StoragePolicy.installer(safe)) && emitted.add(safe.getCanonicalPath())) {
                // Emits the same id that resolve and call accept; editable and locked are stored
                // as 1 or 0.
                String id = id(rootIndex, relative); cursor.addRow(new Object[]{id, name, safe.length(), safe.lastModified(), roots.get(rootIndex).title, roots.get(rootIndex).editable?1:0, active(safe)?1:0, uri(id).toString()});
            } } catch (Exception ignored) { }
        }
    }
    /**
     * Projection, selection and sort order are ignored; the emitted set is shared by all roots, so
     * a file reached from two roots is listed only under the lower index.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { check(); MatrixCursor cursor = new MatrixCursor(COLUMNS); Set<String> emitted = new HashSet<>(); for (int i = 0; i < roots.size(); i++) list(i, roots.get(i).file, "", 0, cursor, emitted); return cursor; }
    /**
     * The stale check runs only when expectedSize is given; a missing expectedModified reads as 0.
     * Errors come back as ok=false with a message, while check's SecurityException happens before
     * the try and is thrown.
     */
    @Override public Bundle call(String method, String id, Bundle extras) { check(); Bundle result = new Bundle(); try { File file = resolve(id); if (extras != null && extras.containsKey("expectedSize") && (file.length() != extras.getLong("expectedSize") || file.lastModified() != extras.getLong("expectedModified"))) throw new IOException("Datei hat sich geändert. Bitte neu laden"); if (active(file)) throw new IOException("Aktiver oder gerade abgeschlossener Download: bitte zwei Minuten warten");
        // Rename is limited to editable roots and stays in the same folder: id "0:music/a.mp3"
        // with name "b.mp3" targets music/b.mp3 in root 0, and an existing target is refused.
        if (method.equals("delete")) { if (!file.delete()) throw new IOException("Datei konnte nicht gelöscht werden"); }
        else if (method.equals("rename")) { if (!roots.get(rootIndex(id)).editable) throw new IOException("Update-Dateinamen werden von der App verwaltet"); String name=extras.getString("name"); StoragePolicy.name(name); String old=id.substring(id.indexOf(':')+1); String prefix=old.contains("/")?old.substring(0,old.lastIndexOf('/')+1):""; File target=StoragePolicy.resolve(roots.get(rootIndex(id)).file,prefix+name); if (target.exists() || !file.renameTo(target)) throw new IOException("Name existiert bereits oder Umbenennen nicht möglich"); }
        else throw new IOException("Unbekannte Aktion"); result.putBoolean("ok", true); } catch (Exception e) { result.putBoolean("ok", false); result.putString("error", e.getMessage()); } return result; }
    /**
     * Only mode "r" is served; the id is the URI's last path segment and goes through the same
     * resolve checks as call.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { check(); if (!"r".equals(mode)) throw new FileNotFoundException("Nur Lesen freigegeben"); try { return ParcelFileDescriptor.open(resolve(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY); } catch (Exception e) { throw new FileNotFoundException(e.getMessage()); } }
    /**
     * Every file is reported as octet-stream; insert always fails, but only after the caller
     * check.
     */
    @Override public String getType(Uri uri) { check(); return "application/octet-stream"; } @Override public Uri insert(Uri uri, ContentValues values) { check(); throw new UnsupportedOperationException(); }
    /**
     * Update and delete always fail after the caller check, so deleting has to go through call
     * with method "delete".
     */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { check(); throw new UnsupportedOperationException(); } @Override public int delete(Uri uri, String selection, String[] selectionArgs) { check(); throw new UnsupportedOperationException("Bestätigte Löschaktion über call verwenden"); }
}
