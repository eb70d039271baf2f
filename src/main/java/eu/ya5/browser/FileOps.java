/*
 * Local file helpers: a check that a string is usable as a single file name, and a copy that
 * refuses to overwrite and makes the target appear only once its data is fully written and synced.
 */
package eu.ya5.browser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/** Local file operations. */
public final class FileOps {
  /**
   * Rejects null, blank, "." and "..", either path separator and NUL, so the value names one entry
   * in a directory.
   */
  public static boolean validName(String value) {
    return value != null && !value.trim().isEmpty() && !value.equals(".") && !value.equals("..")
      && !value.contains("/") && !value.contains("\\") && value.indexOf('\0') < 0;
  }

  public static void copy(File source, File target) throws IOException {
    if (!source.isFile()) throw new IOException("Quelldatei nicht verfügbar.");
    if (target.exists()) throw new IOException("Zieldatei existiert bereits.");
    // The temporary sits in the target's directory, so the final step is a rename within one
    // directory.
    File temporary = new File(target.getParentFile(), ".ya5-" + UUID.randomUUID() + ".part");
    try {
      try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[65_536];
        int read;
        while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
        output.getFD().sync();
      }
      // The target is checked again because it may have appeared during the copy; after a
      // successful rename, the delete in finally has nothing to remove.
      if (target.exists() || !temporary.renameTo(target))
        throw new IOException("Zieldatei konnte nicht gespeichert werden.");
    } finally {
      temporary.delete();
    }
  }
}
