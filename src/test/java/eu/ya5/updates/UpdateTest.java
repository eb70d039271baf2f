/*
 * Tests the update flow against a local HTTP server that a python script in stubs/ runs as a
 * separate process. serve() fills a temp folder with an APK and a version.txt holding a version
 * number and name, starts the server on a free port, and points the app's "ya5.updates"
 * preferences at it. Each test then launches the browser and checks whether an update is offered,
 * downloaded whole and handed to the installer through a content URI, and how often resuming
 * triggers a check. stop() kills the server after every test.
 */
package eu.ya5.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import eu.ya5.Screens;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Updates from the stand-in server in stubs/: offered, downloaded whole, handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    Process server;
    File folder;
    /**
     * Runs after every test, even a failed one, so no server process outlives its test.
     */
    @After public void stop() { if (server != null) server.destroy(); }

    byte[] serve(String version) throws Exception {
        folder = Files.createTempDirectory("updates").toFile();
        byte[] apk = Files.readAllBytes(new File("target/resources.apk").toPath());
        Files.write(new File(folder, "update.apk").toPath(), apk);
        Files.writeString(new File(folder, "version.txt").toPath(), version);
        // Binding to port 0 makes the OS pick a free port, which is released again for the server
        // to use.
        int port; try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        server = new ProcessBuilder("python3", "stubs/update_server.py", folder.getPath(), String.valueOf(port)).inheritIO().start();
        // Polls up to 100 times, 50 ms apart (about 5 s), until the server accepts a connection;
        // if it never does, the test still goes on.
        for (int i = 0; i < 100; i++) { try (Socket s = new Socket("localhost", port)) { break; } catch (Exception e) { Thread.sleep(50); } }
        RuntimeEnvironment.getApplication().getSharedPreferences("ya5.updates", 0).edit().putString("server", "http://localhost:" + port + "/").commit();
        return apk;
    }

    File update() { return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ya5-updates/update.apk"); }

    /**
     * Settles up to 20 times waiting for a dialog, and returns null if none appears.
     */
    AlertDialog waitForOffer() { for (int i = 0; i < 20; i++) { Screens.settle(); if (ShadowAlertDialog.getLatestAlertDialog() != null) break; } return ShadowAlertDialog.getLatestAlertDialog(); }

    @Test public void newerVersionIsDownloadedOfferedAndHandedToTheInstaller() throws Exception {
        // "7 0.7.0" is newer than the installed version, which the same-version test treats as 6.
        byte[] apk = serve("7 0.7.0");
        Activity browser = Screens.launch();
        AlertDialog offer = waitForOffer();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Intent install = shadowOf(browser).getNextStartedActivity();
        assertEquals("content://eu.ya5.browser.ya5updates/update.apk", install.getData().toString());
        // Identical bytes prove the APK was downloaded whole and served back through the app's own
        // provider.
        try (InputStream in = browser.getContentResolver().openInputStream(install.getData())) { assertArrayEquals(apk, in.readAllBytes()); }
    }

    @Test public void returnAfterHalfAnHourChecksOnceAndNotOnEveryLaterScreen() throws Exception {
        serve("6 0.6.0");
        Activity browser = Screens.launch();
        // Sets "left" 1,900,000 ms (about 31.7 minutes) in the past, beyond half an hour
        // (1,800,000 ms), so this resume counts as a return.
        org.robolectric.util.ReflectionHelpers.setField(browser.getApplication(), "left", System.currentTimeMillis() - 1_900_000);
        new android.app.Instrumentation().callActivityOnResume(browser);
        UpdateClient client = org.robolectric.util.ReflectionHelpers.getField(browser.getApplication(), "client");
        // Waiting on an empty task lets the check that the resume queued on the client's executor
        // finish first.
        client.work.submit(() -> { }).get();
        // The server now offers a newer version, but the second resume must not check again, so no
        // dialog appears.
        Files.writeString(new File(folder, "version.txt").toPath(), "7 0.7.0");
        new android.app.Instrumentation().callActivityOnResume(browser);
        client.work.submit(() -> { }).get();
        Screens.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void sameVersionGivesNoOfferAndNoFile() throws Exception {
        serve("6 0.6.0");
        Screens.launch();
        assertNull(waitForOffer());
        assertFalse(update().exists());
        // Neither the finished file nor the partial ".part" download may exist when nothing newer
        // was offered.
        assertFalse(new File(update().getParentFile(), "update.apk.part").exists());
    }
}
