/*
 * Works on folders granted through the Storage Access Framework: listing a folder's children,
 * creating a named file, deleting a file or empty folder, and copying one stream into another. A
 * tree URI is first turned into its document URI, and the child URIs are built on the same tree so
 * they keep the folder's grant. create() and delete() both call list() for their checks. Every
 * failure reaches the caller as an IOException with a message for the user.
 */
package eu.ya5.browser;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class TreeFiles {

    /**
     * One child row, holding its document URI, display name, whether its MIME type is the
     * directory type, and its reported size.
     */
    static final class Entry { final Uri uri; final String name; final boolean directory; final long size;
        Entry(Uri uri, String name, boolean directory, long size) { this.uri = uri; this.name = name; this.directory = directory; this.size = size; } }
    /**
     * A bare tree URI has no "/document/" segment and is turned into the URI of its root document,
     * while a document URI is returned as it is.
     */
    static Uri document(Uri uri) {
        return !uri.getPath().contains("/document/") ? DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)) : uri;
    }
    static List<Entry> list(ContentResolver resolver, Uri tree) throws IOException {
        var parent = document(tree);
        var children = DocumentsContract.buildChildDocumentsUriUsingTree(parent, DocumentsContract.getDocumentId(parent));
        var result = new ArrayList<Entry>();
        // Cursor columns are read by index, so the order of this projection must match the
        // getString and getLong calls below.
        try (var cursor = resolver.query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            if (cursor == null) throw new IOException("Ordner ist nicht erreichbar.");
            while (cursor.moveToNext()) {
                result.add(new Entry(DocumentsContract.buildDocumentUriUsingTree(parent, cursor.getString(0)),
                        cursor.getString(1), DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)), cursor.getLong(3)));
            }
        } catch (Exception ex) { throw new IOException("Ordnerfreigabe fehlt oder wurde zurückgenommen.", ex); }
        // Directories first, then by name ignoring case
        Collections.sort(result, (a, b) -> a.directory != b.directory ? (a.directory ? -1 : 1) : a.name.compareToIgnoreCase(b.name));
        return result;
    }
    /**
     * Returns the new document's URI. The duplicate check lists the whole folder and compares
     * names exactly, so a name differing only in case is not refused here.
     */
    static Uri create(ContentResolver resolver, Uri tree, String name, String mime) throws IOException {
        if (!FileOps.validName(name)) throw new IOException("Ungültiger Dateiname.");
        for (var entry : list(resolver, tree)) if (entry.name.equals(name)) throw new IOException("Diese Datei existiert bereits.");
        try {
            var result = DocumentsContract.createDocument(resolver, document(tree), mime, name);
            if (result == null) throw new IOException("Ordner ist nicht beschreibbar.");
            return result;
        } catch (Exception ex) { throw new IOException("Datei konnte nicht angelegt werden.", ex); }
    }
    static void delete(ContentResolver resolver, Entry entry) throws IOException {
        // A folder with any children is refused before the provider is asked; entry.uri is already
        // a document URI, so list() uses it as it is.
        if (entry.directory && !list(resolver, entry.uri).isEmpty()) throw new IOException("Nur leere Ordner können gelöscht werden.");
        try { if (!DocumentsContract.deleteDocument(resolver, entry.uri)) throw new IOException("Löschen fehlgeschlagen."); }
        catch (Exception ex) { throw new IOException("Löschen fehlgeschlagen.", ex); }
    }
    /**
     * Copies in 64 KiB chunks until end of stream and flushes, but closes neither stream, which
     * stays with the caller.
     */
    static void transfer(InputStream input, OutputStream output) throws IOException {
        if (input == null || output == null) throw new IOException("Kein Zugriff auf die Datei.");
        var buffer = new byte[65536]; int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        output.flush();
    }

    private TreeFiles() { }
}
