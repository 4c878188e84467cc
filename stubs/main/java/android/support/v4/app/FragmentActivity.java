/*
 * Stand-in for android.support.v4.app.FragmentActivity (support library v4).
 * A framework android.app.Activity whose fragments live in the framework FragmentManager.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /**
     * Returns a new wrapper on every call, whereas the library returns one manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
