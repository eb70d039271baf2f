/*
 * Serves one downloaded update package to other apps through a content URI. Each entry point
 * resolves the URI through file(), which accepts only this package's update authority with the
 * path /update.apk and maps it to a fixed file in the app's files directory. openFile hands that
 * file out read-only, query reports its name and size, and getType gives the package archive MIME
 * type. Insert, update and delete all throw.
 */
package eu.ya5.updates;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {

    @Override public boolean onCreate() {
        return true;
    }

    private File file(Uri uri) throws FileNotFoundException {
        // Any other authority or path counts as not found, so no URI maps to another file.
        if (!uri.getAuthority().equals(getContext().getPackageName()+".ya5updates") ||
            !"/update.apk".equals(uri.getPath())) throw new FileNotFoundException();
        return new File(getContext().getFilesDir(),"ya5-updates/update.apk");
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Every mode except plain "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri),ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri,String[] proj,String sel,String[] selArg,String sort) {
        try {
            File file = file(uri);
            if (proj==null) proj = new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(proj);
            Object[] obj = new Object[proj.length];
            for (int i=0;i<proj.length;i++) {
                // Unknown columns get null, e.g. a projection of {size, _data} yields the row
                // {file length, null}; length() returns 0 if the file is missing.
                obj[i] = OpenableColumns.DISPLAY_NAME.equals(proj[i])?"YA5-Update.apk":
                         OpenableColumns.SIZE.equals(proj[i])        ?file.length():null;
            }
            cursor.addRow(obj);
            return cursor;
        } catch (Exception e) {
            // A rejected URI returns null instead of throwing to the caller.
            return null;
        }
    }

    @Override public int update(Uri uri,ContentValues val,String sel,String[] selArg) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri,String sel,String[] selArg) {
        throw new UnsupportedOperationException();
    }

    @Override public Uri insert(Uri uri,ContentValues val) {
        throw new UnsupportedOperationException();
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }
}
