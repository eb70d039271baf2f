package eu.ya5.browser;

import android.app.Activity;

import eu.ya5.Screens;

/** Lets module tests open the browser menu and tap one of its entries. */
public final class BrowserMenuAccess {
    public static void show(Activity browser, String entry) { BrowserMenu.show((MainActivity) browser); Screens.tap(entry); }
    private BrowserMenuAccess() { }
}
