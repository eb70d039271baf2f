/*
 * Exposes the catalog's button styling under a public entry point, delegating straight to
 * Ui.decorate.
 */
package eu.ya5.design;

import android.widget.Button;

import eu.ya5.catalog.Ui;

public final class Catalog {
    public static final String VERSION = "1.1.0";

    public static void button(Button button, String label, int accent, int border) {
        Ui.decorate(button, label, accent, border);
    }
}
