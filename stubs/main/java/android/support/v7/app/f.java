/*
 * Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7, obfuscated name f).
 * Its action bar is the framework ActionBar of the activity's theme, handed out through a.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.p;

public class f extends p {

    /** getSupportActionBar: null when the theme has no action bar */
    public a k() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a(actionBar);
    }
}
