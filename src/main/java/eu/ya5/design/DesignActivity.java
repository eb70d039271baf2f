/*
 * Calls DesignMenu.open on creation, passing a callback that finishes this activity when invoked.
 */
package eu.ya5.design;

import android.app.Activity;
import android.os.Bundle;

public class DesignActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DesignMenu.open(this, () -> finish());
    }
}
