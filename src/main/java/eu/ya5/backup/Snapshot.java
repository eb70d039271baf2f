/*
 * Keeps a one-time ZIP of the app's internal data folders in the no-backup folder and swaps it
 * back in on request. prepare is the entry point. It first runs restore if a restore-request
 * marker exists, then builds the archive only if none exists yet. The archive is written to a temp
 * file and then renamed, so a half-written ZIP never counts as the archive. pack and restore use
 * the same entry names rooted at ROOTS, and copy and remove serve both. The archive name includes
 * TOKEN, so changing TOKEN starts a new archive.
 */
package eu.ya5.backup;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Sichert beim ersten Start die internen App-Daten einmalig als ZIP und stellt sie auf Anfrage wieder her. */
final class Snapshot {
    static final String TOKEN = "routing-2026-10-15a";
    /**
     * These are the folders under the app's data directory that are saved and replaced. Every
     * archive entry except the info text starts with one of them.
     */
    static final String[] ROOTS = {
        "files", "shared_prefs", "databases", "app_webview"
    };

    /**
     * Creates the folder on every call, and the result of mkdirs is not checked.
     */
    static File dir(Context c) {
        File d = new File(c.getNoBackupFilesDir(), "ya5-rollback");
        d.mkdirs();
        return d;
    }

    static File archive(Context c) {
        return new File(dir(c), TOKEN + "-vorher.zip");
    }

    static void prepare(Context c) throws Exception {
        File r = new File(dir(c), "restore-request");
        // Restore runs before the existence check, so it always uses the current archive, which is
        // kept for later restores. The marker is deleted only after restore returns. If restore
        // throws, the marker stays and the next start tries again.
        if (r.exists()) {
            restore(c);
            r.delete();
        }
        File out = archive(c);
        // An existing archive means the snapshot was already taken, and it is never refreshed.
        if (out.isFile()) return;
        // Making the base canonical keeps the paths of its children canonical as well. pack's link
        // check then trips only on links inside these folders.
        File base = new File(c.getApplicationInfo().dataDir)
            .getCanonicalFile();
        // A temp file left by an interrupted run is overwritten from the start.
        File tmp = new File(dir(c), "snapshot.tmp");
        try (ZipOutputStream z = new ZipOutputStream(
                new BufferedOutputStream(
                new FileOutputStream(tmp)))) {
            for (String root : ROOTS)
                pack(new File(base, root), root, z);
            z.putNextEntry(new ZipEntry("YA5-Sicherung.txt"));
            z.write(("Paket: " + c.getPackageName() +
                "\nZeit: " + new Date() +
                "\nDesign: " + TOKEN +
                "\nVor dem ersten Start dieser Design-Version.\n" +
                "Enthält internen App-Speicher, keine externen Benutzerdateien.\n"
            ).getBytes("UTF-8"));
            z.closeEntry();
        }
        // The rename is the commit step. Until it succeeds, archive(c).isFile() stays false, and
        // both the next prepare and the backup screen see no snapshot.
        if (!tmp.renameTo(out))
            throw new IOException(
                "Sicherung konnte nicht übernommen werden");
    }

    static void pack(File f, String path, ZipOutputStream z)
            throws Exception {
        // Skips missing files and symbolic links, also when the data folder itself is reached
        // through a link. Linked content is therefore neither followed nor stored.
        if (!f.exists() || Files.isSymbolicLink(f.toPath())) return;
        if (f.isDirectory()) {
            // Each directory gets its own entry ending in a slash, which restore sees as a
            // directory, so empty folders come back too. For example, files/a/b.txt is stored as
            // the entries files/, files/a/ and files/a/b.txt.
            z.putNextEntry(new ZipEntry(path + "/"));
            z.closeEntry();
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids)
                pack(k, path + "/" + k.getName(), z);
            return;
        }
        z.putNextEntry(new ZipEntry(path));
        try (InputStream in = new FileInputStream(f)) {
            copy(in, z);
        }
        z.closeEntry();
    }

    static void copy(InputStream in, OutputStream out)
            throws IOException {
        // Copies in 32 KiB chunks until read returns -1 and closes neither stream, because the
        // caller owns both. On a ZipInputStream, -1 marks the end of the current entry.
        byte[] b = new byte[32768];
        for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
    }

    /**
     * Deletes depth first but descends only into real directories, so a symbolic link is deleted
     * as a link and its target is left alone. Any entry that cannot be deleted aborts with an
     * IOException.
     */
    static void remove(File f) throws IOException {
        if (!f.exists()) return;
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) remove(k);
        }
        if (!f.delete())
            throw new IOException(
                "Alte App-Datei konnte nicht entfernt werden");
    }

    static void restore(Context c) throws Exception {
        File in = archive(c);
        File stage = new File(dir(c), "restore-stage");
        // A stage left over from an earlier failed restore is cleared first.
        if (stage.exists()) remove(stage);
        stage.mkdirs();
        try (ZipInputStream z =
                new ZipInputStream(
                new BufferedInputStream(
                new FileInputStream(in)))) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                String name = e.getName();
                // The info text is skipped. Every other entry must sit under one of the ROOTS, and
                // any other name fails the whole restore before live data is touched, because
                // extraction finishes before the swap below.
                if (name.equals("YA5-Sicherung.txt")) continue;
                boolean ok = false;
                for (String root : ROOTS)
                    ok |= name.equals(root + "/") ||
                        name.startsWith(root + "/");
                if (!ok)
                    throw new IOException(
                        "Unbekannter Sicherungsbereich");
                File dest = new File(stage, name);
                // Rejects entries such as files/../../x whose resolved path leaves the stage
                // folder.
                if (!dest.getCanonicalPath().startsWith(
                        stage.getCanonicalPath() + File.separator))
                    throw new IOException("Ungültiger Sicherungspfad");
                if (e.isDirectory()) dest.mkdirs();
                else {
                    dest.getParentFile().mkdirs();
                    try (OutputStream o =
                            new FileOutputStream(dest)) {
                        copy(z, o);
                    }
                }
            }
        }
        File base = new File(c.getApplicationInfo().dataDir);
        // Swaps each root in turn by deleting the live folder and renaming the staged copy into
        // its place. A root that was absent from the archive is deleted and not recreated.
        for (String root : ROOTS) {
            File live = new File(base, root);
            File saved = new File(stage, root);
            if (live.exists()) remove(live);
            if (saved.exists() && !saved.renameTo(live))
                throw new IOException(
                    "Wiederherstellung fehlgeschlagen");
        }
        // Clears what remains of the stage folder, including any directories that the renames left
        // behind.
        remove(stage);
    }

}
