/*
 * Robolectric tests for ApkInstallActivity and InstallResultReceiver. Installer results carry the
 * activity's token. A result broadcast while the activity is alive updates its status text. A
 * result that arrives after the activity was destroyed appears once the activity is rebuilt from
 * saved state. When another APK is picked while the first is still copying, the file the installer
 * keeps must be named from the activity's token.
 */
package eu.ya5.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;

import eu.ya5.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The installer's result comes back through InstallResultReceiver, live or after recreation. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * Builds an explicit INSTALL_RESULT intent for InstallResultReceiver carrying the activity
     * token, a PackageInstaller status and a fixed status message.
     */
    Intent result(String token, int status) {
        return new Intent("eu.ya5.browser.INSTALL_RESULT").setClass(RuntimeEnvironment.getApplication(), InstallResultReceiver.class)
            .putExtra("token", token).putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_CONFLICTING_PROVIDER");
    }

    @Test public void liveInstallerShowsTheResult() {
        ApkInstallActivity installer = Robolectric.buildActivity(ApkInstallActivity.class).setup().get();
        // Sent as a real broadcast, so it reaches the live activity through the receiver instead
        // of a direct call.
        RuntimeEnvironment.getApplication().sendBroadcast(result(installer.token, PackageInstaller.STATUS_SUCCESS));
        Screens.idle();
        assertTrue(installer.status.getText().toString().startsWith("App erfolgreich installiert."));
    }

    @Test public void apkPickedWhileTheFirstIsStillCopyingStaysTheOneToInstall() throws Exception {
        java.util.concurrent.CountDownLatch picked = new java.util.concurrent.CountDownLatch(1);
        Uri first = Uri.parse("content://cloud.example/first.apk"), second = Uri.parse("content://cloud.example/second.apk");
        // The first APK's stream blocks each read until the latch opens; when interrupted it
        // returns -1, which ends the stream.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(first, new java.io.ByteArrayInputStream(new byte[] {1}) {
            @Override public synchronized int read(byte[] b, int off, int len) { try { picked.await(); } catch (InterruptedException e) { return -1; } return super.read(b, off, len); }
        });
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(second, new java.io.ByteArrayInputStream(new byte[] {2}));
        ApkInstallActivity installer = Robolectric.buildActivity(ApkInstallActivity.class, new Intent().setData(first)).setup().get();
        Screens.find(installer.getWindow().getDecorView(), "Andere APK auswählen").performClick();
        // Feeds the second APK back as the picker result while the first copy is still blocked.
        shadowOf(installer).receiveResult(shadowOf(installer).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(second));
        // Settles up to 20 times until the status shows that APK preparation is under way, then
        // releases the first copy.
        for (int i = 0; i < 20 && !installer.status.getText().toString().startsWith("APK-Vorbereitung"); i++) Screens.settle();
        picked.countDown();
        Screens.settle();
        // The file the installer keeps is named from the activity's token as install-<token>.apk.
        assertEquals("install-" + installer.token + ".apk", installer.file.getName());
    }

    @Test public void resultArrivingWhileRecreatedIsShownAfterwards() {
        ActivityController<ApkInstallActivity> first = Robolectric.buildActivity(ApkInstallActivity.class).setup();
        // Saves state and fully destroys the first activity before the result exists, so no live
        // activity can receive it.
        Bundle saved = new Bundle(); first.saveInstanceState(saved); first.pause().stop().destroy();
        // Calls the receiver directly; the result is matched only by the old activity's token.
        new InstallResultReceiver().onReceive(RuntimeEnvironment.getApplication(), result(first.get().token, PackageInstaller.STATUS_FAILURE_CONFLICT));
        // Rebuilding from the saved bundle restores that token, which lets the new activity pick
        // up the stored result.
        ApkInstallActivity again = Robolectric.buildActivity(ApkInstallActivity.class).setup(saved).get();
        assertTrue(again.status.getText().toString().startsWith("Konflikt mit einer vorhandenen App."));
        // The status text ends with the installer's own message after an "Android: " prefix.
        assertTrue(again.status.getText().toString().endsWith("Android: INSTALL_FAILED_CONFLICTING_PROVIDER"));
    }
}
