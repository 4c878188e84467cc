/*
 * Stand-in for android.support.v4.app.FragmentManager (support library v4, obfuscated name r).
 * Hands on to the framework's android.app.FragmentManager.
 */
package android.support.v4.app;

import android.app.FragmentManager;

public class r {

    final FragmentManager manager;

    r(FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction */
    public v a() {
        return new v(manager.beginTransaction());
    }

    /** executePendingTransactions */
    public boolean c() {
        return manager.executePendingTransactions();
    }
}
