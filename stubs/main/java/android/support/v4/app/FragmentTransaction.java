/*
 * Stand-in for android.support.v4.app.FragmentTransaction (support library v4).
 * Hands on to the framework's android.app.FragmentTransaction.
 */
package android.support.v4.app;

/**
 * Has only remove and commit, while the library's transaction offers many more.
 */
public class FragmentTransaction {

    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction remove(Fragment fragment) {
        transaction.remove(fragment);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
