/*
 * Starts the app through its launcher entry and prints the started activity, the texts on screen
 * and the start page's visible text. It then checks that the browser activity opened at the start
 * address with its address hint showing.
 */
package eu.ya5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import eu.ya5.quick.Quick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does and prints its first screen (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherShowsTheBrowserWithItsStartPage() throws Exception {
        Activity activity = Screens.launch();
        System.out.println("Started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + Screens.texts(activity.getWindow().getDecorView()));
        WebView web = Quick.web(activity.getWindow().getDecorView());
        String html = org.robolectric.Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The greedy (?s).* drops everything up to the last <main>, tags become spaces and
        // whitespace is folded, so <main><h1>Hi</h1> prints as Hi.
        System.out.println("Page: " + web.getUrl() + " " + html.replaceAll("(?s).*<main>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
        assertEquals("eu.ya5.browser.MainActivity", activity.getClass().getName());
        assertEquals("https://start.ya5.invalid/", web.getUrl());
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains("Suchen oder Adresse eingeben"));
    }
}
