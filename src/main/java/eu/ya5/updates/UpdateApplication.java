/*
 * Sets up each app process at startup: the private browsing process only prepares its WebView
 * storage, and every other process creates the update client and listens to activity lifecycle
 * events. Started and stopped callbacks count visible activities and record when the last one
 * left, and each resume uses that time to decide whether to run another check before resuming the
 * client.
 */
package eu.ya5.updates;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import eu.ya5.browser.PrivateSession;

public final class UpdateApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private UpdateClient client;

    @Override
    public void onCreate() {
        super.onCreate();
        // The private browsing process gets its own WebView data directory and no update checks
        if ((Build.VERSION.SDK_INT>=28) && Application.getProcessName().endsWith(":private")) {
            PrivateSession.clean(this);
            // WebView accepts a data directory suffix only before its first use in the process, so
            // this must run in onCreate.
            WebView.setDataDirectorySuffix(PrivateSession.suffix());
        } else {
            client=new UpdateClient(this);
            registerActivityLifecycleCallbacks(this);
        }
    }

    @Override public void onActivityCreated(final Activity act,final Bundle bundle) {
    }

    @Override public void onActivityDestroyed(final Activity act) {
        // client is never null here, because callbacks are registered only in the branch that
        // creates it.
        client.detach(act);
    }

    @Override public void onActivityPaused(final Activity act) {
    }

    @Override public void onActivityResumed(Activity act) {
        client.attach(act);
        // Check once per process, and again after the app was in the background for over 30 minutes
        if (!checked || left>0L && System.currentTimeMillis()-left>1_800_000) {
            checked = true;
            // The background trip is used up, so moves between activities do not check again.
            left = 0L;
            client.check();
        }
        client.resume();
    }

    @Override public void onActivitySaveInstanceState(Activity act,Bundle bundle) {
    }

    @Override public void onActivityStarted(final Activity act) {
        visible++;
    }

    @Override public void onActivityStopped(final Activity act) {
        // left stays 0 until every started activity has stopped once, so the 30-minute rule
        // applies only after a real trip to the background.
        if (--visible == 0) left = System.currentTimeMillis();
    }

    private long left = 0L;
    private boolean checked = false;
    private int visible=0;
}
