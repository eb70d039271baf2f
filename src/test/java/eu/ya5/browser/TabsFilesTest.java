/*
 * Robolectric tests for tabs, private tabs, downloads, the file list, ZIP archives, file routing
 * and the shared-storage provider. Several tests do real file I/O in the browser's downloads
 * folder and wait for background work by sleeping and idling the main looper. A retry count bounds
 * each wait, so a hang fails the test instead of blocking it. The archive field and the archive
 * and status helpers share one ArchiveActivity controller: archive writes a ZIP and starts the
 * activity from the intent the browser sends, and status waits until its first text has left the
 * loading state.
 */
package eu.ya5.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import eu.ya5.Screens;
import eu.ya5.routing.ArchiveActivity;
import eu.ya5.routing.DefaultsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Tabs, private tabs, downloads, files, archives, file routing and shared storage. */
@RunWith(RobolectricTestRunner.class)
public class TabsFilesTest {
    MainActivity browser;

    @Before public void start() throws Exception { browser = (MainActivity) Screens.launch(); }

    @Test public void tabsOpenSwitchCloseAndReopen() {
        BrowserTest.visit(browser, "https://example.org/one");
        browser.newTab();
        // newTab adds a second tab next to the one holding the visited page.
        assertEquals(2, browser.tabs.size());
        browser.tabMenu();
        // The tab menu lists each tab as a marker, a profile name and its URL; tapping the first
        // tab makes its page current again.
        Screens.tap("○ Allgemein · https://example.org/one");
        assertEquals("https://example.org/one", browser.web.getUrl());
        browser.tabMenu();
        Screens.tap("Aktuellen Tab schließen");
        assertEquals(1, browser.tabs.size());
        // After closing, the recently-closed list can reopen the page, which adds a tab again and
        // shows its URL.
        browser.recentlyClosed();
        Screens.tap("https://example.org/one");
        assertEquals(2, browser.tabs.size());
        assertEquals("https://example.org/one", browser.web.getUrl());
    }

    @Test public void privateTabsRunApartKeepNoHistoryAndAreWipedAfterwards() throws Exception {
        browser.privateTab();
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(PrivateActivity.class.getName(), started.getComponent().getClassName());
        // Private tabs run in their own activity, declared to run in a process whose name ends in
        // ":private".
        assertTrue(browser.getPackageManager().getActivityInfo(started.getComponent(), 0).processName.endsWith(":private"));
        PrivateActivity privateTabs = Robolectric.buildActivity(PrivateActivity.class, started).setup().get();
        BrowserTest.visit(privateTabs, "https://example.org/secret");
        // The private session records no history; "[]" is read both when the key is missing and
        // when it holds an empty list.
        assertEquals("[]", privateTabs.prefs.getString("history", "[]"));
        // A further private-tab intent delivered to the running activity adds a tab instead of
        // starting a new activity.
        privateTabs.onNewIntent(new Intent(started));
        assertEquals(2, privateTabs.tabs.size());
        Screens.linkDataDir(privateTabs);
        // Builds the private session's WebView data folder by hand; Android names such folders
        // "app_webview_" plus the data-directory suffix, and cleanup must delete this one.
        File profile = new File(privateTabs.getApplicationInfo().dataDir, "app_webview_" + PrivateSession.suffix());
        profile.mkdirs();
        privateTabs.finish();
        privateTabs.onDestroy();
        // Destroying the activity broadcasts a cleanup intent; the test takes it from the
        // broadcasts the app has sent and delivers it to the receiver itself.
        Intent cleanup = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The test sets the pid extra to a fixed number before delivering the intent.
        cleanup.putExtra("pid", 99999);
        new PrivateCleanupReceiver().onReceive(privateTabs, cleanup);
        // Idles the main looper for 200 ms so that delayed work posted by the receiver runs before
        // the folder is checked.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(profile.exists());
    }

    @Test public void downloadsLandAndOpenThroughTheShareProvider() throws Exception {
        File source = File.createTempFile("notes", ".txt"); Files.writeString(source.toPath(), "Hallo");
        // Starts a download from a file: URI; the content disposition names the file notes.txt and
        // the length is the 5 bytes of "Hallo".
        shadowOf(browser.web).getDownloadListener().onDownloadStart(source.toURI().toString(), "UA", "attachment; filename=\"notes.txt\"", "text/plain", 5);
        File landed = new File(browser.downloads, "notes.txt");
        // The file arrives asynchronously, so the test polls up to 100 × 20 ms = 2 s before
        // reading it.
        for (int i = 0; i < 100 && !landed.isFile(); i++) Thread.sleep(20);
        assertEquals("Hallo", Files.readString(landed.toPath()));
        browser.showFiles(browser.downloads);
        Screens.tap("notes.txt");
        Screens.tap("Öffnen");
        Uri shared = shadowOf(browser).getNextStartedActivity().getData();
        // Opening hands other apps a content URI under the exports authority rather than a file
        // path; reading the URI back shows that the provider serves the bytes.
        assertEquals("content://eu.ya5.browser.exports/notes.txt", shared.toString());
        try (InputStream in = browser.getContentResolver().openInputStream(shared)) { assertEquals("Hallo", new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    @Test public void filesAreRenamedAndCopiedButNeverOverwritten() throws Exception {
        Files.writeString(new File(browser.downloads, "a.txt").toPath(), "A");
        Files.writeString(new File(browser.downloads, "b.txt").toPath(), "B");
        browser.fileMenu(new File(browser.downloads, "a.txt"));
        Screens.tap("Umbenennen");
        ((android.widget.EditText) Screens.find(Screens.dialog().getWindow().getDecorView(), "a.txt")).setText("b.txt");
        Screens.tap("OK");
        // Renaming onto an existing name is refused with a toast, and b.txt keeps its content.
        assertEquals("Dieser Name ist bereits vergeben.", ShadowToast.getTextOfLatestToast());
        browser.fileMenu(new File(browser.downloads, "a.txt"));
        Screens.tap("Kopieren");
        // The first copy gets the "Kopie von " prefix.
        assertEquals("A", Files.readString(new File(browser.downloads, "Kopie von a.txt").toPath()));
        browser.fileMenu(new File(browser.downloads, "a.txt"));
        Screens.tap("Kopieren");
        // A second copy would reuse that name, so it is refused instead of overwriting the first
        // copy.
        assertEquals("Zieldatei existiert bereits.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void archivesAreListedAndEscapingEntriesRefused() throws Exception {
        // The second line of the status counts the entries: the folder "docs/" and the file make
        // 2.
        assertEquals("2 Einträge", archive("docs.zip", "docs/", "docs/a.txt").split("\n")[1]);
        archive.get().finish(); archive.destroy();
        // Finishing and destroying the activity must delete its temporary "archive-" copy from the
        // cache folder.
        assertEquals(0, browser.getCacheDir().list((folder, name) -> name.startsWith("archive-")).length);
        // An entry path with "../" would escape the extraction folder, so the whole archive is
        // refused with an error status.
        assertTrue(archive("evil.zip", "../evil.txt").startsWith("ZIP kann nicht geöffnet werden: Unsicherer ZIP-Pfad"));
    }

    @Test public void archiveTurnedWhileStillCopyingIsListedWhole() throws Exception {
        File zip = new File(browser.downloads, "slow.zip");
        // A ZIP with a single empty entry; the stream below delivers its bytes unchanged once
        // reading is allowed.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) { out.putNextEntry(new ZipEntry("a.txt")); out.closeEntry(); }
        java.util.concurrent.CountDownLatch turned = new java.util.concurrent.CountDownLatch(1);
        Uri shared = Uri.parse("content://cloud.example/slow.zip");
        shadowOf(browser.getContentResolver()).registerInputStream(shared, new java.io.FilterInputStream(new java.io.FileInputStream(zip)) {
            // Every read blocks until the latch opens, which holds the copy from the content URI
            // in progress while the activity is recreated.
            @Override public int read(byte[] b, int off, int len) throws java.io.IOException { try { turned.await(); } catch (InterruptedException e) { throw new java.io.IOException(e); } return super.read(b, off, len); }
        });
        archive = Robolectric.buildActivity(ArchiveActivity.class, new Intent().setData(shared)).setup();
        // recreate runs while the first activity instance is still blocked copying; only
        // afterwards is the copy released.
        archive.recreate();
        turned.countDown();
        // The recreated activity must still end up listing the complete archive, with its one
        // entry.
        assertEquals("1 Einträge", status().split("\n")[1]);
    }

    org.robolectric.android.controller.ActivityController<ArchiveActivity> archive;

    /**
     * Writes a ZIP made only of empty entries, opens it the way the file list would, and builds
     * ArchiveActivity from the intent the browser started.
     */
    String archive(String name, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(browser.downloads, name)))) { for (String e : entries) { zip.putNextEntry(new ZipEntry(e)); zip.closeEntry(); } }
        browser.openFile(new File(browser.downloads, name));
        Intent open = shadowOf(browser).getNextStartedActivity();
        archive = Robolectric.buildActivity(ArchiveActivity.class, open).setup();
        return status();
    }

    String status() throws Exception {
        // First waits up to about 1 s for the content view to be laid out, so the decor view
        // already holds texts.
        for (int i = 0; i < 100 && !archive.get().findViewById(android.R.id.content).isLaidOut(); i++) Thread.sleep(10);
        String status = "";
        // Then, for up to about 2 s, idles the main looper until the first text is neither empty
        // nor the "ZIP wird…" loading message, which lets results posted by the worker reach the
        // screen.
        for (int i = 0; i < 200 && (status.isEmpty() || status.startsWith("ZIP wird")); i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); status = Screens.texts(archive.get().getWindow().getDecorView()).get(0); }
        return status;
    }

    @Test public void fileRoutingSendsApksToTheInstallerAndSetsUpDefaults() throws Exception {
        Files.writeString(new File(browser.downloads, "app.apk").toPath(), "x");
        browser.openFile(new File(browser.downloads, "app.apk"));
        // APK files are not opened directly but routed to the install activity, identified by its
        // class name.
        assertEquals("eu.ya5.install.ApkInstallActivity", shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        BrowserMenu.show(browser);
        Screens.tap("Standard-Apps einrichten");
        // The menu entry for default apps starts DefaultsActivity.
        assertEquals(DefaultsActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void sharedStorageListsRenamesAndDeletesDownloads() throws Exception {
        // The file's modification time is set 600 000 ms (10 minutes) in the past.
        File file = new File(browser.downloads, "old.txt"); Files.writeString(file.toPath(), "x"); file.setLastModified(System.currentTimeMillis() - 600_000);
        Files.writeString(new File(browser.downloads, "taken.txt").toPath(), "y");
        Uri storage = Uri.parse("content://eu.ya5.browser.ya5storage/files");
        String id;
        try (Cursor c = browser.getContentResolver().query(storage, null, null, null, null)) {
            // Column 0 holds the id and column 1 the display name; if old.txt is not listed, id
            // stays null.
            id = null; while (c.moveToNext()) if (c.getString(1).equals("old.txt")) id = c.getString(0);
        }
        Bundle name = new Bundle(); name.putString("name", "taken.txt");
        // The provider exposes rename and delete through ContentResolver.call, with the file id as
        // the argument and the new name in the extras.
        Bundle refused = browser.getContentResolver().call(storage, "rename", id, name);
        // Renaming onto an existing name reports ok = false instead of overwriting taken.txt.
        assertFalse(refused.getBoolean("ok"));
        assertTrue(browser.getContentResolver().call(storage, "delete", id, null).getBoolean("ok"));
        // A successful delete removes the underlying file from the downloads folder.
        assertFalse(file.exists());
    }
}
