/*
 * Tests for remote help, which reports what the browser shows through a content provider as three
 * columns: topic, view and layer. current() queries that provider and reads the first row. The
 * tests load pages in the browser's WebView and advance the main looper so the monitor's delayed
 * work runs. They then answer the monitor's script evaluation through the shadow's captured
 * callback, and check the topic, that a pause stops the monitor, and how the layer follows browser
 * state.
 */
package eu.ya5.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;

import eu.ya5.Screens;
import eu.ya5.design.Catalog;
import eu.ya5.quick.Quick;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Remote help reports what the browser shows: topic from the catalog, view and layer. */
@RunWith(RobolectricTestRunner.class)
public class RemoteHelpTest {
    String[] current(Activity a) {
        // try-with-resources closes the cursor; the provider is expected to return one row with
        // the topic, view and layer columns in that order.
        try (Cursor c = a.getContentResolver().query(Uri.parse("content://eu.ya5.browser.remotehelp/current"), null, null, null, null)) {
            c.moveToFirst(); return new String[]{c.getString(0), c.getString(1), c.getString(2)};
        }
    }

    @Test public void trustedPageIsReportedWithItsCatalogTopic() throws Exception {
        // The provider installs this once per process; the test runner keeps that flag across tests.
        RemoteHelpLifecycle.installed = false; RemoteHelpLifecycle.install(org.robolectric.RuntimeEnvironment.getApplication());
        Activity browser = Screens.launch();
        WebView web = Quick.web(browser.getWindow().getDecorView());
        web.loadUrl("https://portal.example/play?game=cards");
        // Advancing the clock 800 ms runs the monitor's delayed tasks, including the
        // evaluateJavascript call whose callback is answered next.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        // evaluateJavascript delivers its result as a JSON string literal, so the page report
        // (title "Karten", view "menu") is a JSON object encoded inside a quoted, escaped string.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"name\\\":\\\"\\\",\\\"title\\\":\\\"Karten\\\",\\\"view\\\":\\\"menu\\\",\\\"logo\\\":\\\"\\\"}\"");
        String[] now = current(browser);
        assertEquals("portal-cards", now[0]);
        assertEquals("menu", now[1]);
        assertEquals("browser", now[2]);
        // Moving to a host that the catalog does not know clears the topic to an empty string.
        web.loadUrl("https://elsewhere.example/");
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("", current(browser)[0]);
    }

    @Test public void quickPauseAndResumeLeavesOneMonitorThatStopsWithThePause() throws Exception {
        RemoteHelpLifecycle.installed = false; RemoteHelpLifecycle.install(org.robolectric.RuntimeEnvironment.getApplication());
        Activity browser = Screens.launch();
        WebView web = Quick.web(browser.getWindow().getDecorView());
        web.loadUrl("https://portal.example/play?game=cards");
        // Pause, quick resume, then pause again: if the first resume left a second monitor
        // running, it would keep evaluating scripts after the final pause.
        new android.app.Instrumentation().callActivityOnPause(browser);
        new android.app.Instrumentation().callActivityOnResume(browser);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        new android.app.Instrumentation().callActivityOnPause(browser);
        Object last = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // After 1500 ms more, the same callback object proves no evaluation ran after the pause.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertSame(last, shadowOf(web).getLastEvaluatedJavascriptCallback());
    }

    @Test public void layerFollowsTheBrowsersOwnState() throws Exception {
        Activity browser = Screens.launch();
        WebView web = Quick.web(browser.getWindow().getDecorView());
        assertEquals("browser", RemoteHelpLifecycle.layer(browser, web));
        // Sets the private "section" field by reflection; a section of "Dateien" makes the
        // reported layer "files".
        java.lang.reflect.Field section = browser.getClass().getDeclaredField("section"); section.setAccessible(true); section.set(browser, "Dateien");
        assertEquals("files", RemoteHelpLifecycle.layer(browser, web));
    }

    @Test public void catalogButtonsCarryTheirLabelUnderTheFixedTagKey() {
        Button b = new Button(org.robolectric.RuntimeEnvironment.getApplication());
        // The spec "@home|Start" is kept whole as the button's tag under a fixed key, and the part
        // after '|' becomes the button text.
        Catalog.button(b, "@home|Start", 0xffedf4fc, 0xff70b2ff);
        assertEquals("@home|Start", b.getTag(2131720784));
        assertEquals("Start", b.getText().toString());
    }
}
