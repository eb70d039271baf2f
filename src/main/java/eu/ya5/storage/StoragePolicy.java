package eu.ya5.storage;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/** Pure path policy without Android framework dependencies. */
public final class StoragePolicy {
    public static File resolve(File base, String relativePath) throws IOException {
        if (relativePath == null || relativePath.isEmpty() || relativePath.startsWith("/") || relativePath.indexOf('\\') >= 0) throw new IOException("Ungültiger Dateipfad");
        for (String part : relativePath.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.startsWith(".")) throw new IOException("Geschützter Dateipfad");
        }
        File root = base.getCanonicalFile();
        File file = new File(root, relativePath);
        String canonical = file.getCanonicalPath();
        if (!canonical.equals(file.getAbsolutePath()) || !canonical.startsWith(root.getPath() + File.separator)) throw new IOException("Dateipfad außerhalb des Downloadordners");
        return file;
    }

    public static boolean installer(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".apk") || name.endsWith(".part") || name.endsWith(".tmp");
    }

    public static void name(String value) throws IOException {
        if (value == null || value.trim().isEmpty() || value.length() > 180 || value.startsWith(".")
            || value.contains("/") || value.contains("\\") || value.indexOf('\u0000') >= 0)
            throw new IOException("Ungültiger Dateiname");
    }
}
