/*
 * Robolectric tests that launch the app through Screens.launch and drive the resulting
 * MainActivity through its fields and methods. After each step they check the WebView URL,
 * SharedPreferences keys, evaluated scripts and the texts shown. Page loads are simulated by the
 * visit helper, which calls the WebView client's callbacks by hand because the Robolectric WebView
 * shadow does not call them. MenuTest and TabsFilesTest reuse its static form. The @Before method
 * gives every test a fresh activity, and Robolectric resets app state between tests, so
 * preferences written in one test do not leak into the next.
 */
package eu.ya5.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListPopupWindow;

import eu.ya5.Screens;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Address bar, start page, history, favourites, ad blocker and help, from the launcher start. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    MainActivity browser;

    /**
     * The cast assumes the launcher start opens the browser's MainActivity; any other activity
     * makes every test fail here with a ClassCastException.
     */
    @Before public void start() throws Exception { browser = (MainActivity) Screens.launch(); }

    /** Loads a page the way the WebView reports it: started, then finished. */
    void visit(String url) { visit(browser, url); }
    /**
     * Static so other test classes can drive their own activity; TabsFilesTest passes a
     * PrivateActivity, which this signature accepts as a MainActivity.
     */
    static void visit(MainActivity browser, String url) {
        browser.web.loadUrl(url);
        // Started is reported before finished, the same order a real WebView uses, so page-start
        // and page-finish handling both run once for the URL.
        shadowOf(browser.web).getWebViewClient().onPageStarted(browser.web, url, null);
        shadowOf(browser.web).getWebViewClient().onPageFinished(browser.web, url);
        // Lets pending work settle before the caller asserts on state that the callbacks change.
        Screens.idle();
    }

    @Test public void addressBarLoadsAddressesAndSearchesText() {
        browser.address.setText("example.org/news");
        browser.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        // A bare host with a path gets the https scheme prepended.
        assertEquals("https://example.org/news", browser.web.getUrl());
        browser.submitAddress("wetter hamburg");
        // Text that does not resolve to an address becomes a Google search, with the space encoded
        // as %20.
        assertEquals("https://www.google.com/search?q=wetter%20hamburg", browser.web.getUrl());
        browser.submitAddress("   ");
        // Whitespace-only input loads nothing, so the previous search URL is still current.
        assertEquals("https://www.google.com/search?q=wetter%20hamburg", browser.web.getUrl());
    }

    @Test public void addressRulesKeepWebSchemesOnly() {
        // localhost and raw IPv4 addresses get http rather than https.
        assertEquals("http://localhost:8080/app", BrowserInput.resolve("localhost:8080/app"));
        assertEquals("http://192.168.0.1", BrowserInput.resolve("192.168.0.1"));
        // Non-web schemes and text containing a space resolve to null; callers treat that null as
        // "search instead".
        assertNull(BrowserInput.resolve("javascript://alert(1)"));
        assertNull(BrowserInput.resolve("a.b c"));
        assertNull(BrowserInput.resolve("mailto:info@example.org"));
        // A domain with a port keeps the port and gets https.
        assertEquals("https://example.org:8080/x", BrowserInput.resolve("example.org:8080/x"));
        browser.submitAddress("ftp://files.example/x");
        // Because ftp is refused, the whole input is searched, with ':' and '/' percent-encoded as
        // %3A and %2F.
        assertEquals("https://www.google.com/search?q=ftp%3A%2F%2Ffiles.example%2Fx", browser.web.getUrl());
    }

    /** Types into the address bar and taps the first dropdown row whose title starts with the given text. */
    void tapSuggestion(String typed, String title) {
        browser.address.requestFocus();
        browser.address.setText(typed);
        Screens.idle();
        // The search has no upper bound and relies on a row with the wanted title existing in the
        // adapter.
        int row = 0;
        while (!browser.addressSuggestions.adapter.getItem(row).title.startsWith(title)) row++;
        // Reads the private popup field of the address view; performItemClick returns false when
        // the popup is not showing, so the assert also checks that the dropdown opened.
        ListPopupWindow dropdown = ReflectionHelpers.getField(browser.address, "mPopup");
        assertTrue(dropdown.performItemClick(row));
    }

    @Test public void typingOffersSavedPagesAndADirectEntry() {
        // Favourites are stored as a "bookmark." + URL key holding the title, and the typed
        // "beisp" matches the title "Beispiel".
        browser.prefs.edit().putString("bookmark.https://example.org/", "Beispiel").apply();
        tapSuggestion("beisp", "Beispiel");
        // Even with a matching favourite, row 0 remains a search for the typed text, which is why
        // tapSuggestion searches by title instead of tapping a fixed row.
        assertEquals("https://www.google.com/search?q=beisp", browser.addressSuggestions.adapter.getItem(0).target);
        assertEquals("https://example.org/", browser.web.getUrl());
        // For text that resolves as an address, the dropdown offers a direct "Adresse öffnen" row
        // that loads the resolved URL.
        tapSuggestion("example.org/neu", "Adresse öffnen");
        assertEquals("https://example.org/neu", browser.web.getUrl());
    }

    @Test public void startPageShowsVisitedSitesAndRefreshesLive() {
        visit("https://de.wikipedia.org/wiki/Hamburg");
        browser.home();
        // The start page is rendered as HTML through loadDataWithBaseURL, so its markup can be
        // inspected directly.
        String html = shadowOf(browser.web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("href=\"https://de.wikipedia.org/wiki/Hamburg\""));
        // Site logos are embedded inline as base64 PNG data URIs.
        assertTrue("seeded logo", html.contains("class='weblogo' src='data:image/png;base64,"));
        browser.prefs.edit().putString("bookmark.https://example.org/", "Beispiel").apply();
        Screens.idle();
        String script = shadowOf(browser.web).getLastEvaluatedJavascript();
        // Adding a favourite while the start page is shown updates it through a script carrying
        // the new sections, not through a full reload.
        assertTrue(script.contains("home-sections") && script.contains("Beispiel"));
        // route returns true when it handles the internal ya5-home scheme; here it opens the
        // history list, whose clear entry is then tapped.
        assertTrue(browser.route("ya5-home://history"));
        Screens.tap("Verlauf löschen");
    }

    @Test public void historyRecordsOpensAndClears() {
        visit("https://example.org/a");
        visit("https://example.org/b");
        // History is stored newest first, so after visiting a and then b, a sits at index 1.
        assertEquals("https://example.org/a", BrowserHome.history(browser.prefs).optJSONObject(1).optString("url"));
        browser.history();
        Screens.tap("https://example.org/a");
        assertEquals("https://example.org/a", browser.web.getUrl());
        browser.history();
        Screens.tap("Verlauf löschen");
        // Clearing removes the history key entirely rather than storing an empty list.
        assertFalse(browser.prefs.contains("history"));
    }

    @Test public void favouritesAreSavedListedOpenedAndRemoved() {
        visit("https://example.org/");
        browser.bookmark();
        // Since visit supplies no page title, the favourite is saved with the URL as its title.
        assertEquals("https://example.org/", browser.prefs.getString("bookmark.https://example.org/", null));
        // Saving a favourite also writes an order entry under a "favorite.order." key.
        assertTrue(browser.prefs.contains("favorite.order.https://example.org/"));
        browser.home();
        browser.bookmarks();
        Screens.tap("https://example.org/");
        assertEquals("https://example.org/", browser.web.getUrl());
        // Seeds a second favourite with explicit order values, so the check below shows that
        // moving the current page to the front places it first in the section markup.
        browser.prefs.edit().putString("bookmark.https://later.example/", "Später").putLong("favorite.order.https://later.example/", 10).putLong("favorite.order.https://example.org/", 5).apply();
        browser.bookmarks();
        Screens.tap("Aktuelle Seite an den Anfang");
        assertTrue(BrowserHome.sectionMarkup(browser.prefs, false, "", null).indexOf("example.org/") < BrowserHome.sectionMarkup(browser.prefs, false, "", null).indexOf("later.example"));
        // bookmark() on a page that is already saved removes it again.
        browser.bookmark();
        assertFalse(browser.prefs.contains("bookmark.https://example.org/"));
    }

    @Test public void adBlockerDropsThirdPartyAdsAndCanBeSwitchedOffPerSite() {
        visit("https://news.example/");
        WebResourceRequest ad = request("https://ad.doubleclick.net/x.js");
        // A non-null response means the request is answered locally instead of fetched: the
        // third-party ad host is blocked.
        assertNotNull(shadowOf(browser.web).getWebViewClient().shouldInterceptRequest(browser.web, ad));
        // A script from the page's own site returns null, which lets the WebView load it normally.
        assertNull(shadowOf(browser.web).getWebViewClient().shouldInterceptRequest(browser.web, request("https://news.example/app.js")));
        // When the page finishes, the cosmetic filter script is the last JavaScript evaluated.
        assertTrue(AdRules.COSMETIC.equals(shadowOf(browser.web).getLastEvaluatedJavascript()));
        // evaluateJavascript delivers strings JSON-quoted; the browser strips the quotes before
        // storing the text in adblockState.
        shadowOf(browser.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Seitenfilter aktiv: 2 Rahmen entfernt\"");
        assertEquals("Seitenfilter aktiv: 2 Rahmen entfernt", browser.adblockState);
        browser.adblockMenu();
        Screens.tap("Für news.example ausschalten");
        assertFalse(browser.adblockFor("https://news.example/"));
        // Once the site is switched off, the same ad request passes through.
        assertNull(shadowOf(browser.web).getWebViewClient().shouldInterceptRequest(browser.web, ad));
    }

    @Test public void helpAndNoticesShow() {
        browser.browserHelp();
        assertTrue(Screens.texts(Screens.dialog().getWindow().getDecorView()).toString().contains("Private Tabs laufen getrennt"));
        browser.notice("Hallo");
        assertEquals("Hallo", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A subresource GET request with no headers, gesture or redirect, enough for the interception
     * check.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
