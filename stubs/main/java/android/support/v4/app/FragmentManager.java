/*
 * Stand-in for android.support.v4.app.FragmentManager (support library v4).
 * Hands on to the framework's android.app.FragmentManager.
 */
package android.support.v4.app;

/**
 * Has only two methods, while the library's manager offers many more.
 */
public class FragmentManager {

    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public boolean executePendingTransactions() {
        return manager.executePendingTransactions();
    }
}
