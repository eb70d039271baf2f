/*
 * The browser: a toolbar with the address bar over the current tab's WebView, the start page from
 * BrowserHome, history and favourites in the "browser" preferences, tabs with groups, downloads,
 * files, the ad blocker and the page tools that BrowserMenu offers. Dialogs go through
 * ThemeDialog, buttons through Ui.decorate, so DesignRuntime can restyle them. PrivateActivity
 * runs the same screen in its own process and keeps no history.
 */
package eu.ya5.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import eu.ya5.catalog.Ui;
import eu.ya5.design.DesignMenu;
import eu.ya5.quick.Quick;
import eu.ya5.quick.WidgetData;
import eu.ya5.routing.ArchiveActivity;
import eu.ya5.routing.FileRouter;

/**
 * Holds all browser state in one activity: the tab list, the current tab, its WebView in web and
 * the "browser" preferences. Most menu actions work on web, so they follow whichever tab select
 * last made current. isPrivate returns false here. When it returns true, history is not written, a
 * private hint is shown, and closing the last tab finishes the activity.
 */
public class MainActivity extends Activity {
    /** The address field; its dropdown is filled by AddressSuggestions alone, never by filtering. */
    public static class AddressEntry extends AutoCompleteTextView {
        public AddressEntry(Context context) { super(context); }
        /**
         * Left empty, so typing never starts a filter pass; the dropdown shows whatever list
         * AddressSuggestions last gave the adapter.
         */
        @Override protected void performFiltering(CharSequence text, int keyCode) { }
        // Always "enough", so the view never runs the adapter's own filter, which would hide the
        // items AddressSuggestions adds afterwards.
        @Override public boolean enoughToFilter() { return true; }
    }

    /**
     * Pairs a tab's WebView with its group name. Every tab starts in group "Allgemein"; tabMenu
     * sorts and closes tabs by this name, compared as plain strings.
     */
    static final class Tab { final WebView web; String group = "Allgemein"; Tab(WebView web) { this.web = web; } }
    /**
     * Sent as the user agent by applySite for hosts with desktop view switched on; for other hosts
     * applySite passes null, which gives the WebView its default agent again.
     */
    static final String DESKTOP = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36";
    /**
     * Request codes for startActivityForResult; onActivityResult tells the QR scan, the folder
     * picker and the wallpaper picker apart only by these distinct values.
     */
    static final int FILES_TREE = 7, SCAN = 5, WALLPAPER = 9;

    /**
     * Fallback colour handed to UiTheme.ink for text, and used directly as the text colour of
     * glyph toolbar buttons.
     */
    final int WHITE = 0xfff3f8ff;
    /**
     * Children of root are drawn in the order they are added: backdrop, dimmer, the
     * toolbar-and-content frame, the pointer dot and, while shown, the inline keyboard on top.
     * content holds only the current tab's WebView.
     */
    FrameLayout root, content;
    LinearLayout chrome;
    AddressEntry address;
    AddressSuggestions addressSuggestions;
    /**
     * Same object as current.web and set only by select. Toolbar and menu actions read it at the
     * time of the click, so they act on the tab that is current then.
     */
    WebView web;
    SharedPreferences prefs;
    File downloads, previews;
    /**
     * Shown as a row in adblockMenu; tapping that row runs the cosmetic script again on the
     * current page.
     */
    String adblockState = "Seitenfilter: noch keine Rückmeldung";
    /** Read by RemoteHelpLifecycle: the open area, whether the toolbar shows, pointer mode. */
    String section = "Browser";
    /**
     * controlsVisible mirrors the toolbar's visibility and is set only by showControls.
     * pointerMode is toggled in legacyMenu. When scanFullscreen is set, enterPage uses it once and
     * then clears it.
     */
    boolean controlsVisible = true, pointerMode, scanFullscreen;
    /**
     * Volatile because shouldInterceptRequest reads it on a WebView background thread, while the
     * UI thread writes it on page start, tab switch, home and submit.
     */
    volatile String pageUrl = "";
    /**
     * tabs keeps creation order. Each entry of closed is a {url, title} pair, newest first, capped
     * at ten by closeTab.
     */
    final ArrayList<Tab> tabs = new ArrayList<>();
    final ArrayList<String[]> closed = new ArrayList<>();
    Tab current;
    View backdrop, dimmer, pointer;
    Button tabCount;
    InlineAddressKeyboard keyboard;
    boolean homeLight;
    /**
     * Where and when the last touch went down; dispatchTouchEvent compares these with the lift-off
     * point to detect a swipe.
     */
    float downX, downY; long downTime;
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; a listener
     * passed as a bare lambda could be collected and would stop updating the start page.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener homeWatch = (p, key) -> { if (HomeUpdates.relevant(key)) refreshHome(); };

    boolean isPrivate() { return false; }

    /**
     * The order of steps matters. tabCount, content and addressSuggestions must exist before
     * newTab, because select writes the tab count and showAddress's text change reaches the
     * suggestions. applySharedDesign runs after newTab so web is set. handle runs last, so a link
     * in the launching intent replaces the first tab's start page.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("browser", MODE_PRIVATE);
        // Downloads and the management dialogs use this directory. A .part file inside it marks an
        // unfinished download.
        downloads = new File(getFilesDir(), "Downloads"); downloads.mkdirs();
        previews = new File(getFilesDir(), "previews"); PagePreviews.seed(this, previews);
        root = new FrameLayout(this);
        // The backdrop carries the wallpaper and the dimmer a translucent black over it; both fill
        // root behind the browser frame.
        backdrop = new View(this); root.addView(backdrop, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        dimmer = new View(this); root.addView(dimmer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        LinearLayout frame = col(); root.addView(frame, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        chrome = row(); chrome.setPadding(dp(6), dp(6), dp(6), dp(6));
        address = new AddressEntry(this); address.setId(View.generateViewId()); address.setSingleLine(true); address.setTextSize(16);
        address.setHint(isPrivate() ? "Privat suchen oder Adresse eingeben" : "Suchen oder Adresse eingeben");
        // All text is selected on focus, so typing replaces the shown URL instead of adding to it.
        address.setImeOptions(EditorInfo.IME_ACTION_GO); address.setSelectAllOnFocus(true);
        // Any editor action submits the field, not only GO. Returning true consumes the action.
        address.setOnEditorActionListener((v, id, e) -> { submitAddress(address.getText().toString()); return true; });
        address.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Text that a tapped row writes is skipped: a new request would refill the list before the
            // row's own item is read.
            public void afterTextChanged(Editable s) { if (addressSuggestions != null && !address.isPerformingCompletion()) addressSuggestions.request(s.toString(), false); }
        });
        // On gaining focus the current text is requested with true, where typing passes false. On
        // losing focus the dropdown is dropped, except while the inline keyboard shows, because
        // that keyboard's keys take focus from the field.
        address.setOnFocusChangeListener((v, focused) -> { if (focused) addressSuggestions.request(address.getText().toString(), true); else if (!inlineKeyboardVisible()) addressSuggestions.blur(); });
        // The remote's centre key opens the inline keyboard on key-up only. The down event returns
        // false and goes on as usual.
        address.setOnKeyListener((v, code, e) -> { if (code == KeyEvent.KEYCODE_DPAD_CENTER && e.getAction() == KeyEvent.ACTION_UP) { showInlineKeyboard(); return true; } return false; });
        // The reload lambda and the method references read web when clicked, so each button acts
        // on the tab that is current at that moment.
        chrome.addView(tool("‹", this::goBack), tools()); chrome.addView(tool("›", this::goForward), tools()); chrome.addView(tool("↻", () -> web.reload()), tools());
        chrome.addView(address, new LinearLayout.LayoutParams(0, dp(44), 1));
        // tool sets no content description, so the last added child is labelled right after it is
        // added.
        chrome.addView(tool("@home", this::home), tools()); chrome.getChildAt(chrome.getChildCount() - 1).setContentDescription("Startseite");
        tabCount = tool("1", this::tabMenu); tabCount.setContentDescription("Tabs"); chrome.addView(tabCount, tools());
        chrome.addView(tool("@menu", () -> BrowserMenu.show(this)), tools()); chrome.getChildAt(chrome.getChildCount() - 1).setContentDescription("Menü");
        content = new FrameLayout(this);
        // The content area gets zero height and weight 1, so it fills everything under the
        // toolbar.
        frame.addView(chrome, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); frame.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The pointer dot stays hidden until pointer mode is switched on in legacyMenu.
        pointer = new View(this); GradientDrawable dot = new GradientDrawable(); dot.setShape(GradientDrawable.OVAL); dot.setColor(0xccffd377); dot.setStroke(dp(2), 0xff10273c); pointer.setBackground(dot); pointer.setVisibility(View.GONE);
        root.addView(pointer, new FrameLayout.LayoutParams(dp(18), dp(18)));
        setContentView(root);
        addressSuggestions = new AddressSuggestions(this, address);
        // Registered before the first tab exists; refreshHome checks web for null for this reason.
        prefs.registerOnSharedPreferenceChangeListener(homeWatch);
        newTab();
        applySharedDesign();
        // At this point newTab has already set web, so a VIEW intent can load into the first tab.
        handle(getIntent());
    }

    /**
     * GlyphButton.supports decides the button class. Only glyph buttons get the toolbar
     * background, which is swapped on every focus change. All buttons are focusable so a remote
     * can reach them.
     */
    Button tool(String spec, Runnable action) {
        Button b = GlyphButton.supports(spec) ? new GlyphButton(this, spec) : new CompactToolbarButton(this, spec);
        if (b instanceof GlyphButton) { b.setTextColor(WHITE); b.setBackground(toolbarBackground(false)); b.setOnFocusChangeListener((v, focused) -> v.setBackground(toolbarBackground(focused))); }
        b.setOnClickListener(v -> action.run()); b.setFocusable(true); return b;
    }
    /**
     * Square 44dp toolbar cells with 2dp side margins.
     */
    LinearLayout.LayoutParams tools() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(44), dp(44)); p.setMargins(dp(2), 0, dp(2), 0); return p; }

    /**
     * setIntent makes later getIntent calls return this newest intent and not the one that first
     * started the activity.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handle(intent); }

    /**
     * A Quick extra wins over any data. Otherwise a VIEW intent's data, except the ya5-quick
     * scheme, goes straight to loadUrl, bypassing route and applySite. Pinned shortcuts from
     * shortcut arrive this way.
     */
    void handle(Intent intent) {
        if (intent == null) return;
        String quick = intent.getStringExtra(Quick.EXTRA);
        if (quick != null) { quick(quick); return; }
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && !"ya5-quick".equals(data.getScheme())) web.loadUrl(data.toString());
    }

    /**
     * An id not listed here does nothing.
     */
    void quick(String id) {
        if (id.equals("search")) { showControls(true); address.requestFocus(); }
        else if (id.equals("private")) privateTab();
        else if (id.equals("favorites")) bookmarks();
        else if (id.equals("history")) { if (isPrivate()) notice("Private Seiten werden nicht im Verlauf gespeichert."); else history(); }
        else if (id.equals("downloads")) showFiles(downloads);
    }

    @Override protected void onResume() { super.onResume(); WidgetData.start(this); }
    /**
     * Paired with the start in onResume, so WidgetData runs only while the activity is in the
     * foreground.
     */
    @Override protected void onPause() { WidgetData.stop(this, true); super.onPause(); }

    @Override protected void onDestroy() {
        // The listener and the suggestions are released before the WebViews are destroyed.
        prefs.unregisterOnSharedPreferenceChangeListener(homeWatch); addressSuggestions.dispose();
        // A private window's process and WebView profile are wiped by the main process afterwards.
        if (isPrivate() && isFinishing() && PrivateSession.current != null)
            sendBroadcast(new Intent(this, PrivateCleanupReceiver.class).putExtra("suffix", PrivateSession.current).putExtra("pid", android.os.Process.myPid()));
        // Every tab's WebView is destroyed, the current one included.
        for (Tab t : tabs) t.web.destroy();
        super.onDestroy();
    }

    // Building blocks shared with BrowserMenu, AddressSuggestions and the keyboard.
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    TextView text(String value, int sizeSp) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sizeSp); t.setTextColor(UiTheme.ink(this, WHITE)); t.setGravity(Gravity.CENTER_VERTICAL); return t; }
    /**
     * Ui.decorate styles the button, so the shared design can restyle it later.
     */
    Button button(String label, Runnable action) { Button b = new Button(this); Ui.decorate(b, label, UiTheme.ink(this, 0xffedf4fc), UiTheme.accent(this, 0xff70b2ff)); b.setOnClickListener(v -> action.run()); return b; }
    void notice(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    Drawable toolbarBackground(boolean focused) { GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(10)); g.setColor(focused ? 0xaa3974a0 : 0x351b4262); g.setStroke(dp(focused ? 2 : 1), focused ? UiTheme.accent(this, 0xffffd377) : 0x609ec9e8); return g; }

    /**
     * labels and actions are parallel arrays: the tapped index picks the action, so both need the
     * same length.
     */
    void choose(String title, String[] labels, Runnable[] actions) { new ThemeDialog(this).setTitle(title).setItems(labels, (d, which) -> actions[which].run()).show(); }
    /**
     * done receives the raw text without trimming; callers trim it themselves. Cancel calls
     * nothing.
     */
    void ask(String title, String value, java.util.function.Consumer<String> done) {
        EditText input = new EditText(this); input.setText(value); input.setSingleLine(true); input.setTextColor(UiTheme.ink(this, WHITE));
        new ThemeDialog(this).setTitle(title).setView(input).setPositiveButton("OK", (d, w) -> done.accept(input.getText().toString())).setNegativeButton("Abbrechen", null).show();
    }

    // Tabs
    WebView createWeb() {
        WebView w = new WebView(this);
        // JavaScript starts on for every tab; applySite can switch it off per host before a load.
        w.getSettings().setJavaScriptEnabled(true); w.getSettings().setDomStorageEnabled(true); w.getSettings().setBuiltInZoomControls(true); w.getSettings().setDisplayZoomControls(false);
        // The transparent background lets the wallpaper and dimmer show through pages that paint
        // none, such as the start page.
        w.setBackgroundColor(0); w.setFocusable(true); w.setFocusableInTouchMode(true);
        w.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return route(request.getUrl().toString()); }
            // Only the current tab updates pageUrl and the address field; page starts in
            // background tabs change neither.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { if (view == web) { pageUrl = url; showAddress(url); } }
            @Override public void onPageFinished(WebView view, String url) { finished(view, url); }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // pageUrl is read once into a local variable, so the host check and the blocker
                // setting use the same page even if the UI thread changes the field meanwhile.
                // That page is the current tab's.
                String page = pageUrl;
                // A blocked request gets an empty text/plain body; returning null lets the WebView
                // fetch it normally.
                return AdRules.blocked(request.getUrl().toString(), page, adblockFor(page)) ? new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])) : null;
            }
        });
        // Page icons are handed to PagePreviews.logo under the view's current URL.
        w.setWebChromeClient(new WebChromeClient() { @Override public void onReceivedIcon(WebView view, Bitmap icon) { PagePreviews.logo(previews, view.getUrl(), icon); } });
        w.setDownloadListener((url, agent, disposition, mime, length) -> download(url, disposition, mime));
        return w;
    }

    /**
     * The new tab goes to the end of the list, becomes current and shows the start page.
     */
    void newTab() { Tab t = new Tab(createWeb()); tabs.add(t); select(t); home(); }

    void select(Tab t) {
        // removeAllViews detaches the previous tab's WebView without destroying it, so its page
        // and history stay for later.
        current = t; web = t.web; content.removeAllViews(); content.addView(web, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A tab that has loaded nothing has a null URL; pageUrl then becomes "" rather than null.
        pageUrl = web.getUrl() == null ? "" : web.getUrl(); showAddress(web.getUrl()); tabCount.setText(String.valueOf(tabs.size()));
    }

    /**
     * Closed pages that BrowserHome.safe accepts go to the front of closed. Adding the eleventh
     * entry makes size 11, and removing index 10 drops the oldest, so at most ten remain.
     */
    void closeTab(Tab t) {
        String url = t.web.getUrl();
        if (BrowserHome.safe(url)) { closed.add(0, new String[]{url, t.web.getTitle() == null ? url : t.web.getTitle()}); if (closed.size() > 10) closed.remove(10); }
        tabs.remove(t); t.web.destroy();
        // With no tab left, a private window finishes and a normal one opens a fresh start-page
        // tab. Closing the current tab makes the last one in the list current. Closing another tab
        // only updates the count.
        if (tabs.isEmpty()) { if (isPrivate()) finish(); else newTab(); } else if (t == current) select(tabs.get(tabs.size() - 1)); else tabCount.setText(String.valueOf(tabs.size()));
    }

    /**
     * The start page or a null URL shows as "Startseite". Otherwise the page title is used, or the
     * URL when the title is null or empty.
     */
    String title(Tab t) { String url = t.web.getUrl(), title = t.web.getTitle(); return BrowserHome.isHome(url) || url == null ? "Startseite" : title == null || title.isEmpty() ? url : title; }

    void tabMenu() {
        // Sorts a copy, so tabs keeps creation order. List.sort is stable, so tabs within one
        // group keep their creation order in the menu.
        ArrayList<Tab> ordered = new ArrayList<>(tabs); ordered.sort((a, b) -> a.group.compareToIgnoreCase(b.group));
        ArrayList<String> labels = new ArrayList<>(); ArrayList<Runnable> acts = new ArrayList<>();
        for (Tab t : ordered) { labels.add((t == current ? "● " : "○ ") + t.group + " · " + title(t)); acts.add(() -> select(t)); }
        labels.add("Neuer Tab"); acts.add(this::newTab);
        labels.add("Aktuellen Tab schließen"); acts.add(() -> closeTab(current));
        // A blank name is ignored; other names are trimmed before being set on the tab that is
        // current when OK is pressed.
        labels.add("Aktuellen Tab einer Gruppe zuordnen …"); acts.add(() -> ask("Gruppe", current.group, name -> { if (!name.trim().isEmpty()) current.group = name.trim(); }));
        // Iterates a copy because closeTab removes from tabs. If the group holds every tab, the
        // last close opens a new "Allgemein" tab. The copy does not contain that tab, so it stays
        // open.
        labels.add("Gruppe „" + current.group + "“ schließen"); acts.add(() -> { String group = current.group; for (Tab t : new ArrayList<>(tabs)) if (t.group.equals(group)) closeTab(t); });
        choose("Tabs & Gruppen · " + tabs.size(), labels.toArray(new String[0]), acts.toArray(new Runnable[0]));
    }

    void recentlyClosed() {
        if (closed.isEmpty()) { notice("Keine geschlossenen Tabs."); return; }
        String[] labels = new String[closed.size()]; Runnable[] acts = new Runnable[closed.size()];
        // Restoring removes the entry, opens a new tab, which first loads the start page, and then
        // replaces that with the closed URL.
        for (int i = 0; i < closed.size(); i++) { String[] entry = closed.get(i); labels[i] = entry[1]; acts[i] = () -> { closed.remove(entry); newTab(); web.loadUrl(entry[0]); }; }
        choose("Zuletzt geschlossene Tabs", labels, acts);
    }

    /**
     * Starts the private screen in a new task, with an extra that marks the request as a new
     * private tab.
     */
    void privateTab() { startActivity(new Intent(this, PrivateActivity.class).putExtra("YA5_NEW_PRIVATE_TAB", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }

    // Loading pages
    void home() {
        // Records which theme the start page markup was built for; applySharedDesign rebuilds the
        // page only when the theme differs from this.
        homeLight = UiTheme.light(this);
        web.loadDataWithBaseURL(BrowserHome.URL, BrowserHome.page(prefs, isPrivate(), homeLight, "", "", previews), "text/html", "UTF-8", BrowserHome.URL);
        pageUrl = BrowserHome.URL; showAddress(BrowserHome.URL);
    }

    /**
     * Changes only the start page's sections through a script, without a reload, and only when the
     * current tab shows the start page.
     */
    void refreshHome() { if (web != null && BrowserHome.isHome(web.getUrl())) web.evaluateJavascript(HomeUpdates.script(BrowserHome.sectionMarkup(prefs, isPrivate(), "", previews)), null); }

    /**
     * Does nothing while the field has focus, so text being typed is not overwritten. The start
     * page and null show an empty field, and the hint appears instead.
     */
    void showAddress(String url) { if (!address.hasFocus()) address.setText(url == null || BrowserHome.isHome(url) ? "" : url); }

    /** Handles links the WebView must not load itself; false lets it load http and https. */
    boolean route(String url) {
        // ya5-home links are never loaded. Favourites and history open their dialogs; any other
        // ya5-home link is consumed without effect.
        if (url.startsWith("ya5-home://")) { if (url.startsWith("ya5-home://favorites")) bookmarks(); else if (url.startsWith("ya5-home://history")) quick("history"); return true; }
        // http and https links return false so the WebView loads them itself, except
        // BrowserHome.URL, which is rebuilt locally by home.
        if (url.startsWith("http://") || url.startsWith("https://")) { if (url.equals(BrowserHome.URL)) { home(); return true; } return false; }
        // Every other scheme is handed to another app. intent: URIs get the browsable category and
        // have their component cleared, so the system picks the target from action and data. Parse
        // errors and a missing app both end in the notice, and true is returned either way.
        try { startActivity(url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null) : new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { notice("Keine App für diesen Link gefunden."); }
        return true;
    }

    void submitAddress(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) return;
        String url = value.startsWith("ya5-home://") ? value : BrowserInput.resolve(value);
        if (url == null) url = SuggestionPolicy.searchUrl(value);
        // Suggestions, the inline keyboard, focus and the soft keyboard are dismissed before
        // loading, so showAddress can write the new URL into the field.
        addressSuggestions.blur(); hideInlineKeyboard(); address.clearFocus();
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); if (input != null) input.hideSoftInputFromWindow(address.getWindowToken(), 0);
        // Only when route lets the URL through are the host's settings applied. Setting the user
        // agent and JavaScript before loadUrl makes them hold for this request.
        if (!route(url)) { pageUrl = url; applySite(url); web.loadUrl(url); showAddress(url); }
        web.requestFocus();
    }

    /**
     * Background tabs and null URLs are ignored. Pages that BrowserHome.safe rejects, such as the
     * start page, update the field but are not recorded.
     */
    void finished(WebView view, String url) {
        if (view != web || url == null) return;
        pageUrl = url; showAddress(url);
        if (!BrowserHome.safe(url)) return;
        // Private windows skip history but still capture previews and logos.
        if (!isPrivate()) BrowserHome.remember(prefs, url, view.getTitle());
        PagePreviews.capture(previews, view, url);
        SiteLogos.inspect(view, previews, url, this::refreshHome);
        // The cosmetic script runs only where the blocker is on for this page; AdblockResult
        // receives its result.
        if (adblockFor(url)) view.evaluateJavascript(AdRules.COSMETIC, new AdblockResult(this));
    }

    void goBack() { if (web.canGoBack()) web.goBack(); }
    void goForward() { if (web.canGoForward()) web.goForward(); }

    /**
     * Back first closes the inline keyboard, then brings back a hidden toolbar, then goes back in
     * the page, and only then leaves the activity.
     */
    @Override public void onBackPressed() {
        if (inlineKeyboardVisible()) hideInlineKeyboard();
        else if (!controlsVisible) showControls(true);
        else if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    // Favourites and history
    void bookmark() {
        String url = web.getUrl();
        if (!BrowserHome.safe(url)) { notice("Diese Seite kann nicht als Favorit gespeichert werden."); return; }
        // Favourites are stored as "bookmark.<url>" with the title as value, plus
        // "favorite.order.<url>" holding a time in milliseconds. Both keys are removed together
        // when a page is unsaved.
        if (prefs.contains("bookmark." + url)) { prefs.edit().remove("bookmark." + url).remove("favorite.order." + url).apply(); notice("Favorit entfernt."); return; }
        String title = web.getTitle();
        prefs.edit().putString("bookmark." + url, title == null || title.isEmpty() ? url : title).putLong("favorite.order." + url, System.currentTimeMillis()).apply();
        notice("Als Favorit gespeichert.");
    }

    void bookmarks() {
        ArrayList<String> urls = new ArrayList<>();
        // "bookmark." has nine characters, so substring(9) leaves the URL.
        for (String key : prefs.getAll().keySet()) if (key.startsWith("bookmark.")) urls.add(key.substring(9));
        BrowserHome.order(prefs, urls);
        ArrayList<String> labels = new ArrayList<>(); ArrayList<Runnable> acts = new ArrayList<>();
        // Each favourite reopens through submitAddress; a stored http or https URL passes resolve
        // unchanged.
        for (String url : urls) { labels.add(prefs.getString("bookmark." + url, url)); acts.add(() -> submitAddress(url)); }
        // Whether the current page is saved is checked once, when the menu is built; the rows show
        // that state.
        String here = web.getUrl(); boolean saved = BrowserHome.safe(here) && prefs.contains("bookmark." + here);
        labels.add(saved ? "Aktuelle Seite entfernen" : "Aktuelle Seite speichern"); acts.add(this::bookmark);
        // The start page shows favourites by descending order value, so the newest value goes first.
        if (saved) { labels.add("Aktuelle Seite an den Anfang"); acts.add(() -> prefs.edit().putLong("favorite.order." + here, System.currentTimeMillis()).apply()); }
        // The count covers stored favourites only, not the action rows.
        choose("Favoriten · " + urls.size(), labels.toArray(new String[0]), acts.toArray(new Runnable[0]));
    }

    void history() {
        JSONArray history = BrowserHome.history(prefs);
        ArrayList<String> labels = new ArrayList<>(); ArrayList<Runnable> acts = new ArrayList<>();
        // Entries whose URL fails BrowserHome.safe are skipped. optString falls back to the URL
        // only when the title key is missing entirely. Each label puts the title and the URL on
        // two lines.
        for (int i = 0; i < history.length(); i++) { JSONObject entry = history.optJSONObject(i); if (entry == null || !BrowserHome.safe(entry.optString("url"))) continue; String url = entry.optString("url"); labels.add(entry.optString("title", url) + "\n" + url); acts.add(() -> submitAddress(url)); }
        // Removes the whole history list in one step.
        labels.add("Verlauf löschen"); acts.add(() -> { prefs.edit().remove("history").apply(); notice("Verlauf gelöscht."); });
        choose("Verlauf", labels.toArray(new String[0]), acts.toArray(new Runnable[0]));
    }

    // Ad blocker and site settings
    boolean adblockFor(String url) { String host = AdRules.host(url == null ? "" : url); return prefs.getBoolean("adblock." + host, prefs.getBoolean("adblock", true)); }

    void adblockMenu() {
        String host = AdRules.host(web.getUrl() == null ? "" : web.getUrl()); boolean site = adblockFor(web.getUrl()), all = prefs.getBoolean("adblock", true);
        ArrayList<String> labels = new ArrayList<>(); ArrayList<Runnable> acts = new ArrayList<>();
        // Writes an explicit per-host value, which from then on overrides the global switch for
        // that host. The reload makes the change take effect.
        if (!host.isEmpty()) { labels.add("Für " + host + (site ? " ausschalten" : " einschalten")); acts.add(() -> { prefs.edit().putBoolean("adblock." + host, !site).apply(); web.reload(); }); }
        // Host entries already written keep winning over this global value.
        labels.add(all ? "Überall ausschalten" : "Überall einschalten"); acts.add(() -> { prefs.edit().putBoolean("adblock", !all).apply(); web.reload(); });
        labels.add(adblockState); acts.add(() -> { if (adblockFor(web.getUrl())) web.evaluateJavascript(AdRules.COSMETIC, new AdblockResult(this)); });
        choose("Werbeblocker · " + (site ? "an" : "aus"), labels.toArray(new String[0]), acts.toArray(new Runnable[0]));
    }

    /**
     * Called with the URL about to load. Desktop view turns on the desktop agent, the wide
     * viewport and overview mode together; JavaScript defaults to on for each host.
     */
    void applySite(String url) {
        String host = AdRules.host(url);
        boolean desktop = prefs.getBoolean("desktop." + host, false);
        web.getSettings().setUserAgentString(desktop ? DESKTOP : null); web.getSettings().setUseWideViewPort(desktop); web.getSettings().setLoadWithOverviewMode(desktop);
        web.getSettings().setJavaScriptEnabled(prefs.getBoolean("js." + host, true));
    }

    /**
     * The toggle is stored first; applySite then reads it back before the reload.
     */
    void toggleDesktop() {
        String host = AdRules.host(web.getUrl() == null ? "" : web.getUrl());
        if (host.isEmpty()) { notice("Die Desktopansicht gilt nur für Websites."); return; }
        boolean desktop = !prefs.getBoolean("desktop." + host, false);
        prefs.edit().putBoolean("desktop." + host, desktop).apply(); applySite(web.getUrl()); web.reload();
        notice(desktop ? "Desktopansicht an." : "Mobile Ansicht an.");
    }

    void siteSettings() {
        String url = web.getUrl(), host = AdRules.host(url == null ? "" : url);
        if (host.isEmpty() || !BrowserHome.safe(url)) { notice("Website-Einstellungen gibt es nur für Websites."); return; }
        boolean js = prefs.getBoolean("js." + host, true), desktop = prefs.getBoolean("desktop." + host, false), ads = adblockFor(url);
        // Labels and actions line up by index. The labels show the values read when the menu
        // opened.
        choose(host, new String[]{"Werbeblocker · " + (ads ? "an" : "aus"), "Desktopansicht · " + (desktop ? "an" : "aus"), "JavaScript · " + (js ? "an" : "aus"), "Daten dieser Website löschen"}, new Runnable[]{
            () -> { prefs.edit().putBoolean("adblock." + host, !ads).apply(); web.reload(); },
            this::toggleDesktop,
            () -> { prefs.edit().putBoolean("js." + host, !js).apply(); applySite(url); web.reload(); },
            () -> { Uri page = Uri.parse(url); WebStorage.getInstance().deleteOrigin(page.getScheme() + "://" + page.getHost()); CookieManager cookies = CookieManager.getInstance(); String all = cookies.getCookie(url);
                // Each cookie visible for this URL is overwritten by name with an empty value and
                // Max-Age=0, which expires it.
                if (all != null) for (String cookie : all.split(";")) { String name = cookie.split("=", 2)[0].trim(); if (!name.isEmpty()) cookies.setCookie(url, name + "=; Max-Age=0"); }
                notice("Daten von " + host + " gelöscht."); }});
    }

    void clearBrowserData() {
        // The five rows map in order to clear's flags; the last one sets all four.
        choose("Browserdaten löschen", new String[]{"Verlauf", "Cookies & Websitedaten", "Cache", "Vorschaubilder", "Alles"}, new Runnable[]{
            () -> clear(true, false, false, false), () -> clear(false, true, false, false), () -> clear(false, false, true, false), () -> clear(false, false, false, true), () -> clear(true, true, true, true)});
    }

    /**
     * The confirmation is shown whatever was chosen.
     */
    void clear(boolean history, boolean cookies, boolean cache, boolean images) {
        if (history) prefs.edit().remove("history").apply();
        if (cookies) { CookieManager.getInstance().removeAllCookies(null); WebStorage.getInstance().deleteAllData(); }
        // Each tab's WebView clears its cache, including files on disk.
        if (cache) for (Tab t : tabs) t.web.clearCache(true);
        if (images) PagePreviews.clear(previews);
        notice("Browserdaten gelöscht.");
    }

    // Downloads and files
    void download(String url, String disposition, String mime) {
        // The name is guessed once on the UI thread and also used for the notices, even when a
        // numbered name is chosen later.
        String name = URLUtil.guessFileName(url, disposition, mime);
        notice("Download gestartet: " + name);
        // The network copy runs on its own thread. Notices go back through runOnUiThread because
        // Toast needs the UI thread.
        new Thread(() -> {
            File target = new File(downloads, name);
            // Picks the first free name. If "a.pdf" exists, "1-a.pdf" is tried, then "2-a.pdf",
            // and so on.
            for (int i = 1; target.exists(); i++) target = new File(downloads, i + "-" + name);
            // Data first goes to "<name>.part", which showFiles hides, and is renamed only after
            // the copy completes.
            File part = new File(downloads, target.getName() + ".part");
            try {
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) { in.transferTo(out); }
                // A failed rename counts as a failed download: the part file is deleted and the
                // failure notice is shown.
                if (!part.renameTo(target)) throw new IOException();
                runOnUiThread(() -> notice("Download abgeschlossen: " + name));
            } catch (Exception e) { part.delete(); runOnUiThread(() -> notice("Download fehlgeschlagen: " + name)); }
        }).start();
    }

    void showFiles(File dir) {
        // .part files and names starting with a dot are hidden. listFiles gives null for a missing
        // folder, and that case is treated as an empty one.
        File[] files = dir.listFiles(f -> f.isFile() && !f.getName().endsWith(".part") && !f.getName().startsWith("."));
        ArrayList<String> labels = new ArrayList<>(); ArrayList<Runnable> acts = new ArrayList<>();
        // Newest files come first, ordered by modification time.
        if (files != null) { java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified())); for (File f : files) { labels.add(f.getName() + " · " + android.text.format.Formatter.formatShortFileSize(this, f.length())); acts.add(() -> fileMenu(f)); } }
        if (labels.isEmpty()) { notice("Keine Dateien in " + dir.getName() + "."); return; }
        files(dir.getName(), labels, acts);
    }

    void files(String title, List<String> labels, List<Runnable> acts) {
        // section tells RemoteHelpLifecycle that a file dialog is open; dismissing the dialog sets
        // it back to "Browser".
        section = "Dateien";
        ThemeDialog dialog = new ThemeDialog(this); dialog.setTitle(title).setItems(labels.toArray(new String[0]), (d, which) -> acts.get(which).run());
        dialog.setOnDismissListener(d -> section = "Browser"); dialog.show();
    }

    void fileMenu(File file) {
        choose(file.getName(), new String[]{"Öffnen", "Umbenennen", "Kopieren", "Löschen"}, new Runnable[]{
            () -> openFile(file),
            () -> ask("Neuer Name", file.getName(), name -> {
                File target = new File(file.getParentFile(), name.trim());
                // Checks run in order: the name rule, an existing target, then the rename itself.
                // Only success reopens the list.
                if (!FileOps.validName(name)) notice("Ungültiger Dateiname."); else if (target.exists()) notice("Dieser Name ist bereits vergeben."); else if (!file.renameTo(target)) notice("Umbenennen fehlgeschlagen."); else showFiles(file.getParentFile()); }),
            () -> { try { FileOps.copy(file, new File(file.getParentFile(), "Kopie von " + file.getName())); showFiles(file.getParentFile()); } catch (IOException e) { notice(e.getMessage()); } },
            () -> { if (file.delete()) notice(file.getName() + " gelöscht."); else notice("Löschen fehlgeschlagen."); }});
    }

    /** Hands a file to the right app through a read-only copy that ShareProvider serves. */
    void openFile(File file) {
        // The file is copied into cache/exports, replacing an older copy of the same name, and
        // handed out as a content URI under the "<package>.exports" authority with the name
        // encoded. Names ending in .zip, in any case, go to ArchiveActivity.
        try {
            File exports = new File(getCacheDir(), "exports"); exports.mkdirs();
            File copy = new File(exports, file.getName()); copy.delete(); FileOps.copy(file, copy);
            Uri uri = Uri.parse("content://" + getPackageName() + ".exports/" + Uri.encode(file.getName()));
            if (file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) ArchiveActivity.open(this, uri); else FileRouter.open(this, uri, null, file.getName());
        } catch (Exception e) { notice("Datei kann nicht geöffnet werden: " + e.getMessage()); }
    }

    void openFilesApp() {
        // "files.tree" holds the folder URI granted earlier; without it the menu offers only
        // Downloads and the picker.
        String tree = prefs.getString("files.tree", null);
        ArrayList<String> labels = new ArrayList<>(); ArrayList<Runnable> acts = new ArrayList<>();
        labels.add("Downloads"); acts.add(() -> showFiles(downloads));
        if (tree != null) { labels.add("Freigegebener Ordner"); acts.add(() -> showTree(Uri.parse(tree))); }
        // The persistable grant flag is requested so onActivityResult can keep access to the
        // folder after a restart.
        labels.add("Ordner freigeben …"); acts.add(() -> { try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), FILES_TREE); } catch (ActivityNotFoundException e) { notice("Keine Android-Ordnerauswahl verfügbar."); } });
        files("Dateien & Freigaben", labels, acts);
    }

    /**
     * Opening a folder entry calls showTree again and shows a new dialog for that level. An
     * IOException from listing ends in a notice.
     */
    void showTree(Uri tree) {
        try {
            List<TreeFiles.Entry> entries = TreeFiles.list(getContentResolver(), tree);
            ArrayList<String> labels = new ArrayList<>(); ArrayList<Runnable> acts = new ArrayList<>();
            for (TreeFiles.Entry entry : entries) {
                labels.add((entry.directory ? "▸ " : "") + entry.name);
                acts.add(() -> { if (entry.directory) showTree(entry.uri); else choose(entry.name, new String[]{"Öffnen", "Löschen"}, new Runnable[]{
                    () -> FileRouter.open(this, entry.uri, getContentResolver().getType(entry.uri), entry.name),
                    () -> { try { TreeFiles.delete(getContentResolver(), entry); notice(entry.name + " gelöscht."); } catch (IOException e) { notice(e.getMessage()); } }}); });
            }
            // The name is trimmed, a text file is created, and the listing is rebuilt to show it.
            labels.add("Neue Textdatei …"); acts.add(() -> ask("Dateiname", "Notiz.txt", name -> { try { TreeFiles.create(getContentResolver(), tree, name.trim(), "text/plain"); showTree(tree); } catch (IOException e) { notice(e.getMessage()); } }));
            files("Freigegebener Ordner", labels, acts);
        } catch (IOException e) { notice(e.getMessage()); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled or empty results are ignored for all three requests.
        if (result != RESULT_OK || data == null) return;
        if (request == SCAN) { String value = data.getStringExtra("SCAN_RESULT"); if (value != null) submitAddress(value); }
        else if (request == FILES_TREE && data.getData() != null) {
            // A failure to take the permission is ignored, and the URI is stored anyway.
            try { getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (Exception ignored) { }
            prefs.edit().putString("files.tree", data.getData().toString()).apply(); showTree(data.getData());
        } else if (request == WALLPAPER && data.getData() != null) {
            // The picked image is copied to files/wallpaper. The flag is set only after the copy
            // succeeds; any error, including a null stream, ends in the notice.
            try (InputStream in = getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(new File(getFilesDir(), "wallpaper"))) { in.transferTo(out); prefs.edit().putBoolean("wallpaper", true).apply(); applySharedDesign(); }
            catch (Exception e) { notice("Bild konnte nicht übernommen werden."); }
        }
    }

    // Page tools
    void sharePage() {
        String url = web.getUrl();
        if (!BrowserHome.safe(url)) { notice("Diese Seite kann nicht geteilt werden."); return; }
        // Shares the URL as plain text, with the page title as subject.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url).putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
        startActivity(Intent.createChooser(send, "Seite teilen"));
    }

    void findPage() {
        EditText input = new EditText(this); input.setSingleLine(true); input.setHint("Suchbegriff"); input.setTextColor(UiTheme.ink(this, WHITE));
        // "Suchen" starts the search asynchronously; "Weiter" and "Zurück" step through the
        // matches of the last search.
        new ThemeDialog(this).setTitle("Auf Seite suchen").setView(input)
            .setPositiveButton("Suchen", (d, w) -> web.findAllAsync(input.getText().toString()))
            .setNeutralButton("Weiter", (d, w) -> web.findNext(true))
            .setNegativeButton("Zurück", (d, w) -> web.findNext(false)).show();
    }

    void translatePage() {
        String url = web.getUrl();
        if (!BrowserHome.safe(url)) { notice("Nur Websites können übersetzt werden."); return; }
        // The page URL is URL-encoded as a parameter of the translation link; any exception is
        // ignored and nothing loads.
        try { web.loadUrl("https://translate.google.com/translate?sl=auto&tl=de&u=" + URLEncoder.encode(url, "UTF-8")); } catch (Exception ignored) { }
    }

    void readingMode() {
        if (!BrowserHome.safe(web.getUrl())) { notice("Der Lesemodus gilt nur für Websites."); return; }
        // The script takes the first article, else main, else body, keeps its markup, swaps the
        // head for a reading stylesheet and rebuilds the body as the title plus that content. Only
        // '<' in the title is escaped.
        web.evaluateJavascript("(function(){var a=document.querySelector('article')||document.querySelector('main')||document.body;var t=document.title,h=a.innerHTML;"
            + "document.head.innerHTML='<meta name=viewport content=\"width=device-width\"><style>body{max-width:720px;margin:auto;padding:16px;font:19px/1.6 serif;background:#f7f3ea;color:#222}img{max-width:100%;height:auto}script,iframe,aside,nav{display:none}</style>';"
            + "document.body.innerHTML='<h1>'+t.replace(/</g,'&lt;')+'</h1>'+h;return true;})()", null);
    }

    void shortcut() {
        String url = web.getUrl();
        ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
        if (!BrowserHome.safe(url) || shortcuts == null || !shortcuts.isRequestPinShortcutSupported()) { notice("Verknüpfung kann hier nicht angelegt werden."); return; }
        // An empty or missing title falls back to the host name.
        String title = web.getTitle() == null || web.getTitle().isEmpty() ? AdRules.host(url) : web.getTitle();
        // The id comes from the URL's hash in hex, so pinning the same URL again reuses the id.
        // The intent opens this activity with ACTION_VIEW, and handle then loads the URL.
        shortcuts.requestPinShortcut(new ShortcutInfo.Builder(this, "page-" + Integer.toHexString(url.hashCode())).setShortLabel(title)
            .setIcon(android.graphics.drawable.Icon.createWithResource(this, R.mipmap.ic_launcher))
            .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(this, MainActivity.class)).build(), null);
    }

    /** Gives the page the keys; from the menu's full-screen entry the toolbar stays hidden. */
    void enterPage() {
        showControls(false);
        // Full screen is applied only once, when set from the menu entry, and the flag is cleared
        // straight after.
        if (scanFullscreen) { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); scanFullscreen = false; }
        web.requestFocus();
    }

    void scan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE");
        // Both the resolve check and the catch lead to the same notice when no scanner app is
        // present.
        if (getPackageManager().resolveActivity(intent, 0) == null) { notice("Kein QR-Scanner installiert."); return; }
        try { startActivityForResult(intent, SCAN); } catch (ActivityNotFoundException e) { notice("Kein QR-Scanner installiert."); }
    }

    // Appearance
    void themes() {
        // The order matches the four accent labels below; index 0 is "Akzent Blau".
        String[] accents = {"blue", "teal", "violet", "rose"};
        choose("Design & Glasoptik", new String[]{"Dunkel", "Hell", "Akzent Blau", "Akzent Türkis", "Akzent Violett", "Akzent Rosé", "Deckkraft 60 %", "Deckkraft 82 %", "Deckkraft 100 %", "Design für alle YA5 Apps …"}, new Runnable[]{
            () -> design("brightness", "dark"), () -> design("brightness", "light"),
            () -> design("accent", accents[0]), () -> design("accent", accents[1]), () -> design("accent", accents[2]), () -> design("accent", accents[3]),
            () -> design("opacity", 60), () -> design("opacity", 82), () -> design("opacity", 100), () -> DesignMenu.open(this)});
    }

    /** Stores one appearance value here at once and in the shared design of the YA5 apps. */
    void design(String key, Object value) {
        SharedPreferences.Editor e = prefs.edit();
        // Brightness is written under three keys: "brightness", "theme" and the boolean "light".
        if (key.equals("brightness")) e.putString("brightness", (String) value).putString("theme", (String) value).putBoolean("light", "light".equals(value));
        else if (key.equals("opacity")) e.putInt("opacity", (Integer) value); else e.putString(key, (String) value);
        e.apply(); applySharedDesign();
        try {
            // Empty stored layout or accent strings fall back to "glass" and "blue". Brightness is
            // read back through UiTheme.light and not from the stored string. A JSON error skips
            // the shared save, while the local save has already happened.
            JSONObject values = new JSONObject().put("layout", prefs.getString("layout", "glass").isEmpty() ? "glass" : prefs.getString("layout", "glass"))
                .put("brightness", UiTheme.light(this) ? "light" : "dark").put("opacity", prefs.getInt("opacity", 82))
                .put("accent", prefs.getString("accent", "blue").isEmpty() ? "blue" : prefs.getString("accent", "blue")).put("size", prefs.getInt("size", 100));
            DesignMenu.saveBrowser(this, values);
        } catch (Exception ignored) { }
    }

    void backgroundMenu() {
        choose("Hintergrund & Abdunklung", new String[]{"Bild wählen …", "Hintergrund entfernen", "Abdunklung 0 %", "Abdunklung 30 %", "Abdunklung 60 %"}, new Runnable[]{
            () -> { try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), WALLPAPER); } catch (ActivityNotFoundException e) { notice("Keine Bildauswahl verfügbar."); } },
            () -> { new File(getFilesDir(), "wallpaper").delete(); prefs.edit().putBoolean("wallpaper", false).apply(); applySharedDesign(); },
            () -> dim(0), () -> dim(30), () -> dim(60)});
    }
    /**
     * Stored as a percentage; applySharedDesign limits it to 0–90 when drawing.
     */
    void dim(int percent) { prefs.edit().putInt("dim", percent).apply(); applySharedDesign(); }

    void legacyMenu() {
        boolean online = prefs.getBoolean("suggestions.online", true);
        // Labels show each state as it was when the menu opened; the first two actions flip that
        // state.
        choose("Weitere Funktionen", new String[]{"Online-Suchvorschläge · " + (online ? "an" : "aus"), "Zeigermodus (Fernbedienung) · " + (pointerMode ? "an" : "aus"), "Bildschirmtastatur", "Website-Einstellungen"}, new Runnable[]{
            () -> prefs.edit().putBoolean("suggestions.online", !online).apply(),
            () -> { pointerMode = !pointerMode; pointer.setVisibility(pointerMode ? View.VISIBLE : View.GONE); },
            this::showInlineKeyboard, this::siteSettings});
    }

    void browserHelp() {
        new ThemeDialog(this).setTitle("Hilfe · YA5 WEB 0.6.0").setMessage("Adresse oder Suchbegriff oben eingeben und bestätigen. Das Menü rechts oben öffnet Tabs, Favoriten, Verlauf, Downloads und Einstellungen.\n\n"
            + "Fernbedienung: Mit Pfeil nach unten geht es in die Seite, mit Zurück oder Menü wieder zur Leiste. Im Zeigermodus bewegen die Pfeiltasten einen Zeiger, OK klickt.\n\n"
            + "Private Tabs laufen getrennt und speichern keinen Verlauf.").setPositiveButton("OK", null).show();
    }

    /** Follows theme, accent, opacity, size and background after a change of the shared design. */
    void applySharedDesign() {
        boolean light = UiTheme.light(this);
        root.setBackgroundColor(light ? 0xffe6edf5 : 0xff10273c);
        File wallpaper = new File(getFilesDir(), "wallpaper");
        // The image is decoded only when the flag is set and the file exists. If decoding fails,
        // null comes back and no wallpaper is shown.
        Bitmap image = prefs.getBoolean("wallpaper", false) && wallpaper.isFile() ? BitmapFactory.decodeFile(wallpaper.getPath()) : null;
        backdrop.setBackground(image == null ? null : new BitmapDrawable(getResources(), image));
        // The percentage becomes the alpha of black. 30 gives 30*255/100 = 76 in integer maths,
        // and 60 gives 153. A stored 100 is clamped to 90, giving 229.
        dimmer.setBackgroundColor((Math.max(0, Math.min(90, prefs.getInt("dim", 0))) * 255 / 100) << 24);
        chrome.setBackground(UiTheme.glass(this, false, false));
        // The text size follows the shared size percentage: 100 keeps 16sp, and 120 gives 19.2sp.
        address.setTextColor(UiTheme.ink(this, WHITE)); address.setHintTextColor(UiTheme.color(this, 0xffa4aeba)); address.setTextSize(16 * prefs.getInt("size", 100) / 100f);
        address.setBackground(toolbarBackground(false));
        // The start page carries the theme in its markup, so it is rebuilt only when that changed.
        if (web != null && BrowserHome.isHome(web.getUrl()) && homeLight != light) home();
    }

    // Remote control and touch
    void showControls(boolean show) {
        // Hiding only removes the toolbar. Showing also clears the system UI flags, which ends
        // full screen, and moves focus to the address field.
        controlsVisible = show; chrome.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) { getWindow().getDecorView().setSystemUiVisibility(0); address.requestFocus(); }
    }

    /**
     * The keyboard counts as visible only while it is attached to root.
     */
    boolean inlineKeyboardVisible() { return keyboard != null && keyboard.getParent() != null; }

    void showInlineKeyboard() {
        // Created on first use and reused afterwards; only its attachment changes.
        if (keyboard == null) keyboard = new InlineAddressKeyboard(this);
        // Added last at the bottom of root, so it draws over the page and the pointer.
        if (keyboard.getParent() == null) root.addView(keyboard, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        showControls(true); keyboard.focusFirst(); keyboard.refresh();
    }

    /**
     * Focus goes back to the address field, since the removed keys held it.
     */
    void hideInlineKeyboard() { if (inlineKeyboardVisible()) { root.removeView(keyboard); address.requestFocus(); } }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        RemoteNavigation.Key key = RemoteNavigation.fromAndroidKey(event.getKeyCode());
        // Keys RemoteNavigation does not map, and every key while the inline keyboard shows, take
        // the normal path.
        if (key == RemoteNavigation.Key.OTHER || inlineKeyboardVisible()) return super.dispatchKeyEvent(event);
        // Passes: whether the page has focus or the toolbar is hidden, whether the toolbar shows
        // without an open dropdown, pointer mode, whether the page is scrolled to the top, the
        // pointer's and content's Y positions, and the 24dp step.
        RemoteNavigation.Action action = RemoteNavigation.action(key, web.hasFocus() || !controlsVisible, controlsVisible && !address.isPopupShowing(), pointerMode, web.getScrollY() == 0, pointer.getY(), content.getY(), dp(24));
        // DOWN in the focused field with the dropdown open goes to the dropdown, so the list can
        // be entered.
        if (action == RemoteNavigation.Action.PASS || (key == RemoteNavigation.Key.DOWN && address.hasFocus() && address.isPopupShowing())) return super.dispatchKeyEvent(event);
        // Only ACTION_DOWN acts. The matching up event is consumed, so views never get an up
        // without its down.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (action == RemoteNavigation.Action.SHOW_CONTROLS) showControls(true);
        else if (action == RemoteNavigation.Action.ENTER_PAGE) enterPage();
        else if (action == RemoteNavigation.Action.MOVE_POINTER) {
            int step = dp(24);
            // The pointer moves 24dp per press and is clamped inside root. At x = 0, LEFT leaves
            // it at 0.
            pointer.setX(Math.max(0, Math.min(root.getWidth() - pointer.getWidth(), pointer.getX() + (key == RemoteNavigation.Key.LEFT ? -step : key == RemoteNavigation.Key.RIGHT ? step : 0))));
            pointer.setY(Math.max(0, Math.min(root.getHeight() - pointer.getHeight(), pointer.getY() + (key == RemoteNavigation.Key.UP ? -step : key == RemoteNavigation.Key.DOWN ? step : 0))));
        } else if (action == RemoteNavigation.Action.CLICK) {
            // The pointer's centre is converted into the content area's coordinates, where the
            // WebView starts at (0, 0). A down and an up 40ms apart make a tap, and both events
            // are recycled after dispatch.
            float x = pointer.getX() + pointer.getWidth() / 2f - content.getX(), y = pointer.getY() + pointer.getHeight() / 2f - content.getY(); long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0), up = MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0);
            web.dispatchTouchEvent(down); web.dispatchTouchEvent(up); down.recycle(); up.recycle();
        }
        return true;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch still reaches the views, except a lift-off that SwipePolicy turns into back
        // or forward.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = event.getX(); downY = event.getY(); downTime = event.getEventTime(); }
        else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A negative direction means back and a positive one forward, each only when history
            // allows. Zero, or no history, lets the event pass.
            int direction = SwipePolicy.direction(downX, downY, event.getX(), event.getY(), root.getWidth(), getResources().getDisplayMetrics().density, event.getEventTime() - downTime, event.getPointerCount());
            if (direction < 0 && web.canGoBack()) { web.goBack(); return true; }
            if (direction > 0 && web.canGoForward()) { web.goForward(); return true; }
        }
        return super.dispatchTouchEvent(event);
    }
}
