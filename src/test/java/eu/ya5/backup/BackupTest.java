/*
 * Drives backups through the browser. One test exports a snapshot from the menu's backup screen,
 * changes a preference, asks for a restore and checks that the next prepare brings the old value
 * back. Another checks that a hash-routed page is loaded again with ya5ui=111 in its query before
 * the fragment. The third plants an archive entry that climbs out of its folder and expects
 * restore to refuse it.
 */
package eu.ya5.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import eu.ya5.Screens;
import eu.ya5.quick.Quick;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Backup from the browser menu: snapshot at start, export, restore, damaged archives refused. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Test public void snapshotIsExportedAndRestoredOnTheNextStart() throws Exception {
        Activity browser = Screens.launch();
        // Linked before any data is written, so the test runs through a path like the platform's
        // /data/user/0.
        Screens.linkDataDir(browser);
        browser.getSharedPreferences("browser", 0).edit().putString("marker", "vorher").commit();
        // Removing the archive first means the following prepare starts with no snapshot left from
        // earlier.
        new File(Snapshot.archive(browser).getPath()).delete();
        Snapshot.prepare(browser);
        eu.ya5.browser.BrowserMenuAccess.show(browser, "Datensicherung");
        Intent open = shadowOf(browser).getNextStartedActivity();
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, open).setup().get();
        assertTrue(Screens.texts(backup.getWindow().getDecorView()).toString().contains("Dateigröße"));
        File export = File.createTempFile("export", ".zip");
        Screens.find(backup.getWindow().getDecorView(), "Sicherung als ZIP exportieren").performClick();
        // Answers the file picker that the export started with the temp file's URI, as if the user
        // had chosen it.
        shadowOf(backup).receiveResult(shadowOf(backup).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(export)));
        assertEquals("Sicherung exportiert.", ShadowToast.getTextOfLatestToast());
        try (ZipFile zip = new ZipFile(export)) { assertTrue(zip.getEntry("YA5-Sicherung.txt") != null); }
        browser.getSharedPreferences("browser", 0).edit().putString("marker", "nachher").commit();
        Screens.find(backup.getWindow().getDecorView(), "Gesicherten Datenstand wiederherstellen").performClick();
        Screens.idle();
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // Confirming is checked through the restore-request file it leaves; the old value is only
        // asserted after the next prepare.
        assertTrue(new File(Snapshot.dir(browser), "restore-request").exists());
        Snapshot.prepare(browser);
        // Reads browser.xml from disk, so the check sees what the file holds rather than a
        // SharedPreferences instance kept in memory.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(browser.getApplicationInfo().dataDir, "shared_prefs/browser.xml").toPath())).contains("vorher"));
    }

    @Test public void hashRoutedPageReloadsWithTheMarkerBeforeItsFragment() throws Exception {
        // Android starts the provider with the process; Robolectric does so on its first use.
        RuntimeEnvironment.getApplication().getContentResolver().getType(Uri.parse("content://eu.ya5.browser.ya5backup/"));
        Activity browser = Screens.launch();
        WebView web = Quick.web(browser.getWindow().getDecorView());
        web.loadUrl("https://ya5-cal.sample-host.example/app#/woche");
        // Moves the main looper on by 1.5 seconds, so work posted with a delay up to then has run
        // before the last loaded URL is read.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("https://ya5-cal.sample-host.example/app?ya5ui=111#/woche", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void damagedArchiveIsRefused() throws Exception {
        Activity browser = Screens.launch();
        // The entry name ../../outside leaves the archive's area, so restore must reject it with
        // that message instead of writing it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Snapshot.archive(browser)))) { zip.putNextEntry(new ZipEntry("../../outside")); zip.closeEntry(); }
        // fail() is reached only if restore returns normally.
        try { Snapshot.restore(browser); fail(); } catch (IOException expected) { assertEquals("Unbekannter Sicherungsbereich", expected.getMessage()); }
    }
}
