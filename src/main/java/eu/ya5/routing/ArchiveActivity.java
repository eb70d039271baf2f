/*
 * Shows the contents of a shared ZIP and unpacks it into a folder the user picks through the
 * Android document tree picker. On first creation a background thread copies the incoming URI into
 * a uniquely named cache file, then lists the entries and enables the extract button once the scan
 * succeeds. pick launches the folder picker, and onActivityResult builds a new subfolder and
 * recreates the entry tree there on a second thread. The busy flag and the button's enabled state
 * keep one extraction running at a time. The cache path and title are saved in the instance state
 * so a recreated activity reopens the same copy instead of copying again.
 */
package eu.ya5.routing;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.ya5.catalog.Ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ArchiveActivity extends Activity {
    /**
     * Limits in bytes: 600L << 20 is 600 × 1,048,576 = 629,145,600 for the copied ZIP, and 2048L
     * << 20 is 2 GiB for all unpacked data together.
     */
    private static final long MAX_ZIP = 600L << 20, MAX_UNPACKED = 2048L << 20;
    private static final int MAX_TREE = 10_000, SHOWN = 120;
    LinearLayout box; TextView status; Button extract;
    File archive;
    String title = "Archiv"; boolean busy;
    /**
     * The copy and scan thread; it is handed to a recreated instance, which waits for it.
     */
    Thread worker;
    public static void open(Activity activity, Uri uri) {
        Intent i=new Intent(activity,ArchiveActivity.class).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries the read grant on the URI to the started activity along with
        // FLAG_GRANT_READ_URI_PERMISSION.
        i.setClipData(ClipData.newRawUri("ZIP",uri)); activity.startActivity(i);
    }
    @Override public void onCreate(Bundle state) { super.onCreate(state);
        ScrollView scroll=new ScrollView(this); scroll.setBackgroundColor(0xff111c2c); box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);
        int p=(int)(16*getResources().getDisplayMetrics().density); box.setPadding(p,p,p,p);
        scroll.addView(box); setContentView(scroll); box.setOnApplyWindowInsetsListener((v,i)->{box.setPadding(p+i.getSystemWindowInsetLeft(),p+i.getSystemWindowInsetTop(),p+i.getSystemWindowInsetRight(),p+i.getSystemWindowInsetBottom());return i;});
        status=new TextView(this); status.setTextColor(0xffedf4fc); status.setTextSize(16); status.setText("ZIP wird geprüft …"); box.addView(status);
        extract=Ui.button(this,"folder","Zielordner auswählen und entpacken",this::pick); extract.setEnabled(false); box.addView(extract);
        box.addView(Ui.button(this,"back","Schließen",this::finish));
        // A fresh start takes title and cache path from the intent and a random UUID; a recreation
        // takes both from the bundle written in onSaveInstanceState.
        title=state==null?FileRouter.name(this,getIntent().getData()):state.getString("title");
        archive=state==null?new File(getCacheDir(),"archive-"+UUID.randomUUID()+".zip"):new File(state.getString("file"));
        // cached is captured before the thread starts, so a recreated activity skips the copy and
        // scans the file that is already in the cache, once the previous instance's thread has
        // finished copying it.
        boolean cached=state!=null; Thread previous=(Thread)getLastNonConfigurationInstance(); worker=new Thread(()->{try{ if(previous!=null)previous.join();
            // Copy the shared ZIP into the cache once, capped at MAX_ZIP
            if(!cached)try(InputStream in=getContentResolver().openInputStream(getIntent().getData());OutputStream out=new FileOutputStream(archive)){
                // The size is checked before each write, so an oversize stream stops with at most
                // 600 MB on disk, and the error is shown through the catch below.
                byte[] b=new byte[64*1024];int r;long total=0;while((r=in.read(b))!=-1){total+=r;if(total>MAX_ZIP)throw new IOException("ZIP größer als 600 MB");out.write(b,0,r);}}
            int[] count={0}; StringBuilder listing=new StringBuilder(); try(ZipFile zip=new ZipFile(archive)) {
                for(Enumeration<? extends ZipEntry> e=zip.entries();e.hasMoreElements();) {
                    // The return value of SafeZip.parts is discarded here; any exception it throws
                    // ends the scan and shows the error text. The count rises before the test, so
                    // the 10,001st entry throws.
                    ZipEntry en=e.nextElement(); SafeZip.parts(en.getName()); if(++count[0]>MAX_TREE)throw new IOException("Mehr als 10.000 Einträge");
                    // Only the first 120 names are listed; the hint line below appears when more
                    // exist.
                    if(count[0]<=SHOWN)listing.append(en.getName()).append('\n'); }
            } String text=title+"\n"+count[0]+" Einträge\n\n"+listing+(count[0]>SHOWN?"\nWeitere Einträge …":"");
            // Skips the view update once the activity is destroyed; only a successful scan enables
            // extraction.
            runOnUiThread(()->{if(!isDestroyed()){status.setText(text);extract.setEnabled(true);}});}catch(Exception e){runOnUiThread(()->status.setText("ZIP kann nicht geöffnet werden: "+e.getMessage()));}}); worker.start();
    }
    @Override public Object onRetainNonConfigurationInstance() { return worker; }
    /**
     * The cache copy is deleted once the activity is finished; a recreation keeps it.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (isFinishing()) archive.delete(); }
    void pick() {
        if(busy)return; try{startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),1);}catch(Exception e){status.setText("Keine Android-Ordnerauswahl verfügbar.");}
    }
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);
        // Request code 1 matches pick; a cancelled picker changes nothing.
        if(code!=1||result!=RESULT_OK||data==null)return; Uri tree=data.getData(); busy=true;extract.setEnabled(false); status.setText("ZIP wird entpackt …");
        new Thread(()->{Uri parent=null; Uri dir=null;try{parent=DocumentsContract.buildDocumentUriUsingTree(tree,DocumentsContract.getTreeDocumentId(tree));
            // The subfolder name drops a trailing ".zip" in any case and adds a millisecond stamp,
            // so "Fotos.ZIP" gives "Fotos-entpackt-" followed by the current time.
            dir=DocumentsContract.createDocument(getContentResolver(),parent,DocumentsContract.Document.MIME_TYPE_DIR,title.replaceFirst("(?i)\\.zip$","")+"-entpackt-"+System.currentTimeMillis());
            // dirs maps a slash-joined path prefix to the folder document already created for it,
            // with "" as the new subfolder itself.
            if(dir==null)throw new IOException("Zielordner nicht beschreibbar"); Map<String,Uri> dirs=new HashMap<>(); dirs.put("",dir); int[] count={0};
            // Unpacked bytes are counted across all entries
            long unpacked=0;
            try(ZipFile zip=new ZipFile(archive)) {for(Enumeration<? extends ZipEntry> entries=zip.entries();entries.hasMoreElements();){
                ZipEntry entry=entries.nextElement(); String[] parts=SafeZip.parts(entry.getName()); if(++count[0]>MAX_TREE)throw new IOException("Mehr als 10.000 Einträge");
                // For parts a, b, c.txt the keys are "a" and "a/b" as folders and "c.txt" as a
                // file; the last part counts as a folder only when the entry itself is one.
                Uri current=dir; String prefix=""; for(int i=0;i<parts.length;i++) {boolean directory=i<parts.length-1||entry.isDirectory(); String key=prefix+parts[i];
                    // Folders are looked up first so shared prefixes reuse one document, while
                    // every file part gets a new document.
                    Uri child=directory?dirs.get(key):null; if(child==null){child=DocumentsContract.createDocument(getContentResolver(),current,directory?DocumentsContract.Document.MIME_TYPE_DIR:FileRouter.type(null,parts[i]),parts[i]);
                        if(child==null)throw new IOException("Datei konnte nicht angelegt werden: "+parts[i]); if(!directory)try(InputStream in=zip.getInputStream(entry);OutputStream out=getContentResolver().openOutputStream(child,"w")){
                            // unpacked keeps its value from entry to entry, so the 2 GiB limit
                            // applies to the sum of all files.
                            if(out==null)throw new IOException("Kein Schreibzugriff"); byte[] b=new byte[64*1024]; int r; while((r=in.read(b))!=-1){unpacked+=r;if(unpacked>MAX_UNPACKED)throw new IOException("Entpackte Daten größer als 2 GB");out.write(b,0,r);}}
                        if(directory)dirs.put(key,child);} current=child; prefix=key+"/"; }
            }}
            int total=count[0]; runOnUiThread(()->{busy=false;status.setText(total+" Einträge erfolgreich in einen neuen Unterordner entpackt.\n"+title);extract.setEnabled(true);});
        }catch(Exception e){if(dir!=null)try{DocumentsContract.deleteDocument(getContentResolver(),dir);}catch(Exception ignored){} Exception failure=e;
            runOnUiThread(()->{busy=false;status.setText("Entpacken fehlgeschlagen: "+failure.getMessage()+"\nEin eventuell verbliebener unvollständiger Unterordner kann entfernt werden.");extract.setEnabled(true);});} }).start();
    }
    /**
     * Only the path and title are saved; the copied ZIP stays in the cache for the recreated
     * activity.
     */
    @Override protected void onSaveInstanceState(Bundle state){super.onSaveInstanceState(state);state.putString("file",archive.getAbsolutePath());state.putString("title",title);}
}
