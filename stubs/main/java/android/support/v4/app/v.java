/*
 * Stand-in for android.support.v4.app.FragmentTransaction (support library v4, obfuscated name v).
 * Hands on to the framework's android.app.FragmentTransaction.
 */
package android.support.v4.app;

import android.app.FragmentTransaction;

public class v {

    private final FragmentTransaction transaction;

    v(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** remove */
    public v a(Fragment fragment) {
        transaction.remove(fragment);
        return this;
    }

    /** commit */
    public int h() {
        return transaction.commit();
    }
}
