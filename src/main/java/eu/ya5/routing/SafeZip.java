package eu.ya5.routing;

import java.io.IOException;

/** Pure ZIP path validation. */
public final class SafeZip {
    public static String[] parts(String name) throws IOException {
        if (name == null || name.isEmpty() || name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0 || name.indexOf('\u0000') >= 0) throw new IOException("Ungültiger ZIP-Pfad");
        String clean = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        String[] parts = clean.split("/", -1);
        for (String part : parts) if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("Unsicherer ZIP-Pfad");
        return parts;
    }
}
