/*
 * A MainActivity that reports private mode and opens a new tab when an incoming intent sets
 * YA5_NEW_PRIVATE_TAB.
 */
package eu.ya5.browser;

import android.content.Intent;

public final class PrivateActivity extends MainActivity {
    @Override boolean isPrivate() { return true; }
    @Override protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("YA5_NEW_PRIVATE_TAB", false)) newTab();
    }
}
