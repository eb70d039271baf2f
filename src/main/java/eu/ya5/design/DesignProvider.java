/*
 * Exposes one shared design policy to other apps through ContentProvider.call with two methods,
 * read and write, and rejects the standard query, insert, update and delete calls. Each call first
 * checks the caller. The same uid passes; otherwise some package of the calling uid must have
 * exactly one signing certificate whose SHA-256 hex digest appears in TRUST. The policy is kept as
 * a JSON string in private SharedPreferences, and writes must pass DesignPolicy.validate and a
 * revision check before replacing it. Creating the provider also schedules DesignRuntime.install
 * on the main thread.
 */
package eu.ya5.design;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DesignProvider extends ContentProvider {
    public static final String ACTION = "eu.ya5.DESIGN_PARTICIPANT";
    /**
     * Preferences file that holds the stored policy under the key policy.
     */
    public static final String PREF = "ya5.shared.design.v1";
    /**
     * SHA-256 digests of signing certificates as lowercase hex, compared by exact string match
     * with the output of certificate.
     */
    public static final String[] TRUST = {
            "8645876401cfbccb57ed6139c99da5cf0742d430c240ece708b932d587cf25d5",
            "413967a409a45c53b7c7e5bd03e68ac09022413adce78d004219f8f37b17b1a9",
            "3c054c6eb3c8d4f28280ef6b2a77a2497d9467edd3f336aacc3052ebf397cf4c",
            "6e656b2cf6245ae3b918d84a893b0ee772e05afc81313ddbd4ce06099347de73",
            "3b0705ef5d015c13ee073d3aafa4c4bb839253ccc1ac0421d0e7a7eab451ff6b"
    };

    @Override public boolean onCreate() {
        Context app = getContext();
        // Posting runs install after provider creation has returned, not inside it.
        new Handler(Looper.getMainLooper()).post(() -> DesignRuntime.install(app));
        return true;
    }

    /**
     * Returns 64 lowercase hex characters for a single signer. It returns an empty string when
     * there is no signer or more than one, and that string matches no TRUST entry. The mask turns
     * each byte into 0 to 255 before formatting.
     */
    static String certificate(Context context, String pkg) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        if (info.signatures == null || info.signatures.length != 1) return "";
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
        StringBuilder text = new StringBuilder();
        for (byte b : hash) text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return text.toString();
    }

    /**
     * Any failure, such as an unknown package, counts as no match.
     */
    public static boolean trusted(Context context, String pkg) {
        try {
            String cert = certificate(context, pkg);
            for (String expected : TRUST) if (expected.equals(cert)) return true;
        } catch (Exception ignored) {}
        return false;
    }

    // Only the own process or an app signed with a trusted certificate may call in
    void verify() {
        // Calls from the own uid of this app skip the certificate check.
        if (Binder.getCallingUid() == android.os.Process.myUid()) return;
        // A uid can map to several packages, and one match is enough; a null list falls through to
        // the exception.
        String[] packages = getContext().getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages != null) for (String pkg : packages) if (trusted(getContext(), pkg)) return;
        throw new SecurityException("YA5 signierte App erforderlich");
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * read returns the stored string, or {} when nothing has been written, together with protocol
     * 1. Any other method, or write without extras, throws.
     */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        verify();
        Bundle out = new Bundle();
        if ("read".equals(method)) {
            out.putString("policy", prefs(getContext()).getString("policy", "{}"));
            out.putInt("protocol", 1);
            return out;
        }
        if (!"write".equals(method) || extras == null) throw new IllegalArgumentException("Design-Protokoll");
        String policy = extras.getString("policy");
        // Limits the JSON text to 65536 characters before parsing.
        if (policy == null || policy.length() > 65536) throw new IllegalArgumentException("Design-Daten");
        try {
            JSONObject value = new JSONObject(policy);
            DesignPolicy.validate(value);
            // The class lock makes read, compare and write one step for concurrent calls in this
            // process, so two writers cannot both pass the revision check against the same old
            // value.
            boolean newer;
            synchronized (DesignProvider.class) {
                JSONObject old = new JSONObject(prefs(getContext()).getString("policy", "{}"));
                // A revision equal to or newer than the stored one replaces it, and an older one
                // leaves the stored policy unchanged and is reported as not saved. commit is
                // synchronous, and a false result means the write failed.
                newer = value.getLong("revision") >= old.optLong("revision", 0);
                if (newer && !prefs(getContext()).edit().putString("policy", value.toString()).commit()) {
                    throw new IllegalStateException("Speicher voll");
                }
            }
            out.putBoolean("saved", newer);
            if (newer) getContext().getContentResolver().notifyChange(Uri.parse("content://" + getContext().getPackageName() + ".ya5design"), null);
            return out;
        } catch (JSONException e) { throw new IllegalArgumentException("Design-Daten", e); }
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Cursor query(Uri uri, String[] a, String b, String[] c, String d) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String a, String[] b) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues a, String b, String[] c) { throw new UnsupportedOperationException(); }
}
