/*
 * Receives the PackageInstaller result for a session that ApkInstallActivity committed. A live
 * installer screen with the same token takes it at once; otherwise the status and message are
 * kept under the token in "ya5.install.sessions", where restoreResult finds them later.
 */
package eu.ya5.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class InstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra("token");
        if (token == null || !(context.getPackageName() + ".INSTALL_RESULT").equals(intent.getAction())) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION)
            context.getSharedPreferences("ya5.install.sessions", Context.MODE_PRIVATE).edit()
                .putInt(token + ".status", status).putString(token + ".message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)).commit();
        if (ApkInstallActivity.receive(intent)) return;
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
