package eu.ya5.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import eu.ya5.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The entries of BrowserMenu and the remote-control and touch handling. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    MainActivity browser;

    @Before public void start() throws Exception { browser = (MainActivity) Screens.launch(); BrowserTest.visit(browser, "https://example.org/page"); }

    void menu(String entry) { BrowserMenu.show(browser); Screens.tap(entry); }

    @Test public void pageToolsShareTranslateDesktopReadAndPin() {
        menu("Teilen");
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        // Sharing starts a chooser; the actual share intent, with the page URL as EXTRA_TEXT, is
        // nested inside it as EXTRA_INTENT.
        assertEquals("https://example.org/page", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu("Desktopansicht");
        // Desktop view is detected through a desktop-style user agent that contains X11.
        assertTrue(browser.web.getSettings().getUserAgentString().contains("X11"));
        menu("Lesemodus");
        // Reading mode runs a script that looks for the page's article element.
        assertTrue(shadowOf(browser.web).getLastEvaluatedJavascript().contains("querySelector('article')"));
        menu("Zum Startbildschirm hinzufügen");
        // Adding to the home screen is expected to pin exactly one shortcut.
        assertEquals(1, browser.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
        menu("Vollbild");
        // Fullscreen hides the browser chrome with GONE, not INVISIBLE, so it takes no layout
        // space.
        assertEquals(View.GONE, browser.chrome.getVisibility());
        menu("Übersetzen");
        // Translate comes last because it navigates away from the page that the earlier tools act
        // on. The page URL is percent-encoded into the u parameter, with German as the target
        // language.
        assertTrue(browser.web.getUrl().startsWith("https://translate.google.com/translate?sl=auto&tl=de&u=https%3A%2F%2Fexample.org%2Fpage"));
    }

    @Test public void qrScanNeedsAScannerAndOpensWhatItReads() {
        menu("QR / Barcode scannen");
        // With no activity registered for the ZXing SCAN action, the entry only shows a toast.
        assertEquals("Kein QR-Scanner installiert.", ShadowToast.getTextOfLatestToast());
        android.content.pm.ResolveInfo scanner = new android.content.pm.ResolveInfo(); scanner.activityInfo = new android.content.pm.ActivityInfo(); scanner.activityInfo.packageName = "scanner.app"; scanner.activityInfo.name = "Scan";
        // Registers a fake scanner so that the SCAN intent now resolves and the entry starts it.
        shadowOf(browser.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner);
        menu("QR / Barcode scannen");
        Intent request = shadowOf(browser).getNextStartedActivity();
        shadowOf(browser).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "example.com/qr"));
        // The scanned text goes through the same address rules as typed input, so a bare host gets
        // https.
        assertEquals("https://example.com/qr", browser.web.getUrl());
    }

    @Test public void appearanceFollowsThemeAccentDimAndSuggestionSetting() {
        menu("Design & Glasoptik");
        Screens.tap("Hell");
        Screens.settle();
        // Choosing the light theme changes the root background colour once Screens.settle has let
        // the change take effect.
        assertEquals(0xffe6edf5, ((ColorDrawable) browser.root.getBackground()).getColor());
        menu("Design & Glasoptik");
        Screens.tap("Akzent Türkis");
        Screens.settle();
        assertEquals(0xff64d8cf, UiTheme.accent(browser, 0));
        menu("Hintergrund & Abdunklung");
        Screens.tap("Abdunklung 60 %");
        // A 60 % dim is stored as alpha: 0.6 × 255 = 153.
        assertEquals(153, ((ColorDrawable) browser.dimmer.getBackground()).getAlpha());
        menu("Weitere Funktionen");
        // The label shows the current state ("an"); tapping it flips the setting, so the stored
        // preference becomes false while its default reads true.
        Screens.tap("Online-Suchvorschläge · an");
        assertFalse(browser.prefs.getBoolean("suggestions.online", true));
    }

    @Test public void siteSettingsAndClearingData() {
        menu("Website-Einstellungen");
        Screens.tap("JavaScript · an");
        // The JavaScript toggle applies to the live WebView settings and is also saved per host
        // under "js." + host, here js.example.org.
        assertFalse(browser.web.getSettings().getJavaScriptEnabled());
        assertFalse(browser.prefs.getBoolean("js.example.org", true));
        menu("Browserdaten löschen");
        Screens.tap("Verlauf");
        // Clearing only the history removes its preference key entirely.
        assertFalse(browser.prefs.contains("history"));
    }

    /**
     * Sends a key down and a key up; the non-short-circuit | makes sure the up event is still
     * dispatched when down is consumed, and the result is true if either event was handled.
     */
    boolean key(int code) {
        return browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)) | browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test public void remoteEntersThePageMovesAPointerAndComesBack() {
        browser.address.requestFocus();
        // DPAD_DOWN from the focused address bar moves focus into the page and hides the controls.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse(browser.controlsVisible);
        browser.legacyMenu();
        Screens.tap("Zeigermodus");
        float x = browser.pointer.getX();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // One right press moves the pointer by 24 dp; the 0.5 px tolerance allows for rounding
        // when dp is converted to pixels.
        assertEquals(x + browser.dp(24), browser.pointer.getX(), 0.5);
        key(KeyEvent.KEYCODE_BACK);
        // Back leaves the page and pointer and brings the controls back.
        assertTrue(browser.controlsVisible);
    }

    @Test public void inlineKeyboardTypesAndSubmits() {
        browser.showInlineKeyboard();
        for (String k : new String[]{"w", "i", "k", "i"}) Screens.find(browser.keyboard, k).performClick();
        assertEquals("wiki", browser.address.getText().toString());
        Screens.find(browser.keyboard, "Los").performClick();
        // Pressing "Los" hides the keyboard and submits the typed text through the normal address
        // rules, which turns "wiki" into a search.
        assertFalse(browser.inlineKeyboardVisible());
        assertEquals("https://www.google.com/search?q=wiki", browser.web.getUrl());
    }

    @Test public void swipeFromTheLeftEdgeGoesBack() {
        shadowOf(browser.web).setCanGoBack(true);
        float density = browser.getResources().getDisplayMetrics().density; long now = SystemClock.uptimeMillis();
        // Touch-down at x = 5 px, at the very left edge.
        browser.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 300, 0));
        // Lift-off 200 ms later, 120 dp to the right with a 10 px vertical drift; scaling by
        // density keeps the swipe at 120 dp on any screen.
        browser.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 5 + 120 * density, 310, 0));
        // The edge swipe must trigger exactly one goBack; the shadow was told earlier that back
        // navigation is possible.
        assertEquals(1, shadowOf(browser.web).getGoBackInvocations());
    }
}
