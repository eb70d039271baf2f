/*
 * Robolectric tests of the shared design flow. The app declares DesignActivity for
 * DesignProvider.ACTION, and opening it shows the shared design dialog. A design chosen from the
 * browser menu is saved as a JSON policy in the provider's preferences and copied into the
 * browser's own theme preference. The provider's write call rejects a policy with an unknown
 * layout value.
 */
package eu.ya5.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import eu.ya5.Screens;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shared design: started as a participant, saved through DesignProvider, followed by the browser. */
@RunWith(RobolectricTestRunner.class)
public class DesignTest {
    @Test public void designChosenInTheParticipantReachesTheOpenBrowser() throws Exception {
        Activity browser = Screens.launch();
        // Limiting the query to the app's own package makes the first match the app's own
        // participant.
        List<ResolveInfo> participants = browser.getPackageManager().queryIntentActivities(new Intent(DesignProvider.ACTION).setPackage(browser.getPackageName()), 0);
        assertEquals(DesignActivity.class.getName(), participants.get(0).activityInfo.name);
        Robolectric.buildActivity(DesignActivity.class, new Intent(DesignProvider.ACTION)).setup();
        Screens.settle();
        assertTrue(Screens.texts(Screens.dialog().getWindow().getDecorView()).contains("Design · YA5 Apps"));
        eu.ya5.browser.BrowserMenuAccess.show(browser, "Design & Glasoptik");
        Screens.tap("Design für alle YA5 Apps");
        Screens.settle();
        // Chooses the third brightness option, index 2, which the assertions below expect to be
        // saved as "light".
        brightness(Screens.dialog().getWindow().getDecorView()).setSelection(2);
        Screens.settle();
        Screens.tap("Design übernehmen");
        Screens.settle();
        // The policy is stored as JSON text, so the check looks for the brightness field inside
        // it.
        assertTrue(DesignProvider.prefs(browser).getString("policy", "").contains("\"brightness\":\"light\""));
        // The browser follows the shared design through its own "theme" preference in the
        // "browser" preferences file.
        assertEquals("light", browser.getSharedPreferences("browser", 0).getString("theme", ""));
    }

    /**
     * Depth-first search of the view tree that returns the first Spinner found, or null; the test
     * depends on the brightness picker being the first Spinner in the dialog.
     */
    static android.widget.Spinner brightness(android.view.View view) {
        if (view instanceof android.widget.Spinner) return (android.widget.Spinner) view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) { android.widget.Spinner s = brightness(((android.view.ViewGroup) view).getChildAt(i)); if (s != null) return s; }
        return null;
    }

    @Test public void providerRefusesAnInvalidDesign() throws Exception {
        Activity browser = Screens.launch();
        // A structurally complete policy whose only flaw is the layout value "neon".
        Bundle bad = new Bundle(); bad.putString("policy", "{\"protocol\":1,\"revision\":5,\"overrides\":{},\"global\":{\"layout\":\"neon\"}}");
        // fail() runs only if write returns normally; the expected IllegalArgumentException
        // carries the message "Design-Daten".
        try { browser.getContentResolver().call(Uri.parse("content://eu.ya5.browser.ya5design"), "write", null, bad); fail(); }
        catch (IllegalArgumentException expected) { assertEquals("Design-Daten", expected.getMessage()); }
    }
}
