/*
 * Stand-in for android.support.v4.app.FragmentActivity (support library v4, obfuscated name p).
 * A framework android.app.Activity whose fragments live in the framework FragmentManager.
 */
package android.support.v4.app;

import android.app.Activity;

public class p extends Activity {

    /** getSupportFragmentManager */
    public r i() {
        return new r(getFragmentManager());
    }
}
