/*
 * A read-only content provider that exposes a snapshot of the currently shown content: id, view,
 * layer, publish time and optional logo bytes. Both publish overloads write all fields under the
 * class lock, and query copies them under the same lock, so a returned row never mixes two
 * publications. onCreate installs the activity tracker that drives publishing, and every write
 * operation is rejected.
 */
package eu.ya5.remote;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.SystemClock;

public final class RemoteHelpContext extends ContentProvider {
    static volatile String id = "";
    static volatile String view = "page";
    static volatile String layer = "page";
    /**
     * Set from elapsedRealtime, so it counts milliseconds since boot and can only be compared with
     * that clock on the same device.
     */
    static volatile long at;
    static volatile byte[] logo;

    /**
     * This form clears the logo so that a logo from an earlier publication does not stay attached
     * to the new context.
     */
    synchronized static void publish(
            String currentId,
            String currentView,
            String currentLayer) {
        id = currentId;
        view = currentView;
        layer = currentLayer;
        at = SystemClock.elapsedRealtime();
        logo = null;
    }

    synchronized static void publish(
            String currentId,
            String currentView,
            String currentLayer,
            byte[] currentLogo) {
        id = currentId;
        view = currentView;
        layer = currentLayer;
        at = SystemClock.elapsedRealtime();
        logo = currentLogo;
    }

    @Override
    public boolean onCreate() {
        // Provider onCreate runs at process start, so activity tracking is registered before any
        // activity resumes.
        RemoteHelpLifecycle.install(getContext());
        return true;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        int caller = Binder.getCallingUid();
        // Only this app itself and the home package may read the current context
        boolean allowed = caller == android.os.Process.myUid();
        try {
            // If the home package is not installed, the lookup throws and only this app's own uid
            // stays allowed.
            allowed |= caller == getContext().getPackageManager()
                    .getApplicationInfo("eu.ya5.home", 0).uid;
        } catch (Exception ignored) {
        }
        if (!allowed) {
            throw new SecurityException("YA5 OS only");
        }
        // Any path other than /current returns no cursor, after the caller check has already
        // passed.
        if (!"/current".equals(uri.getPath())) return null;
        MatrixCursor cursor = new MatrixCursor(
                new String[]{"id", "view", "layer", "at", "logo"});
        synchronized (RemoteHelpContext.class) {
            cursor.addRow(new Object[]{id, view, layer, at, logo});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/ya5.remotehelp";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
