/*
 * Serves files from the "exports" folder of the app cache directory to other apps, read-only.
 * `resolve` maps a URI's last path segment to a canonical file. It accepts the file only when its
 * parent is that folder and it is a regular file; otherwise it raises FileNotFoundException.
 * `openFile` and `query` both go through `resolve`. `getType` answers from the name alone: ".apk"
 * gets the package-archive MIME type and anything else is an octet stream. Insert, delete and
 * update always throw.
 */
package eu.ya5.browser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * `resolve` canonicalises both the folder and the candidate before comparing, so a segment like
 * "../other" lands outside the folder and fails the parent check. `openFile` accepts only mode
 * "r". `query` defaults a null projection to display name and size, fills unknown columns with
 * null, and returns null on any failure.
 */
public class ShareProvider extends ContentProvider { @Override public boolean onCreate() { return true; } private File resolve(Uri uri) throws FileNotFoundException { try { File root=new File(getContext().getCacheDir(),"exports").getCanonicalFile(); File f=new File(root,uri.getLastPathSegment()).getCanonicalFile(); if(!f.getParentFile().equals(root)||!f.isFile()) throw new FileNotFoundException(); return f;} catch(IOException e){throw new FileNotFoundException();} } @Override public ParcelFileDescriptor openFile(Uri u,String m) throws FileNotFoundException { if(!"r".equals(m)) throw new FileNotFoundException("Read only"); return ParcelFileDescriptor.open(resolve(u),ParcelFileDescriptor.MODE_READ_ONLY); } @Override public String getType(Uri u) { String n=u.getLastPathSegment().toLowerCase(Locale.ROOT); return n.endsWith(".apk")?"application/vnd.android.package-archive":"application/octet-stream"; } @Override public Cursor query(Uri u,String[] p,String s,String[] a,String o){ try{File f=resolve(u);String[] c=p==null?new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE}:p;MatrixCursor cur=new MatrixCursor(c);Object[] row=new Object[c.length];for(int i=0;i<c.length;i++)row[i]=OpenableColumns.DISPLAY_NAME.equals(c[i])?f.getName():OpenableColumns.SIZE.equals(c[i])?Long.valueOf(f.length()):null;cur.addRow(row);return cur;}catch(Exception e){return null;}} @Override public Uri insert(Uri u,ContentValues v){throw new UnsupportedOperationException();} @Override public int delete(Uri u,String s,String[] a){throw new UnsupportedOperationException();} @Override public int update(Uri u,ContentValues v,String s,String[]a){throw new UnsupportedOperationException();} }
