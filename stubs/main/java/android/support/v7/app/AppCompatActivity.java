/*
 * Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7).
 * Its action bar is the framework ActionBar of the activity's theme, handed out through ActionBar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    /** Null when the theme has no action bar */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
