/*
 * Handles a broadcast by killing a given process and then deleting the private WebView profile
 * named by the suffix extra.
 */
package eu.ya5.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Malformed suffixes, non-positive pids and this process's own pid are ignored; the 120 ms delay
 * separates the kill from the deletion of the killed process's files.
 */
public final class PrivateCleanupReceiver extends BroadcastReceiver { @Override public void onReceive(final Context context, final Intent intent) { final String suffix = intent.getStringExtra("suffix"); final int pid = intent.getIntExtra("pid", -1); if (suffix == null || !suffix.matches("ya5_private_[a-f0-9]+") || pid <= 0 || pid == android.os.Process.myPid()) return; android.os.Process.killProcess(pid); final Context app = context.getApplicationContext(); new Handler(Looper.getMainLooper()).postDelayed(() -> PrivateSession.cleanProfile(app, suffix), 120); } }
